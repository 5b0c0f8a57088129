package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v18 — add the rounding columns to {@code sales}:
 * <ul>
 *   <li>{@code rounding_amount}</li>
 *   <li>{@code rounding_amount_display}</li>
 * </ul>
 *
 * <p>The connection-level existence check below guards a bare {@code ALTER TABLE}
 * against "duplicate column" failures on re-run (e.g., after a half-applied or
 * manually-patched DB). No data is rewritten, moved, or deleted.
 */
@Slf4j
@Component
public class V18__add_sale_rounding_amount extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        addColumnIfMissing(conn, "sales", "rounding_amount", "DECIMAL(18,4) NOT NULL DEFAULT 0");
        addColumnIfMissing(conn, "sales", "rounding_amount_display", "DECIMAL(18,4) NOT NULL DEFAULT 0");
    }

    private void addColumnIfMissing(Connection conn, String table, String column,
                                     String definition) throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V18: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V18: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
