/*
 * The order of steps in migrate matters. The payments row count is taken first. The three columns
 * are then added one at a time, each skipped if a zero-row probe finds it. The backfill runs next,
 * and only after it come the count comparison and the null-status check. A failure in either check
 * throws after the schema changes have been issued.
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
 * v12: Payment status.
 *
 * Adds the columns {@code status}, {@code cancel_reason} and {@code cancelled_at}
 * to {@code payments}, and backfills {@code payments.status = 'ACTIVE'} for all
 * rows that have no status yet.
 *
 * Invariants checked at the end of the method:
 *   - the row count of {@code payments} is unchanged;
 *   - no row is left with a null status.
 */
@Slf4j
@Component
public class V12__add_payment_status extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        long rowCountBefore = countRows(conn);

        // status is added with no NOT NULL constraint or default. Existing rows get their value
        // from the backfill instead.
        addColumnIfMissing(conn, "status", "TEXT");
        addColumnIfMissing(conn, "cancel_reason", "VARCHAR(500)");
        addColumnIfMissing(conn, "cancelled_at", "TIMESTAMP");

        // Holds the number of rows the UPDATE changed. For example, 40 payments with 3 already set
        // gives 37; a rerun after a complete earlier run gives 0.
        int backfilled = backfillStatus(conn);

        long rowCountAfter = countRows(conn);
        // The rows are counted after the column adds and the backfill, so the check spans the
        // whole sequence and not just one statement.
        if (rowCountAfter != rowCountBefore) {
            throw new IllegalStateException("V12: payments row count changed during migration ("
                    + rowCountBefore + " before, " + rowCountAfter + " after) — this migration only adds"
                    + " columns and backfills status, it must never add or remove rows");
        }

        validateNoNullStatus(conn);

        log.info("V12: payments.status backfilled for {} row(s) ({} total, unchanged)",
                backfilled, rowCountAfter);
    }

    /**
     * The column name and type are concatenated into DDL, so only fixed literals from migrate are
     * passed in.
     */
    private void addColumnIfMissing(Connection conn, String column, String type) throws Exception {
        if (columnExists(conn, column)) {
            log.info("V12: payments.{} already present — skipping column add", column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE payments ADD COLUMN " + column + " " + type);
        }
        log.info("V12: added payments.{}", column);
    }

    private int backfillStatus(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement()) {
            // In-place backfill of existing rows only, via raw SQL.
            return stmt.executeUpdate("UPDATE payments SET status = 'ACTIVE' WHERE status IS NULL");
        }
    }

    private void validateNoNullStatus(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM payments WHERE status IS NULL")) {
            // The same column of the current row is read twice, so the message reports the count
            // that tripped the check.
            if (rs.next() && rs.getLong(1) > 0) {
                throw new IllegalStateException("V12: payments still has " + rs.getLong(1)
                        + " row(s) with a null status after backfill");
            }
        }
    }

    private long countRows(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM payments")) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * Any failure of the zero-row probe, not only an unknown column, reads as absent, and
     * addColumnIfMissing then attempts the ALTER.
     */
    private boolean columnExists(Connection conn, String column) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT " + column + " FROM payments WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
