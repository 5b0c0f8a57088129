/*
 * Adds a nullable BIGINT purchase_id column to supplier_balance_adjustments only when a zero-row
 * SELECT of that column fails, so a rerun finds the column and just logs a skip.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v21 — add the nullable {@code supplier_balance_adjustments.purchase_id},
 * linking a supplier balance adjustment to a purchase. Existing rows keep a
 * null {@code purchase_id}.
 */
@Slf4j
@Component
public class V21__add_balance_adjustment_purchase_link extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        if (!columnExists(conn, "supplier_balance_adjustments", "purchase_id")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE supplier_balance_adjustments ADD COLUMN purchase_id BIGINT");
            }
            log.info("v21: added supplier_balance_adjustments.purchase_id");
        } else {
            log.info("v21: supplier_balance_adjustments.purchase_id already present — skipping column add");
        }
    }

    /**
     * Any exception counts as a missing column, including a missing table, in which case the ALTER
     * that follows fails by itself; WHERE 1=0 returns no rows.
     */
    private boolean columnExists(Connection conn, String table, String column) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
