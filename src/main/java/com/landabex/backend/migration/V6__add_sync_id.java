/*
 * Flyway Java migration that gives each row of five catalog tables a unique sync_id. migrate runs
 * migrateTable for every name in TABLES, then spotCheckForeignKeys. For each table, migrateTable
 * counts the rows, adds the TEXT column if columnExists says it is missing, fills null values with
 * random UUIDs, validates, creates the unique index and recounts. Any count mismatch or validation
 * failure throws an IllegalStateException and stops the migration.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Adds {@code sync_id} (TEXT, UNIQUE, backfilled with a UUID per existing row)
 * to five tables:
 *
 * <ul>
 *   <li>{@code products}</li>
 *   <li>{@code categories}</li>
 *   <li>{@code product_packagings}</li>
 *   <li>{@code price_lists}</li>
 *   <li>{@code packaging_prices}</li>
 * </ul>
 *
 * <p>The column add is guarded, so the migration can be rerun.
 *
 * <p><b>Must never lose or duplicate data.</b> This migration only adds a column
 * and backfills it — it never deletes an existing row; the row count of each
 * table is checked before and after. If a target table has no rows yet, the
 * backfill is simply a no-op; the column is added regardless.
 *
 * <p><b>Orphaned parent references.</b> If a row already points at a parent ID
 * that no longer exists in the referenced table, a warning is logged and the
 * migration continues.
 */
@Slf4j
@Component
public class V6__add_sync_id extends BaseJavaMigration {

    /**
     * The tables are processed in this order, and the orphan check runs only after all five have
     * been migrated.
     */
    private static final String[] TABLES = {
            "products",
            "categories",
            "product_packagings",
            "price_lists",
            "packaging_prices"
    };

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        for (String table : TABLES) {
            migrateTable(conn, table);
        }

