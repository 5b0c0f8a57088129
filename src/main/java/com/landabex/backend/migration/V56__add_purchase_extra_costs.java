/*
 * Flyway Java migration that adds two columns through addColumnIfMissing. That method probes each
 * column with a zero-row select and issues ALTER TABLE ... ADD COLUMN only when the probe fails.
 * The two columns are handled independently, so a database holding one of them gets only the
 * other.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Idempotent — adds purchase extra-cost support.
 *
 * <ul>
 *   <li>{@code expenses.purchase_id} — nullable id linking an expense to its
 *       source purchase.</li>
 *   <li>{@code purchases.extra_costs_amount} — the aggregate of extra costs
 *       added onto the purchase. Default 0.</li>
 * </ul>
 *
 * Each {@code ADD COLUMN} is probed first and skipped when present, so the
 * migration is a no-op where either column already exists. SQLite has no
 * {@code ADD COLUMN IF NOT EXISTS}.
 */
@Component
@Slf4j
public class V56__add_purchase_extra_costs extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // No foreign key is declared on expenses.purchase_id; the link is a bare nullable BIGINT.
        addColumnIfMissing(conn, "expenses", "purchase_id", "BIGINT");
        // On both Postgres and SQLite the DEFAULT fills existing purchase rows with 0 when the
        // column is added.
        addColumnIfMissing(conn, "purchases", "extra_costs_amount", "DECIMAL(18,6) DEFAULT 0");
    }

    /** Add {@code column} to {@code table} only when it is absent. */
    private void addColumnIfMissing(Connection conn, String table, String column, String definition)
            throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V56: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V56: added {}.{}", table, column);
    }

    /** True when {@code column} resolves on {@code table}. */
    private boolean columnExists(Connection conn, String table, String column) {
        // Any probe failure, including a missing table, reads as a missing column, so the ALTER
        // that follows surfaces the underlying error.
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (SQLException ignored) {
                    // the ALTER that follows surfaces the underlying error
                }
            }
            return false;
        }
    }
}
