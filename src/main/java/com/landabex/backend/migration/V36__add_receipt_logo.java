/*
 * Adds a TEXT logo column to receipt_settings as a Flyway Java migration, and leaves the table
 * alone when the column already exists. The existence probe is an empty SELECT, guarded by a
 * savepoint whenever the connection has an open transaction.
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
 * v36 — add logo column to receipt_settings table.
 */
@Slf4j
@Component
public class V36__add_receipt_logo extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        addColumnIfMissing(conn, "receipt_settings", "logo", "TEXT");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition)
            throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V36: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V36: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try {
            // With auto-commit on there is no transaction to protect, so sp stays null and no
            // rollback is tried.
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    // On databases such as PostgreSQL a failed statement blocks the rest of the
                    // transaction; rolling back to the savepoint undoes just the probe, so the ADD
                    // COLUMN can still run.
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // nothing more to undo
                }
            }
            return false;
        }
    }
}
