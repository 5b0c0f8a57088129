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
 * v19 — add {@code kitchen_settings} (a single-row config table, mirroring the
 * shape of {@code rounding_settings} from V17) plus seed one default row with
 * {@code enabled = false}.
 *
 * <p>A pre-create existence probe (CREATE) / a pre-insert lookup (INSERT) make
 * this idempotent: a half-applied run — or a DB that already seeded that row
 * by hand — can be safely resumed without a duplicate table or a duplicate PK
 * insert. No data is rewritten or deleted.
 */
@Slf4j
@Component
public class V19__add_kitchen_settings extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!tableExists(conn, "kitchen_settings")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE kitchen_settings (id BIGINT PRIMARY KEY, "
                        + "enabled BOOLEAN NOT NULL)");
            }
            log.info("V19: created kitchen_settings");
        } else {
            log.info("V19: kitchen_settings already present — skipping table create");
        }

        try (PreparedStatement check = conn.prepareStatement(
                "SELECT 1 FROM kitchen_settings WHERE id = 1");
             ResultSet rs = check.executeQuery()) {
            if (!rs.next()) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("INSERT INTO kitchen_settings (id, enabled) VALUES (1, false)");
                }
                log.info("V19: inserted default kitchen_settings row (enabled=false)");
            } else {
                log.info("V19: kitchen_settings default row already present — skipping insert");
            }
        }
    }

    /** Returns true when {@code table} already exists on the connection's schema. */
    private boolean tableExists(Connection conn, String table) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
