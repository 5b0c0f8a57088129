/*
 * Creates the shareholders and shareholder_transactions tables and adds a nullable shareholder_id
 * column to acc_journal_entry_lines, skipping each step when a probe finds it already there. The
 * connection's product name picks the identity-column syntax used by both CREATE statements. Every
 * existence check goes through one probe method, which runs a zero-row SELECT, treats any failure
 * as absence and rolls back to a savepoint where it can.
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

/**
 * v22 — creates the shareholders module.
 *
 * <p>Two new tables ({@code shareholders}, {@code shareholder_transactions})
 * and one new nullable column ({@code shareholder_id}) on the shared
 * {@code acc_journal_entry_lines} table.
 *
 * <p>Existence probes make this safe to re-run, and dialect-branched
 * identity-column syntax keeps SQLite and other databases (BIGSERIAL) both
 * working.
 */
@Slf4j
@Component
public class V22__add_shareholders extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        boolean sqlite = isSqlite(conn);
        // SQLite gets INTEGER PRIMARY KEY AUTOINCREMENT and every other product gets BIGSERIAL;
        // one clause serves both tables.
        String idClause = sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";

        if (!tableExists(conn, "shareholders")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE shareholders (id " + idClause + ", "
                        + "name VARCHAR(200) NOT NULL, "
                        + "ownership_percentage NUMERIC(5,2) NOT NULL, "
                        + "active BOOLEAN NOT NULL DEFAULT TRUE, "
                        + "created_at TIMESTAMP NOT NULL)");
            }
            log.info("v22: created shareholders");
        } else {
            log.info("v22: shareholders already present — skipping");
        }

        // Must come after shareholders, because shareholder_id references shareholders(id).
        if (!tableExists(conn, "shareholder_transactions")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE shareholder_transactions (id " + idClause + ", "
                        + "shareholder_id BIGINT NOT NULL REFERENCES shareholders(id), "
                        + "type VARCHAR(20) NOT NULL, "
                        + "base_amount NUMERIC(18,4) NOT NULL, "
                        + "total_amount NUMERIC(18,4) NOT NULL, "
                        + "currency_mode VARCHAR(10), "
                        + "currency_rate NUMERIC(18,6), "
                        + "transaction_date DATE NOT NULL, "
                        + "notes VARCHAR(500), "
                        + "status VARCHAR(10) NOT NULL DEFAULT 'ACTIVE', "
                        + "cancel_reason VARCHAR(500), "
                        + "cancelled_at TIMESTAMP, "
                        + "created_at TIMESTAMP NOT NULL)");
            }
            log.info("v22: created shareholder_transactions");
        } else {
            log.info("v22: shareholder_transactions already present — skipping");
        }

        // There is no NOT NULL and no default, so existing journal lines get a null
        // shareholder_id.
        if (!columnExists(conn, "acc_journal_entry_lines", "shareholder_id")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE acc_journal_entry_lines ADD COLUMN shareholder_id BIGINT");
            }
            log.info("v22: added shareholder_id column to acc_journal_entry_lines");
        } else {
            log.info("v22: shareholder_id column already present on acc_journal_entry_lines — skipping");
        }
    }

    /**
     * Case-insensitive substring test on the JDBC product name: any name containing sqlite selects
     * the SQLite syntax.
     */
    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    private boolean tableExists(Connection conn, String table) {
        return probe(conn, "SELECT 1 FROM " + table + " WHERE 1=0");
    }

    private boolean columnExists(Connection conn, String table, String column) {
        return probe(conn, "SELECT " + column + " FROM " + table + " WHERE 1=0");
    }

    /**
     * Returns true only when the statement runs without throwing; a missing table, a missing
     * column or any other error gives false.
     */
    private boolean probe(Connection conn, String sql) {
        Savepoint sp = null;
        try {
            // A savepoint is taken only inside a manual transaction whose driver reports savepoint
            // support; under auto-commit a failed probe touches nothing else.
            if (!conn.getAutoCommit() && conn.getMetaData().supportsSavepoints()) {
                sp = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
            }
            return true;
        } catch (Exception e) {
            // Rolling back undoes the failed probe so the transaction stays usable for the CREATE
            // or ALTER that follows, on databases that block further statements after an error; a
            // failing rollback is ignored and false is still returned.
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // nothing more to undo
                }
            }
            return false;
        }
    }
}