        spotCheckForeignKeys(conn);
    }

    private void migrateTable(Connection conn, String table) throws Exception {
        // The rows are counted before any change, so the final comparison covers the column add,
        // the backfill and the index creation together.
        long rowCountBefore = countRows(conn, table);

        if (!columnExists(conn, table, "sync_id")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE " + table + " ADD COLUMN sync_id TEXT");
            }
            log.info("v6: added {}.sync_id", table);
        } else {
            log.info("v6: {}.sync_id already present — skipping column add", table);
        }

        // The backfill runs even when the column already existed, so a rerun fills only the rows
        // that are still null and leaves existing values as they are.
        backfillSyncIds(conn, table);
        // Validation comes before the index, so duplicates surface as a counted
        // IllegalStateException before CREATE UNIQUE INDEX would reject them.
        validateNoNullsOrDuplicates(conn, table);

        try (Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS lets a rerun skip an index that is already built. The name comes from
            // the table; for example, products gives idx_products_sync_id.
            stmt.execute("CREATE UNIQUE INDEX IF NOT EXISTS idx_" + table
                    + "_sync_id ON " + table + "(sync_id)");
        }

        long rowCountAfter = countRows(conn, table);
        if (rowCountAfter != rowCountBefore) {
            throw new IllegalStateException("v6: " + table + " row count changed during migration ("
                    + rowCountBefore + " before, " + rowCountAfter + " after) — this migration only "
                    + "adds a column and backfills it, it must never add or remove rows");
        }
        log.info("v6: {} sync_id backfill + unique index complete ({} rows, unchanged)", table, rowCountAfter);
    }

    private long countRows(Connection conn, String table) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    /** Logs orphaned parent references — never modifies or rejects data. */
    private void spotCheckForeignKeys(Connection conn) throws Exception {
        // Each call checks one child key column against its parent table's id, following the
        // references among the migrated tables. The checks only log.
        logOrphans(conn, "product_packagings", "product_id", "products", "id");
        logOrphans(conn, "packaging_prices", "packaging_id", "product_packagings", "id");
        logOrphans(conn, "packaging_prices", "price_list_id", "price_lists", "id");
        logOrphans(conn, "products", "category_id", "categories", "id");
    }

    private void logOrphans(Connection conn, String childTable, String fkColumn,
                            String parentTable, String parentColumn) throws Exception {
        // Counts child rows whose non-null key has no matching parent row; null keys are excluded.
        // For example, a product with category_id 7 and no categories row with id 7 adds one to
        // the count.
        String sql = "SELECT COUNT(*) FROM " + childTable + " c "
                + "WHERE c." + fkColumn + " IS NOT NULL "
                + "AND NOT EXISTS (SELECT 1 FROM " + parentTable + " p "
                + "WHERE p." + parentColumn + " = c." + fkColumn + ")";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            if (rs.next()) {
                long orphanCount = rs.getLong(1);
                if (orphanCount > 0) {
                    log.warn("v6: {} row(s) in {}.{} reference a missing {}.{} — pre-existing data "
                                    + "issue, not caused by this migration (which never writes to this column)",
                            orphanCount, childTable, fkColumn, parentTable, parentColumn);
                } else {
                    log.info("v6: {}.{} -> {}.{} — no orphans", childTable, fkColumn, parentTable, parentColumn);
                }
            }
        }
    }

    /**
     * Ids are collected first and the result set is closed before any update, so the UPDATE never
     * runs while a cursor over the same table is open. An empty list returns without preparing a
     * statement.
     */
    private void backfillSyncIds(Connection conn, String table) throws Exception {
        List<Long> pendingIds = new ArrayList<>();
        try (Statement sel = conn.createStatement();
             ResultSet rs = sel.executeQuery("SELECT id FROM " + table + " WHERE sync_id IS NULL")) {
            while (rs.next()) {
                pendingIds.add(rs.getLong("id"));
            }
        }

        if (pendingIds.isEmpty()) {
            return;
        }

        try (PreparedStatement upd = conn.prepareStatement(
                "UPDATE " + table + " SET sync_id = ? WHERE id = ?")) {
            for (Long id : pendingIds) {
                // Each row gets its own random UUID. validateNoNullsOrDuplicates still checks the
                // results, so any collision would stop the migration.
                upd.setString(1, UUID.randomUUID().toString());
                upd.setLong(2, id);
                upd.addBatch();
            }
            // All updates are sent as one batch, one entry per pending id.
            upd.executeBatch();
        }
        log.info("v6: backfilled sync_id for {} existing row(s) in {}", pendingIds.size(), table);
    }

    private void validateNoNullsOrDuplicates(Connection conn, String table) throws Exception {
        // One aggregate query returns the total rows, the distinct non-null sync_ids and the null
        // count. Since COUNT(DISTINCT) ignores nulls, the null check runs first. For example, 10
        // rows with 9 distinct values and no nulls means a duplicate. On an empty table SUM is
        // NULL and is read as 0, and total and distinct are both 0, so the check passes.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT COUNT(*) AS total, "
                             + "COUNT(DISTINCT sync_id) AS distinct_count, "
                             + "SUM(CASE WHEN sync_id IS NULL THEN 1 ELSE 0 END) AS null_count "
                             + "FROM " + table)) {
            if (rs.next()) {
                long total = rs.getLong("total");
                long distinctCount = rs.getLong("distinct_count");
                long nullCount = rs.getLong("null_count");
                if (nullCount > 0) {
                    throw new IllegalStateException("v6: " + table + " has " + nullCount
                            + " row(s) with a null sync_id after backfill");
                }
                if (distinctCount != total) {
                    throw new IllegalStateException("v6: " + table + " has duplicate sync_id values ("
                            + total + " rows, " + distinctCount + " distinct)");
                }
            }
        }
    }

    /**
     * A zero-row SELECT that succeeds means the column exists. Outside auto-commit the savepoint
     * is released on success and rolled back on failure, so the ALTER and UPDATE that follow can
     * still run in the same transaction.
     */
    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint savepoint = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) {
                savepoint = conn.setSavepoint();
            }
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            if (savepoint != null) {
                conn.releaseSavepoint(savepoint);
            }
            return true;
        } catch (Exception e) {
            if (savepoint != null) {
                try {
                    conn.rollback(savepoint);
                } catch (SQLException ignored) {
                    // keep the original probe result
                }
            }
            return false;
        }
    }
}
