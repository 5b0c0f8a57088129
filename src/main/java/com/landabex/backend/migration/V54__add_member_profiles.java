/*
 * Flyway Java migration that returns at once when member_profiles is already listed in the
 * table metadata. Otherwise it detects SQLite from the JDBC product name, picks the matching autoincrement
 * key spelling, and creates the table and then its unique index. The unique index on client_id
 * allows at most one profile row per client, and every profile detail column is nullable.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Idempotent — creates {@code member_profiles}, the optional per-client
 * member profile (birth date, gender, emergency contact, health notes), with
 * a unique index on {@code client_id}. Guarded by a table-existence probe so
 * it is a no-op where the table already exists.
 */
@Component
@Slf4j
public class V54__add_member_profiles extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        if (tableExists(conn)) {
            log.info("v54: member_profiles already present — skipping");
            return;
        }
        // Any product name that contains "sqlite" once lower-cased picks AUTOINCREMENT; every
        // other engine gets BIGSERIAL.
        boolean sqlite = conn.getMetaData().getDatabaseProductName()
                .toLowerCase(Locale.ROOT).contains("sqlite");
        String idClause = sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE member_profiles ("
                    + "id " + idClause + ", "
                    + "client_id BIGINT NOT NULL, "
                    + "birth_date DATE, "
                    + "gender VARCHAR(10), "
                    + "emergency_name VARCHAR(128), "
                    + "emergency_phone VARCHAR(40), "
                    + "health_notes VARCHAR(500), "
                    + "notes VARCHAR(500), "
                    + "created_at TIMESTAMP, "
                    + "updated_at TIMESTAMP"
                    + ")");
            // The index is created only together with the table, so an existing table is never
            // given one here.
            stmt.execute("CREATE UNIQUE INDEX idx_member_profiles_client "
                    + "ON member_profiles(client_id)");
        }
        log.info("v54: created member_profiles");
    }

    /**
     * Any failure of the metadata lookup, not only a missing table, counts as absent.
     */
    private boolean tableExists(Connection conn) {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            for (String name : new String[] {"member_profiles", "MEMBER_PROFILES"}) {
                try (ResultSet rs = meta.getTables(null, conn.getSchema(), name, new String[] {"TABLE"})) {
                    if (rs.next()) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
