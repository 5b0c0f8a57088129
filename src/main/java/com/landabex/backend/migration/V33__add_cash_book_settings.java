/*
 * Creates cash_book_settings when a zero-row probe fails, then makes sure the row with id 1
 * exists. The seed step runs on both branches, so a table that already exists but lacks the row
 * still gets it. The id column is a plain BIGINT primary key with no generation, so the seed
 * supplies id 1 explicitly.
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

@Slf4j
@Component
public class V33__add_cash_book_settings extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // The probe treats any exception as a missing table.
        if (!tableExists(conn, "cash_book_settings")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE cash_book_settings ("
                        + "id BIGINT PRIMARY KEY, "
                        + "business_day_start_hour INTEGER NOT NULL, "
                        + "open_hour INTEGER)");
            }
            log.info("V33: created cash_book_settings");
        } else {
            log.info("V33: cash_book_settings already present — skipping table create");
        }

        // Seed the default settings row (id=1): business day starts at hour 0, no open hour.
        // Idempotent via the existence check, so a re-run against an already-seeded DB inserts nothing.
        try (PreparedStatement check = conn.prepareStatement("SELECT 1 FROM cash_book_settings WHERE id = 1");
             ResultSet rs = check.executeQuery()) {
            // No row for id 1 means the table has not been seeded yet.
            if (!rs.next()) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("INSERT INTO cash_book_settings (id, business_day_start_hour, open_hour) VALUES (1, 0, NULL)");
                }
                log.info("V33: inserted default cash_book_settings row (businessDayStartHour=0, openHour=null)");
            } else {
                log.info("V33: cash_book_settings default row already present — skipping insert");
            }
        }
    }

    /**
     * Returns true when a zero-row select against the table runs, and false on any exception;
     * unlike the savepoint-guarded probes, this one runs the select directly on the connection.
     */
    private boolean tableExists(Connection conn, String table) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
