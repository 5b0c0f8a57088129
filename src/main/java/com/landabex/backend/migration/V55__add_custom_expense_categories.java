/*
 * Flyway Java migration that creates custom_expense_categories once. A zero-row probe detects an
 * existing table and ends the run. Otherwise the autoincrement key is chosen from the JDBC product
 * name, and the table is created with a required name of up to 50 characters and an optional short
 * icon.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Idempotent — creates {@code custom_expense_categories}, the owner-defined
 * expense categories. A no-op where the table already exists.
 */
@Component
@Slf4j
public class V55__add_custom_expense_categories extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        if (tableExists(conn)) {
            log.info("v55: custom_expense_categories already present — skipping");
            return;
        }
        // Same dialect test as the other migrations: "sqlite" anywhere in the lower-cased product
        // name selects INTEGER PRIMARY KEY AUTOINCREMENT, anything else BIGSERIAL.
        boolean sqlite = conn.getMetaData().getDatabaseProductName()
                .toLowerCase(Locale.ROOT).contains("sqlite");
        String idClause = sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE custom_expense_categories ("
                    + "id " + idClause + ", "
                    + "name VARCHAR(50) NOT NULL, "
                    + "icon VARCHAR(16), "
                    + "created_at TIMESTAMP"
                    + ")");
        }
        log.info("v55: created custom_expense_categories");
    }

    /**
     * Probe errors of any kind read as absent.
     */
    private boolean tableExists(Connection conn) {
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            stmt.execute("SELECT 1 FROM custom_expense_categories WHERE 1=0");
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (SQLException re) {
                    throw new IllegalStateException("v55: could not roll back table probe", re);
                }
            }
            return false;
        }
    }
}
