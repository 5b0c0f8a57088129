package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v23 — adds a nullable {@code shift_id} column (referencing {@code shifts})
 * to the {@code shareholder_transactions} table added in V22. Existing rows
 * keep {@code shift_id} null.
 *
 * <p>Guarded against duplicate-column re-runs via a probe query, so the
 * migration is safe to re-run on a half-applied database.
 */
@Slf4j
@Component
public class V23__add_shareholder_transaction_shift extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        if (!columnExists(conn, "shareholder_transactions", "shift_id")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE shareholder_transactions "
                        + "ADD COLUMN shift_id BIGINT REFERENCES shifts(id)");
            }
            log.info("v23: added shift_id column to shareholder_transactions");
        } else {
            log.info("v23: shift_id column already present on shareholder_transactions — skipping");
        }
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
