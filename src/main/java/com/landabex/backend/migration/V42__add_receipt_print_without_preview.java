/*
 * Adds a nullable BOOLEAN print_without_preview column to receipt_settings as a Flyway Java
 * migration. addColumnIfMissing probes the column with an empty SELECT, behind a savepoint when
 * the connection is in a transaction. It runs ALTER TABLE ... ADD COLUMN only when the probe
 * throws.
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
 * v42 — add print_without_preview column to receipt_settings.
 */
@Slf4j
@Component
public class V42__add_receipt_print_without_preview extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        addColumnIfMissing(conn, "receipt_settings", "print_without_preview", "BOOLEAN");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition)
            throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V42: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V42: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try {
            // In auto-commit mode each statement commits on its own, so no savepoint is taken and
            // sp stays null.
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                // WHERE 1=0 keeps the result empty; the statement fails if either the table or the
                // column is missing.
                stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // keep the probe result; the ALTER below reports any real failure
                }
            }
            // Reaching here means the column counts as missing, so addColumnIfMissing goes on to
            // the ALTER.
            return false;
        }
    }
}
