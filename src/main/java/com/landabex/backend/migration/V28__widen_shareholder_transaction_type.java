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
 * Widens {@code shareholder_transactions.type} to VARCHAR(40). Skipped on SQLite, which has no VARCHAR length
 * enforcement.
 */
@Slf4j
@Component
public class V28__widen_shareholder_transaction_type extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (isSqlite(conn)) {
            // SQLite has no VARCHAR length enforcement to begin with, so there is nothing to widen here.
            log.info("V28: SQLite has no VARCHAR length enforcement — skipping (no-op)");
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE shareholder_transactions ALTER COLUMN type TYPE VARCHAR(40)");
        }
        log.info("V28: widened shareholder_transactions.type to VARCHAR(40)");
    }

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }
}
