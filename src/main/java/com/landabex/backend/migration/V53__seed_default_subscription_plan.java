/*
 * Flyway Java migration that inserts one default plan only when subscription_plans is empty. It
 * counts rows first and returns early otherwise. It needs the plans table to exist already, and
 * the subscriptions migration creates that table one version earlier.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Seeds one default plan — "شهري" (monthly), 1 month, unlimited visits, no
 * product linked, price 0, with a small freeze allowance and grace period.
 *
 * <p>A no-op if any plan already exists.
 */
@Component
@Slf4j
public class V53__seed_default_subscription_plan extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        try (Statement stmt = conn.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM subscription_plans")) {
                // COUNT(*) always yields exactly one row, so next() is called without checking its
                // result.
                rs.next();
                if (rs.getLong(1) > 0) {
                    log.info("v53: subscription plans already defined — skipping default plan");
                    return;
                }
            }
            // id is left out so the plans table's autoincrement key assigns it.
            stmt.execute("INSERT INTO subscription_plans "
                    + "(name, duration_value, duration_unit, visit_limit, price, "
                    + "freeze_days_allowed, max_freezes, grace_days, product_id, active, "
                    + "created_at, updated_at) VALUES "
                    + "('شهري', 1, 'MONTH', NULL, 0, "
                    + "7, 1, 3, NULL, TRUE, "
                    + "CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)");
        }
        log.info("v53: seeded default monthly subscription plan");
    }
}
