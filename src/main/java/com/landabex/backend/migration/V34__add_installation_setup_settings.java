/*
 * Creates the installation_setup_settings table as a Flyway Java migration, with a BIGINT id key,
 * a completed flag that defaults to false, and nullable base_currency and app_name columns.
 * migrate first probes for the table and runs CREATE TABLE only when that probe fails, so a repeat
 * run just logs and returns.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v34 — add installation_setup_settings table.
 *
 * Idempotent: skipped when the table already exists.
 */
@Slf4j
@Component
public class V34__add_installation_setup_settings extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!tableExists(conn, "installation_setup_settings")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE installation_setup_settings ("
                        + "id BIGINT PRIMARY KEY, "
                        + "completed BOOLEAN NOT NULL DEFAULT FALSE, "
                        + "base_currency VARCHAR(10), "
                        + "app_name VARCHAR(200)"
                        + ")");
            }
            log.info("V34: created installation_setup_settings");
        } else {
            log.info("V34: installation_setup_settings already present — skipping table create");
        }
    }

    private boolean tableExists(Connection conn, String table) {
        try (Statement stmt = conn.createStatement()) {
            // WHERE 1=0 fetches no rows, so the statement only tests that the table name resolves;
            // any exception counts as the table being absent.
            stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
