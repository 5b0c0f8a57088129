package com.landabex.backend.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Migration for the desktop / SQLite profile.
 *
 * Converts any legacy INTEGER epoch-millis values in the `sales` table
 * to TEXT ('YYYY-MM-DD HH:MM:SS', local time) using SQLite's strftime.
 * Runs as a CommandLineRunner.
 *
 * Safe to run multiple times — WHERE typeof(column) = 'integer' means
 * already-converted rows are skipped (typeof returns 'text' for converted rows).
 * No-op if there are no INTEGER rows.
 */
@Component
@Profile("desktop")
public class LocalDateTimeMigration implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(LocalDateTimeMigration.class);

    private final JdbcTemplate jdbc;

    public LocalDateTimeMigration(JdbcTemplate jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void run(String... args) {
        // SQLite JDBC: convert INTEGER epoch-millis → TEXT
        migrateColumn("sales", "sale_date");
        migrateColumn("sales", "created_at");
        migrateColumn("sales", "updated_at");
    }

    private void migrateColumn(String table, String column) {
        // typeof(x) = 'integer' is true only for legacy numeric ms values.
        // It skips NULL, and it skips rows already converted to TEXT.
        String epochToText = "strftime('%Y-%m-%d %H:%M:%S', CAST(" + column + " AS REAL) / 1000.0, 'unixepoch', 'localtime')";
        String sql = "UPDATE " + table
                + " SET " + column + " = " + epochToText
                + " WHERE typeof(" + column + ") = 'integer'";
        int rows = jdbc.update(sql);
        if (rows > 0) {
            log.info("LocalDateTimeMigration: converted {} INTEGER rows in {}.{} to TEXT", rows, table, column);
        }
    }
}
