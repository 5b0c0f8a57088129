/*
 * Creates the settings table only when a zero-row probe of it fails. It then checks separately for
 * the row with id 1 and inserts width_mm 80 only when that row is missing. Because the two checks
 * are independent, a database where the table exists but the row does not still gets the default.
 * An existing row is never overwritten, so a width set later is kept on rerun.
 */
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
 * v13: Receipt layout settings.
 *
 * Creates {@code receipt_settings} — a single-row setting keyed to
 * {@code id = 1} holding the receipt paper width (mm) — and inserts the
 * default row (80 mm) if it is missing.
 */
@Slf4j
@Component
public class V13__add_receipt_settings extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!tableExists(conn, "receipt_settings")) {
            try (Statement stmt = conn.createStatement()) {
                // id is a plain BIGINT with no generated values, so the seeding insert supplies id
                // 1 itself.
                stmt.execute("CREATE TABLE receipt_settings ("
                        + "id BIGINT PRIMARY KEY, "
                        + "width_mm INTEGER NOT NULL)");
            }
            log.info("V13: created receipt_settings");
        } else {
            log.info("V13: receipt_settings already present — skipping table create");
        }

        // id is the primary key, so this query returns at most one row, and rs.next() alone tells
        // whether the row is present.
        try (PreparedStatement check = conn.prepareStatement("SELECT 1 FROM receipt_settings WHERE id = 1");
             ResultSet rs = check.executeQuery()) {
            if (!rs.next()) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("INSERT INTO receipt_settings (id, width_mm) VALUES (1, 80)");
                }
                log.info("V13: inserted default receipt_settings row (width_mm=80)");
            } else {
                log.info("V13: receipt_settings default row already present — skipping insert");
            }
        }
    }

    /**
     * Any exception from the probe, whatever its cause, counts as the table being absent.
     */
    private boolean tableExists(Connection conn, String table) {
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
