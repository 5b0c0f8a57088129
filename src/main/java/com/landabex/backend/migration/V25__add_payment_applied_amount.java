/*
 * Adds a nullable DECIMAL(18,4) applied_amount column to payments, but only when a probe finds it
 * missing, so a re-run logs and skips instead of failing on a duplicate column.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class V25__add_payment_applied_amount extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // Any probe failure counts as the column being absent, whether the table or the column is
        // missing.
        if (!columnExists(conn, "payments", "applied_amount")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE payments ADD COLUMN applied_amount DECIMAL(18,4)");
            }
            log.info("V25: added payments.applied_amount");
        } else {
            log.info("V25: payments.applied_amount already present — skipping");
        }
    }

    /**
     * Returns true when a zero-row select of the column runs, and false on any exception. With
     * auto-commit off, a savepoint is taken first and rolled back after a failed probe. On
     * databases such as PostgreSQL, a failed statement would otherwise abort the enclosing
     * transaction, and the ALTER that follows would be rejected.
     */
    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                // WHERE 1=0 returns no rows, but the database still has to resolve the table and
                // column names, which is what the probe relies on.
                stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // keep the probe result
                }
            }
            return false;
        }
    }
}
