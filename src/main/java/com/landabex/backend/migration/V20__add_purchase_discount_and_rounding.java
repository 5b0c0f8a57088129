package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v20 — add discount + rounding columns to {@code purchases}. Five nullable
 * additions with a {@code DEFAULT} — no data migration, no backfill, and no
 * rewrite/loss of any existing {@code purchases} row; no {@code NOT NULL} is
 * applied.
 *
 * <p>The row-count capture below checks that the migration is addition only:
 * if the count of {@code purchases} rows differs before and after, the
 * migration fails.
 */
@Slf4j
@Component
public class V20__add_purchase_discount_and_rounding extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        long rowCountBefore = countRows(conn);

        addColumnIfMissing(conn, "discount_type", "TEXT DEFAULT 'NONE'");
        addColumnIfMissing(conn, "discount_value", "NUMERIC DEFAULT 0");
        addColumnIfMissing(conn, "discount_amount", "NUMERIC DEFAULT 0");
        addColumnIfMissing(conn, "rounding_amount", "NUMERIC DEFAULT 0");
        addColumnIfMissing(conn, "rounding_amount_display", "NUMERIC DEFAULT 0");

        long rowCountAfter = countRows(conn);
        if (rowCountAfter != rowCountBefore) {
            throw new IllegalStateException("V20: purchases row count changed during migration ("
                    + rowCountBefore + " before, " + rowCountAfter + " after) — this migration only adds columns");
        }
        log.info("V20: purchases discount/rounding columns present ({} rows, unchanged)", rowCountAfter);
    }

    private void addColumnIfMissing(Connection conn, String column, String typeAndDefault) throws Exception {
        if (columnExists(conn, column)) {
            log.info("V20: purchases.{} already present — skipping column add", column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE purchases ADD COLUMN " + column + " " + typeAndDefault);
        }
        log.info("V20: added purchases.{}", column);
    }

    private long countRows(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM purchases")) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    private boolean columnExists(Connection conn, String column) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT " + column + " FROM purchases WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
