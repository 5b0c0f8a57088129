/*
 * Flyway Java migration that creates the google_drive_backup_settings table when it is absent,
 * then confirms it has the expected columns. migrate asks tableExists, which runs a zero-row
 * SELECT guarded by a savepoint. It issues CREATE TABLE only if that probe failed, and finally
 * runs a zero-row SELECT for each name in COLUMNS.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class V49__add_google_drive_backup_settings extends BaseJavaMigration {

    private static final String TABLE = "google_drive_backup_settings";
    /**
     * Each name here is checked after the create step. A name added here but not to the CREATE
     * TABLE makes the migration fail even on a fresh database.
     */
    private static final String[] COLUMNS = {
            "id", "connected", "account_email", "encrypted_refresh_token", "drive_folder_id",
            "last_backup_at", "last_backup_status", "last_error_message", "created_at", "updated_at"
    };

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!tableExists(conn)) {
            try (Statement stmt = conn.createStatement()) {
                // Contains no IF NOT EXISTS, so it relies on tableExists having answered false.
                stmt.execute("CREATE TABLE " + TABLE + " ("
                        + "id BIGINT PRIMARY KEY, "
                        + "connected BOOLEAN NOT NULL DEFAULT FALSE, "
                        + "account_email VARCHAR(255), "
                        + "encrypted_refresh_token TEXT, "
                        + "drive_folder_id VARCHAR(255), "
                        + "last_backup_at TIMESTAMP, "
                        + "last_backup_status VARCHAR(255), "
                        + "last_error_message TEXT, "
                        + "created_at TIMESTAMP, "
                        + "updated_at TIMESTAMP)");
            }
            log.info("V49: created {}", TABLE);
        } else {
            log.info("V49: {} already present, skipping table create", TABLE);
        }

        // Verify every expected column is present, whether created here or before.
        for (String column : COLUMNS) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + TABLE + " WHERE 1=0");
            } catch (Exception e) {
                // A missing column aborts the migration instead of being added. A pre-existing
                // table with a different layout therefore stops the run here.
                throw new IllegalStateException("V49: " + TABLE + " is missing column " + column, e);
            }
        }
    }

    /**
     * Outside auto-commit a savepoint wraps the probe. It is released when the SELECT succeeds and
     * rolled back when it fails, so the transaction can still run CREATE TABLE. If the savepoint
     * cannot be set, the probe runs without one.
     */
    private boolean tableExists(Connection conn) {
        Savepoint savepoint = null;
        try {
            if (!conn.getAutoCommit()) {
                savepoint = conn.setSavepoint();
            }
        } catch (Exception ignored) {
            savepoint = null;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT 1 FROM " + TABLE + " WHERE 1=0");
            if (savepoint != null) {
                try {
                    conn.releaseSavepoint(savepoint);
                } catch (Exception ignored) {
                    // release is optional; the transaction remains usable
                }
            }
            return true;
        } catch (Exception e) {
            if (savepoint != null) {
                try {
                    conn.rollback(savepoint);
                } catch (Exception ignored) {
                    // nothing more to undo
                }
            }
            return false;
        }
    }
}
