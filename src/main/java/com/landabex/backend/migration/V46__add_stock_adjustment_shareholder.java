/*
 * Flyway Java migration that adds stock_adjustments.shareholder_id as a BIGINT when the column is
 * not yet present. migrate hands this one column to addColumnIfMissing, which asks columnExists
 * first and logs and returns if the answer is true. Otherwise it issues ALTER TABLE ADD COLUMN and
 * logs the addition.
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
 * Adds {@code stock_adjustments.shareholder_id}. Existing rows keep NULL.
 *
 * No foreign key constraint: the column is a plain BIGINT.
 */
@Slf4j
@Component
public class V46__add_stock_adjustment_shareholder extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        addColumnIfMissing(conn, "stock_adjustments", "shareholder_id", "BIGINT");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition) throws Exception {
        if (columnExists(conn, table, column)) { log.info("V46: {}.{} already present — skipping", table, column); return; }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V46: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) sp = conn.setSavepoint();
            // WHERE 1=0 returns no rows, so the statement only checks that the column name
            // resolves. An unknown column or table throws and lands in the catch.
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            return true;
        }
        catch (Exception e) {
            // The savepoint exists only when auto-commit is off; rolling back to it keeps the
            // transaction usable for the ALTER that follows.
            if (sp != null) { try { conn.rollback(sp); } catch (Exception ignored) { } }
            return false;
        }
    }
}
