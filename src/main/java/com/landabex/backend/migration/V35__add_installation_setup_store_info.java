/*
 * Adds nullable phone and address columns to installation_setup_settings as a Flyway Java
 * migration. migrate handles the two columns in order, each through addColumnIfMissing. That
 * method probes the column with an empty SELECT and runs ALTER TABLE ... ADD COLUMN only when the
 * probe throws.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v35 — extend installation_setup_settings with store contact info.
 *
 * Adds optional phone and address columns.
 *
 * Idempotent: skips ADDs if the columns already exist.
 */
@Slf4j
@Component
public class V35__add_installation_setup_store_info extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // The two calls are independent: if phone already exists, address is still checked and
        // added.
        addColumnIfMissing(conn, "installation_setup_settings", "phone",   "VARCHAR(40)");
        addColumnIfMissing(conn, "installation_setup_settings", "address", "VARCHAR(300)");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition)
            throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V35: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V35: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        try (Statement stmt = conn.createStatement()) {
            // The SELECT fails when either the table or the column is missing; both cases return
            // false and lead to the ALTER.
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
