package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Widens {@code app_settings.setting_value} to {@code VARCHAR(512)}.
 *
 * SQLite ignores VARCHAR length declarations entirely, so on SQLite this
 * migration is a no-op.
 */
@Slf4j
@Component
public class V47__widen_app_setting_value extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (isSqlite(conn)) {
            // SQLite does not enforce VARCHAR(N) lengths, and this ALTER
            // syntax is not supported there — skip.
            log.info("V47: SQLite has no VARCHAR length enforcement — skipping (no-op)");
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE app_settings "
                    + "ALTER COLUMN setting_value TYPE VARCHAR(512)");
        }
        log.info("V47: widened app_settings.setting_value to VARCHAR(512)");
    }

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }
}
