/*
 * Adds a nullable BOOLEAN cash_refund column to client_balance_adjustments and then to
 * supplier_balance_adjustments, as a Flyway Java migration. Each table is probed with an empty
 * SELECT of the column, behind a savepoint when auto-commit is off. ALTER TABLE ... ADD COLUMN
 * runs only when that probe throws.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v37 — add {@code cash_refund} column to client_balance_adjustments and
 * supplier_balance_adjustments.
 *
 * Idempotent: skips the ALTER if the column already exists.
 */
@Slf4j
@Component
public class V37__add_balance_adjustment_cash_refund extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        addColumnIfMissing(conn, "client_balance_adjustments",   "cash_refund", "BOOLEAN");
        // Runs even when the first table was skipped, so a database where only one table had the
        // column ends up with both.
        addColumnIfMissing(conn, "supplier_balance_adjustments", "cash_refund", "BOOLEAN");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition)
            throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V37: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V37: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
                // Returning inside the inner try-with-resources still closes the statement before
                // true reaches the caller.
                return true;
            }
        } catch (Exception e) {
            if (sp != null) {
                try {
                    // Undoes only the failed probe and keeps earlier work in the transaction
                    // intact, such as the first table's ALTER.
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // nothing more to undo
                }
            }
            return false;
        }
    }
}
