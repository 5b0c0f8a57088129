package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Adds client-balance snapshot columns to {@code sales}:
 * {@code client_balance_before}, {@code client_balance_after} and
 * {@code balance_snapshot_source}.
 *
 * Idempotent: skips each ALTER if the column already exists.
 */
@Slf4j
@Component
public class V43__add_sale_client_balance_snapshot extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        addColumnIfMissing(conn, "sales", "client_balance_before", "DECIMAL(18,4)");
        addColumnIfMissing(conn, "sales", "client_balance_after",  "DECIMAL(18,4)");
        addColumnIfMissing(conn, "sales", "balance_snapshot_source", "VARCHAR(12)");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition)
            throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V43: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V43: added {}.{}", table, column);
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
