/*
 * Flyway Java migration that adds three nullable columns to purchases, one at a time and only when
 * each is absent. migrate calls addColumnIfMissing for each column in order. That method asks
 * columnExists, which probes with a zero-row SELECT, and runs ALTER TABLE ADD COLUMN only when the
 * probe fails, so a rerun skips columns that were already added.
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
 * Adds before/after supplier balance snapshot columns to purchases.
 *
 * <p>No backfill: existing purchase rows keep NULL snapshots.
 */
@Slf4j
@Component
public class V44__add_purchase_supplier_balance_snapshot extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        addColumnIfMissing(conn, "purchases", "supplier_balance_before", "DECIMAL(18,4)");
        addColumnIfMissing(conn, "purchases", "supplier_balance_after", "DECIMAL(18,4)");
        // Provenance label for the snapshot values.
        addColumnIfMissing(conn, "purchases", "balance_snapshot_source", "VARCHAR(12)");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition) throws Exception {
        // A column that is found is only logged, so its existing type is never compared with the
        // requested definition.
        if (columnExists(conn, table, column)) { log.info("V44: {}.{} already present — skipping", table, column); return; }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V44: added {}.{}", table, column);
    }

    /**
     * Any failure of the probe counts as absent, including a missing table; in that case the
     * following ALTER throws and the exception leaves migrate. Outside auto-commit a savepoint is
     * rolled back after the failure, so a database that aborts the transaction on an error can
     * still run the ALTER.
     */
    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) sp = conn.setSavepoint();
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0"); return true;
        }
        catch (Exception e) {
            if (sp != null) { try { conn.rollback(sp); } catch (Exception ignored) { } }
            return false;
        }
    }
}
