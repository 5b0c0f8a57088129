/*
 * Creates the fixed_assets table once, when a zero-row probe reports it missing, and otherwise
 * only logs. The id column syntax depends on whether the connection reports SQLite. The probe is
 * wrapped in a savepoint when auto-commit is off, so a failed check leaves the enclosing
 * transaction usable for the CREATE TABLE.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class V29__add_fixed_assets extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        // SQLite needs INTEGER PRIMARY KEY AUTOINCREMENT for an auto-assigned id; other databases
        // use BIGSERIAL.
        String idClause = isSqlite(conn) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";
        // A false result covers any probe failure, not just a missing table.
        if (!tableExists(conn, "fixed_assets")) {
            try (Statement stmt = conn.createStatement()) {
                // disposal_date/disposal_proceeds are nullable; residual_value and status have database-level defaults.
                stmt.execute("CREATE TABLE fixed_assets (" +
                        "id " + idClause + ", " +
                        "name VARCHAR(200) NOT NULL, " +
                        "category VARCHAR(100), " +
                        "purchase_date DATE NOT NULL, " +
                        "purchase_cost NUMERIC(18,4) NOT NULL, " +
                        "currency_mode VARCHAR(10), " +
                        "currency_rate NUMERIC(18,6), " +
                        "useful_life_months INTEGER NOT NULL, " +
                        "residual_value NUMERIC(18,4) NOT NULL DEFAULT 0, " +
                        "status VARCHAR(10) NOT NULL DEFAULT 'ACTIVE', " +
                        "disposal_date DATE, " +
                        "disposal_proceeds NUMERIC(18,4), " +
                        "created_at TIMESTAMP NOT NULL, " +
                        "updated_at TIMESTAMP NOT NULL)");
            }
            log.info("v29: created fixed_assets");
        } else {
            log.info("v29: fixed_assets already present — skipping");
        }
    }

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    /**
     * Returns true when a zero-row select against the table runs, and false on any exception.
     */
    private boolean tableExists(Connection conn, String table) {
        Savepoint sp = null;
        try {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                // WHERE 1=0 fetches nothing but still fails if the table name does not resolve.
                stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            }
            if (sp != null) {
                // Releasing on success means the savepoint is not kept until the transaction ends.
                conn.releaseSavepoint(sp);
            }
            return true;
        } catch (Exception e) {
            // Rolling back to the savepoint undoes only the failed probe, not the work done
            // earlier in the transaction.
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // leave the outcome to the caller's next statement
                }
            }
            return false;
        }
    }
}
