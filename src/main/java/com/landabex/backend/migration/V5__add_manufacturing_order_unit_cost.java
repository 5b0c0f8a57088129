/*
 * Flyway Java migration that adds the nullable manufacturing_orders.unit_cost column only when it
 * is missing. migrate opens one statement, asks columnExists, and then either logs and returns or
 * runs the ALTER with that statement.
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
 * Adds manufacturing_orders.unit_cost so the unit cost snapshot of a
 * manufacturing order can be persisted. Scale 6, NULLABLE.
 */
@Slf4j
@Component
public class V5__add_manufacturing_order_unit_cost extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        try (Statement stmt = conn.createStatement()) {
            if (columnExists(conn, "manufacturing_orders", "unit_cost")) {
                log.info("v5: manufacturing_orders.unit_cost already present — skipping");
                return;
            }
            // Precision 14 with scale 6 leaves 8 integer digits, so the largest storable value is
            // 99999999.999999.
            stmt.execute("ALTER TABLE manufacturing_orders ADD COLUMN unit_cost NUMERIC(14,6)");
            log.info("v5: added manufacturing_orders.unit_cost");
        }
    }

    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try {
            // The savepoint is taken only inside a manual transaction; with auto-commit on it
            // stays null and the catch has nothing to roll back. Rolling back after a failed probe
            // keeps the transaction usable for the ALTER.
            sp = conn.getAutoCommit() ? null : conn.setSavepoint();
            try (Statement probe = conn.createStatement()) {
                probe.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // keep the original outcome
                }
            }
            return false;
        }
    }
}
