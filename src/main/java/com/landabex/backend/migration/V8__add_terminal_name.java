package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * V8 — Adds a `terminal_name` column to sales, purchases, expenses, and payments.
 *
 * {@code ALTER TABLE ... ADD COLUMN} is issued only when the column is actually
 * missing (probed with a zero-row SELECT), keeping it safe to re-run.
 */
@Slf4j
@Component
public class V8__add_terminal_name extends BaseJavaMigration {

    private static final String[] TABLES = { "sales", "purchases", "expenses", "payments" };

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        for (String table : TABLES) {
            if (!columnExists(conn, table, "terminal_name")) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("ALTER TABLE " + table + " ADD COLUMN terminal_name VARCHAR(100)");
                }
                log.info("v8: added {}.terminal_name", table);
            } else {
                log.info("v8: {}.terminal_name already present — skipping column add", table);
            }
        }
    }

    /** Returns true if the column exists (probes with a zero-row SELECT). */
    private boolean columnExists(Connection conn, String table, String column) {
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
