/*
 * Drops the balance column from clients and then from suppliers as a Flyway Java migration. Each
 * drop is preceded by an empty-SELECT probe on its own statement, and a column whose probe fails
 * is logged and skipped. The ALTERs share one statement opened in migrate.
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
 * v3 — drop {@code clients.balance} and {@code suppliers.balance}.
 *
 * Each column is skipped when it is already absent.
 */
@Slf4j
@Component
public class V3__drop_balance_columns extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        try (Statement stmt = conn.createStatement()) {
            dropIfExists(conn, stmt, "clients",   "balance");
            dropIfExists(conn, stmt, "suppliers", "balance");
        }
    }

    private void dropIfExists(Connection conn, Statement stmt, String table, String column)
            throws Exception {
        if (!columnExists(conn, table, column)) {
            log.info("v3: {}.{} absent — skipping (fresh install or already dropped)", table, column);
            return;
        }
        stmt.execute("ALTER TABLE " + table + " DROP COLUMN " + column);
        log.info("v3: dropped {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try (Statement probe = conn.createStatement()) {
            // The savepoint is needed only inside a transaction; in auto-commit mode sp stays
            // null.
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            probe.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            if (sp != null) {
                // Released on success so the savepoint does not linger into the DROP COLUMN that
                // follows.
                conn.releaseSavepoint(sp);
            }
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    // Rolling back to the savepoint clears the failed probe from the transaction,
                    // so later statements in this migration can still run.
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // keep the original outcome
                }
            }
            return false;
        }
    }
}
