/*
 * Adds the idx_audit_logs_entity index over audit_logs(entity_type, entity_id, created_at) as a
 * Flyway Java migration. migrate checks for the table first, through sqlite_master on SQLite and
 * information_schema elsewhere, and only logs and returns when the table is missing. Otherwise it
 * issues CREATE INDEX IF NOT EXISTS.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v40 — composite index on audit_logs(entity_type, entity_id, created_at).
 *
 * Idempotent: skipped when the table does not exist yet; otherwise
 * CREATE INDEX IF NOT EXISTS.
 */
@Slf4j
@Component
public class V40__add_audit_logs_entity_index extends BaseJavaMigration {

    private static final String TABLE = "audit_logs";
    private static final String INDEX = "idx_audit_logs_entity";

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        if (!tableExists(conn)) {
            log.info("V40: {} does not exist yet — skipping (fresh install, Hibernate will create it correctly)", TABLE);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            // IF NOT EXISTS is accepted by both SQLite and PostgreSQL, and it makes a repeat run a
            // no-op when the index name is already taken.
            stmt.execute("CREATE INDEX IF NOT EXISTS " + INDEX + " ON " + TABLE
                    + "(entity_type, entity_id, created_at)");
        }
        log.info("V40: created index {} on {}(entity_type, entity_id, created_at)", INDEX, TABLE);
    }

    private boolean tableExists(Connection conn) throws Exception {
        if (isSqlite(conn)) {
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name='" + TABLE + "'")) {
                // sqlite_master holds one row per table, so a single returned row is enough to
                // prove the table exists.
                return rs.next();
            }
        }
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = '" + TABLE + "'")) {
            // COUNT(*) counts matching rows across all schemas, so any count of 1 or more means
            // the table is present.
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    private boolean isSqlite(Connection conn) throws Exception {
        return conn.getMetaData().getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }
}
