/*
 * Creates dining_tables once, and skips the whole step when a probe select on it succeeds.
 * Reservation columns are nullable; seats and shape default to 4 and 'SQUARE'.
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
 * Dining-room tables.
 *
 * PK is the table's label; there is no separate id column.
 */
@Slf4j
@Component
public class V59__add_dining_tables extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // Only the table's existence is checked; an existing table with other columns is left
        // untouched.
        if (exists(conn, "SELECT 1 FROM dining_tables WHERE 1=0")) {
            log.info("V59: dining_tables already present — skipping");
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            stmt.execute(
                "CREATE TABLE dining_tables (" +
                "label VARCHAR(50) NOT NULL PRIMARY KEY, " +
                "seats INTEGER NOT NULL DEFAULT 4, " +
                "shape VARCHAR(10) NOT NULL DEFAULT 'SQUARE', " +
                "reserved_name VARCHAR(100), " +
                "reserved_phone VARCHAR(30), " +
                "reserved_for TIMESTAMP, " +
                "reserved_note VARCHAR(200), " +
                "reserved_at TIMESTAMP" +
                ")");
        }
        log.info("V59: created dining_tables");
    }

    /**
     * Success means the probed object exists, and any exception is read as absent.
     */
    private boolean exists(Connection conn, String probe) {
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            stmt.execute(probe);
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (SQLException ignored) {
                    // the failed probe leaves nothing else to undo
                }
            }
            return false;
        }
    }
}
