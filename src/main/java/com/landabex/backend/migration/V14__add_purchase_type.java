/*
 * Follows the same ordered steps as the payment status migration. It counts the rows, adds each
 * column only if a zero-row probe of it fails, and backfills. It then compares the counts and
 * checks for null types. Both new columns are nullable in the schema, and only type is filled, so
 * original_purchase_id stays null for every existing row.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v14: Purchase type.
 *
 * Adds the {@code type} and nullable {@code original_purchase_id} columns to
 * {@code purchases}, and gives every existing row without a type the
 * type {@code PURCHASE}.
 *
 * Invariants checked at the end of the method (same as
 * {@code V12__add_payment_status.java}):
 *   - the row count of {@code purchases} is unchanged;
 *   - no row is left with a null type.
 */
@Slf4j
@Component
public class V14__add_purchase_type extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        long rowCountBefore = countRows(conn);

        // The DDL gives type no NOT NULL constraint or default, so the null check below holds only
        // for rows present when it runs.
        addColumnIfMissing(conn, "type", "TEXT");
        // Added without a REFERENCES clause, so the database does not tie this column to an
        // existing purchase id.
        addColumnIfMissing(conn, "original_purchase_id", "INTEGER");

        // Holds the number of rows updated. For example, 25 purchases with 5 already typed gives
        // 20; a rerun after a complete earlier run gives 0.
        int backfilled = backfillType(conn);

        long rowCountAfter = countRows(conn);
        // Compared only after the adds and the backfill, so a row change anywhere in the sequence
        // is caught before the null check runs.
        if (rowCountAfter != rowCountBefore) {
            throw new IllegalStateException("V14: purchases row count changed during migration ("
                    + rowCountBefore + " before, " + rowCountAfter + " after) — this migration only adds"
                    + " columns and backfills type, it must never add or remove rows");
        }

        // Null types left after the update cause an exception that carries their count in its
        // message.
        validateNoNullType(conn);

        log.info("V14: purchases.type backfilled for {} row(s) ({} total, unchanged)",
                backfilled, rowCountAfter);
    }

    private void addColumnIfMissing(Connection conn, String column, String type) throws Exception {
        if (columnExists(conn, column)) {
            log.info("V14: purchases.{} already present — skipping column add", column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE purchases ADD COLUMN " + column + " " + type);
        }
        log.info("V14: added purchases.{}", column);
    }

    private int backfillType(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            // Same constant-value backfill as V12, via raw SQL.
            return stmt.executeUpdate("UPDATE purchases SET type = 'PURCHASE' WHERE type IS NULL");
        }
    }

    private void validateNoNullType(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM purchases WHERE type IS NULL")) {
            if (rs.next() && rs.getLong(1) > 0) {
                throw new IllegalStateException("V14: purchases still has " + rs.getLong(1)
                        + " row(s) with a null type after backfill");
            }
        }
    }

    /**
     * Counts every row whether or not it has a type, so the before and after values are comparable
     * across the column adds.
     */
    private long countRows(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM purchases")) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * The column name is spliced into the probe query. Any failure of the query reads as the
     * column being absent.
     */
    private boolean columnExists(Connection conn, String column) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT " + column + " FROM purchases WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
