package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v16 — add {@code table_order_items.sent_quantity}.
 *
 * <p>Tracks the "sent" quantity for each table-order item.
 *
 * <p>Idempotent: the ALTER TABLE is guarded against duplicate-column errors so
 * a partially-applied migration can be resumed safely.
 * No data is rewritten or lost.
 */
@Slf4j
@Component
public class V16__add_sent_quantity extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!columnExists(conn, "table_order_items", "sent_quantity")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE table_order_items ADD COLUMN sent_quantity"
                        + " DECIMAL(14,3) NOT NULL DEFAULT 0");
            }
            log.info("v16: added table_order_items.sent_quantity");
        } else {
            log.info("v16: table_order_items.sent_quantity already present — skipping column add");
        }
    }

    /** Returns true when {@code column} already exists on {@code table} (probed with a zero-row SELECT). */
    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try {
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
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // keep the probe result; the migration surfaces any real error
                }
            }
            return false;
        }
    }
}
