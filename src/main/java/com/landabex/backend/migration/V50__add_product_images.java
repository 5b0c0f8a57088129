/*
 * Flyway Java migration that creates product_images when a probe query fails. It then checks that
 * each expected column can be selected and fails the migration if any cannot. A rerun against a
 * compatible existing table only logs and verifies. product_id is the primary key, so there is at
 * most one image row per product.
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
 * Idempotent migration that provisions the per-product image store and
 * verifies its expected columns.
 */
@Component
@Slf4j
public class V50__add_product_images extends BaseJavaMigration {

    private static final String TABLE = "product_images";
    private static final String[] COLUMNS = { "product_id", "image", "updated_at" };

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        if (!tableExists(conn)) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE product_images ("
                        + "product_id BIGINT PRIMARY KEY, "
                        + "image TEXT NOT NULL, "
                        + "updated_at TIMESTAMP"
                        + ")");
            }
            log.info("V50: created {}", TABLE);
        } else {
            log.info("V50: {} already present, skipping table create", TABLE);
        }
        // The column check runs even after a fresh create, so a pre-existing table of another
        // shape stops the migration with IllegalStateException instead of passing.
        for (String column : COLUMNS) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + TABLE + " WHERE 1=0");
            } catch (Exception e) {
                throw new IllegalStateException("V50: " + TABLE + " is missing column " + column, e);
            }
        }
    }

    private boolean tableExists(Connection conn) {
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            // Inside a transaction, a savepoint lets a failed probe be undone so later statements still run.
            sp = conn.getAutoCommit() ? null : conn.setSavepoint();
            // WHERE 1=0 returns no rows, so the probe only tests that the table resolves.
            stmt.execute("SELECT 1 FROM " + TABLE + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // nothing further to undo
                }
            }
            return false;
        }
    }
}
