package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Adds client_balance_adjustments.sale_id, which ties an adjustment to a specific sale.
 * Nullable with no default, so existing rows keep a NULL sale_id, meaning "not tied to a specific sale".
 */
@Slf4j
@Component
public class V30__add_balance_adjustment_sale_link extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!columnExists(conn, "client_balance_adjustments", "sale_id")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE client_balance_adjustments ADD COLUMN sale_id BIGINT");
            }
            log.info("v30: added client_balance_adjustments.sale_id");
        } else {
            log.info("v30: client_balance_adjustments.sale_id already present — skipping column add");
        }
    }

    private boolean columnExists(Connection conn, String table, String column) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
