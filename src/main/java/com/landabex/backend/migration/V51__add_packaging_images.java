/*
 * Flyway Java migration that creates packaging_images with one row per packaging id. It follows
 * the same probe-create-verify sequence as the product image migration: it creates the table only
 * if the probe query fails. It then selects each expected column with a never-true filter and
 * aborts if any is missing.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Idempotent migration adding a {@code packaging_images} store, keyed by
 * the packaging's id. Mirrors {@link V50__add_product_images}. Skips the
 * create when the table already exists and never drops anything.
 */
@Component
@Slf4j
public class V51__add_packaging_images extends BaseJavaMigration {

    private static final String TABLE = "packaging_images";
    private static final String[] COLUMNS = { "packaging_id", "image", "updated_at" };

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        if (!tableExists(conn)) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE packaging_images ("
                        + "packaging_id BIGINT PRIMARY KEY, "
                        + "image TEXT NOT NULL, "
                        + "updated_at TIMESTAMP"
                        + ")");
            }
            log.info("V51: created {}", TABLE);
        } else {
            log.info("V51: {} already present, skipping table create", TABLE);
        }
        // Verification runs whether the table was just made or already existed, so an older table
        // lacking image or updated_at fails here with the column named in the message.
        for (String column : COLUMNS) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + TABLE + " WHERE 1=0");
            } catch (Exception e) {
                throw new IllegalStateException("V51: " + TABLE + " is missing column " + column, e);
            }
        }
    }

    /**
     * Returns false for any probe error; the exception is swallowed and never logged.
     */
    private boolean tableExists(Connection conn) {
        Savepoint savepoint = null;
        try (Statement stmt = conn.createStatement()) {
            savepoint = conn.getAutoCommit() ? null : conn.setSavepoint();
            stmt.execute("SELECT 1 FROM " + TABLE + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            if (savepoint != null) {
                try {
                    conn.rollback(savepoint);
                } catch (SQLException ignored) {
                    // the following statement reports the transaction state
                }
            }
            return false;
        }
    }
}
