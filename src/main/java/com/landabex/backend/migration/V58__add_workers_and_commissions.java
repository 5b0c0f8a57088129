/*
 * Adds a workers table and three nullable worker columns, guarding each step with a probe query so
 * a rerun skips whatever already exists. The table comes first, then sale_items.worker_id,
 * sale_items.commission_rate and expenses.worker_id. Each step is checked on its own, so a partly
 * applied schema is completed rather than rejected.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Workers and commissions.
 *
 * <ul>
 *   <li>{@code workers} — name, per-service and per-goods commission rate,
 *       an optional link to a login account, and an active flag.</li>
 *   <li>{@code sale_items.worker_id} + {@code commission_rate} — the
 *       worker picked on a sale line and the rate stored with it.</li>
 *   <li>{@code expenses.worker_id} — links an expense to a worker.
 *       Null for ordinary expenses.</li>
 * </ul>
 *
 * PK type: SQLite ⇒ INTEGER AUTOINCREMENT, otherwise BIGSERIAL.
 * Existence guards make it idempotent.
 */
@Slf4j
@Component
public class V58__add_workers_and_commissions extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // A WHERE 1=0 select returns no rows but still fails when the table is missing, which is
        // all the probe needs.
        if (!exists(conn, "SELECT 1 FROM workers WHERE 1=0")) {
            boolean sqlite = conn.getMetaData()
                    .getDatabaseProductName()
                    .toLowerCase(Locale.ROOT)
                    .contains("sqlite");
            // SQLite allows AUTOINCREMENT only on an INTEGER PRIMARY KEY column; other databases
            // get BIGSERIAL, which draws ids from a sequence.
            String idClause = sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT"
                               : "BIGSERIAL PRIMARY KEY";
            try (Statement stmt = conn.createStatement()) {
                // DECIMAL(7,3) holds up to 9999.999, so a rate of 12.5 is stored as 12.500; both
                // rates default to 0.
                stmt.execute(
                    "CREATE TABLE workers (" +
                    "id " + idClause + ", " +
                    "name VARCHAR(100) NOT NULL, " +
                    "service_rate DECIMAL(7,3) DEFAULT 0, " +
                    "goods_rate DECIMAL(7,3) DEFAULT 0, " +
                    "user_id BIGINT, " +
                    "active BOOLEAN NOT NULL DEFAULT TRUE, " +
                    "created_at TIMESTAMP" +
                    ")");
            }
            log.info("V58: created workers");
        } else {
            log.info("V58: workers already present — skipping");
        }

        addColumnIfMissing(conn, "sale_items", "worker_id", "BIGINT");
        addColumnIfMissing(conn, "sale_items", "commission_rate", "DECIMAL(7,3)");
        addColumnIfMissing(conn, "expenses", "worker_id", "BIGINT");
    }

    private void addColumnIfMissing(Connection conn, String table,
                                    String column, String definition)
            throws Exception {
        // Selecting the column itself makes the probe fail when either the table or just the
        // column is missing, and in both cases the ALTER is attempted.
        if (exists(conn, "SELECT " + column + " FROM " + table + " WHERE 1=0")) {
            log.info("V58: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN "
                    + column + " " + definition);
        }
        log.info("V58: added {}.{}", table, column);
    }

    /**
     * Every exception is reported as false, not only a missing-object error, so any failed probe
     * leads to a create or alter attempt.
     */
    private boolean exists(Connection conn, String probe) {
        Savepoint sp = null;
        try (Statement stmt = conn.createStatement()) {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            stmt.execute(probe);
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // the probe result stays false
                }
            }
            return false;
        }
    }
}
