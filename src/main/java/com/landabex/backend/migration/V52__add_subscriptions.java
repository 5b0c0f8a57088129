/*
 * Flyway Java migration that creates five membership tables in a fixed order: plans,
 * subscriptions, freezes, events, check-ins. Each goes through create(), which probes for the
 * table. Only when it is missing does create() run the table DDL and then its index statements on
 * one Statement. The primary-key clause is chosen once from the JDBC product name and spliced into
 * every table. References between tables are plain BIGINT columns with no foreign-key constraints,
 * so the database enforces no link between them.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Idempotent schema provisioning for the membership models: plans,
 * subscriptions, their freezes + event audit, and the check-in log. Every
 * table create is guarded by a table-existence probe, so the migration is a
 * no-op on databases that already carry them.
 *
 * <p>Dialect: Postgres spells an autoincrementing PK {@code BIGSERIAL};
 * SQLite spells it {@code INTEGER PRIMARY KEY AUTOINCREMENT}. The dialect is
 * detected from the JDBC metadata and the matching spelling is emitted,
 * keeping every other column identical across the two engines.
 */
@Component
@Slf4j
public class V52__add_subscriptions extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        // Example: a product name of "SQLite" lower-cases to contain "sqlite" and selects the
        // AUTOINCREMENT form. Any other engine, not only Postgres, gets BIGSERIAL.
        String idClause = isSqlite(conn) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";

        // visit_limit and product_id are nullable, and the freeze, grace and active columns have
        // defaults, so inserts may omit them.
        create(conn, "subscription_plans",
                "CREATE TABLE subscription_plans ("
                        + "id " + idClause + ", "
                        + "name VARCHAR(128) NOT NULL, "
                        + "duration_value INTEGER NOT NULL, "
                        + "duration_unit VARCHAR(10) NOT NULL, "
                        + "visit_limit INTEGER, "
                        + "price NUMERIC(18,4) NOT NULL, "
                        + "freeze_days_allowed INTEGER NOT NULL DEFAULT 0, "
                        + "max_freezes INTEGER NOT NULL DEFAULT 0, "
                        + "grace_days INTEGER NOT NULL DEFAULT 0, "
                        + "product_id BIGINT, "
                        + "active BOOLEAN NOT NULL DEFAULT TRUE, "
                        + "created_at TIMESTAMP, "
                        + "updated_at TIMESTAMP"
                        + ")");

        // Subscriptions repeat the plan's name, price, visit limit and freeze and grace allowances
        // as their own columns, next to per-subscription usage counters. The sale_id index
        // supports lookups of subscriptions by their sale.
        create(conn, "subscriptions",
                "CREATE TABLE subscriptions ("
                        + "id " + idClause + ", "
                        + "subscription_number INTEGER NOT NULL, "
                        + "client_id BIGINT NOT NULL, "
                        + "plan_id BIGINT NOT NULL, "
                        + "plan_name VARCHAR(128) NOT NULL, "
                        + "price NUMERIC(18,4) NOT NULL, "
                        + "start_date DATE NOT NULL, "
                        + "end_date DATE NOT NULL, "
                        + "visit_limit INTEGER, "
                        + "visits_used INTEGER NOT NULL DEFAULT 0, "
                        + "freeze_days_allowed INTEGER NOT NULL DEFAULT 0, "
                        + "max_freezes INTEGER NOT NULL DEFAULT 0, "
                        + "freeze_days_used INTEGER NOT NULL DEFAULT 0, "
                        + "freezes_used INTEGER NOT NULL DEFAULT 0, "
                        + "grace_days INTEGER NOT NULL DEFAULT 0, "
                        + "frozen_since DATE, "
                        + "sale_id BIGINT, "
                        + "renewed_from_id BIGINT, "
                        + "cancelled BOOLEAN NOT NULL DEFAULT FALSE, "
                        + "cancelled_at TIMESTAMP, "
                        + "cancel_reason VARCHAR(500), "
                        + "notes VARCHAR(500), "
                        + "created_at TIMESTAMP, "
                        + "updated_at TIMESTAMP"
                        + ")",
                "CREATE INDEX idx_subscriptions_client ON subscriptions(client_id)",
                "CREATE INDEX idx_subscriptions_end_date ON subscriptions(end_date)",
                "CREATE INDEX idx_subscriptions_sale ON subscriptions(sale_id)");

        // to_date and days are nullable, so a freeze row can exist with no end date or day count.
        create(conn, "subscription_freezes",
                "CREATE TABLE subscription_freezes ("
                        + "id " + idClause + ", "
                        + "subscription_id BIGINT NOT NULL, "
                        + "from_date DATE NOT NULL, "
                        + "to_date DATE, "
                        + "days INTEGER, "
                        + "reason VARCHAR(255), "
                        + "overridden BOOLEAN NOT NULL DEFAULT FALSE, "
                        + "username VARCHAR(100), "
                        + "created_at TIMESTAMP"
                        + ")",
                "CREATE INDEX idx_subscription_freezes_sub ON subscription_freezes(subscription_id)");

        // Audit rows require type and created_at; type holds at most 20 characters.
        create(conn, "subscription_events",
                "CREATE TABLE subscription_events ("
                        + "id " + idClause + ", "
                        + "subscription_id BIGINT NOT NULL, "
                        + "type VARCHAR(20) NOT NULL, "
                        + "details VARCHAR(500), "
                        + "username VARCHAR(100), "
                        + "created_at TIMESTAMP NOT NULL"
                        + ")",
                "CREATE INDEX idx_subscription_events_sub ON subscription_events(subscription_id)");

        // subscription_id is nullable, so a check-in row can exist without a subscription; result
        // and admitted are both required.
        create(conn, "check_ins",
                "CREATE TABLE check_ins ("
                        + "id " + idClause + ", "
                        + "client_id BIGINT NOT NULL, "
                        + "subscription_id BIGINT, "
                        + "checked_in_at TIMESTAMP NOT NULL, "
                        + "checked_out_at TIMESTAMP, "
                        + "result VARCHAR(20) NOT NULL, "
                        + "admitted BOOLEAN NOT NULL, "
                        + "username VARCHAR(100)"
                        + ")",
                "CREATE INDEX idx_check_ins_at ON check_ins(checked_in_at)",
                "CREATE INDEX idx_check_ins_client ON check_ins(client_id)");
    }

    /** Create {@code table} + its indexes only when the table is absent. */
    private void create(Connection conn, String table, String ddl, String... indexes) throws Exception {
        // The index statements are skipped along with the table, so an existing table that lacks
        // one of these indexes is left as it is.
        if (tableExists(conn, table)) {
            log.info("v52: {} already present — skipping", table);
            return;
        }
        // The table DDL must run before its indexes, since each index names the table. If an index
        // statement fails, the exception escapes migrate.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(ddl);
            for (String index : indexes) {
                stmt.execute(index);
            }
        }
        log.info("v52: created {}", table);
    }

    /** True when the connection is SQLite. */
    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    /**
     * Same zero-row probe as the other migrations: any SQL error counts as absent.
     */
    private boolean tableExists(Connection conn, String table) {
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // keep the original outcome: table treated as absent
                }
            }
            return false;
        }
    }
}
