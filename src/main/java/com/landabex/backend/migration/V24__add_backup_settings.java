package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v24 — add {@code backup_settings} (a single-row config table, mirroring the
 * shape of {@code rounding_settings} from V17 / {@code kitchen_settings} from
 * V19) plus seed one default row with {@code backup_directory = NULL}.
 *
 * <p>Only column besides the id is {@code backup_directory} (nullable). The
 * seeded row is the singleton config, same pattern as
 * kitchen_settings/rounding_settings.
 *
 * <p>A pre-create existence probe (CREATE) / a pre-insert lookup (INSERT) make
 * this idempotent: a half-applied run — or a DB that already seeded that row
 * by hand — can be safely resumed without a duplicate table or a duplicate PK
 * insert. No data is rewritten or deleted.
 */
@Slf4j
@Component
public class V24__add_backup_settings extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!tableExists(conn, "backup_settings")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE backup_settings (id BIGINT PRIMARY KEY, "
                        + "backup_directory VARCHAR(500))");
            }
            log.info("V24: created backup_settings");
        } else {
            log.info("V24: backup_settings already present — skipping table create");
        }

        try (PreparedStatement check = conn.prepareStatement(
                "SELECT 1 FROM backup_settings WHERE id = 1");
             ResultSet rs = check.executeQuery()) {
            if (!rs.next()) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("INSERT INTO backup_settings (id, backup_directory) VALUES (1, NULL)");
                }
                log.info("V24: inserted default backup_settings row (backupDirectory=NULL)");
            } else {
                log.info("V24: backup_settings default row already present — skipping insert");
            }
        }
    }

    /** Returns true when {@code table} already exists on the connection's schema. */
    private boolean tableExists(Connection conn, String table) {
        try (Statement probe = conn.createStatement()) {
            probe.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
