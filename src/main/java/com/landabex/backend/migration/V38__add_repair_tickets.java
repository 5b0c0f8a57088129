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
 * v38 — creates the {@code repair_tickets} table with its status and
 * received_at indexes.
 *
 * Idempotent: skipped when the table already exists.
 */
@Slf4j
@Component
public class V38__add_repair_tickets extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        boolean sqlite = isSqlite(conn);
        String idClause = sqlite ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";

        if (!tableExists(conn, "repair_tickets")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE repair_tickets ("
                        + "id " + idClause + ", "
                        + "ticket_number INTEGER NOT NULL, "
                        + "customer_name VARCHAR(255) NOT NULL, "
                        + "customer_phone VARCHAR(64), "
                        + "device_brand VARCHAR(128), "
                        + "device_model VARCHAR(128), "
                        + "device_serial VARCHAR(128), "
                        + "reported_fault TEXT, "
                        + "accessories VARCHAR(255), "
                        + "condition_notes TEXT, "
                        + "estimated_cost NUMERIC(18,4), "
                        + "deposit_amount NUMERIC(18,4), "
                        + "currency_mode VARCHAR(10), "
                        + "currency_rate NUMERIC(18,6), "
                        + "technician VARCHAR(128), "
                        + "diagnosis_notes TEXT, "
                        + "work_done TEXT, "
                        + "status VARCHAR(20) NOT NULL DEFAULT 'RECEIVED', "
                        + "received_at TIMESTAMP NOT NULL, "
                        + "promised_at DATE, "
                        + "completed_at TIMESTAMP, "
                        + "delivered_at TIMESTAMP, "
                        + "deleted BOOLEAN NOT NULL DEFAULT FALSE, "
                        + "created_at TIMESTAMP, "
                        + "updated_at TIMESTAMP"
                        + ")");
                stmt.execute("CREATE INDEX idx_repair_tickets_status ON repair_tickets(status)");
                stmt.execute("CREATE INDEX idx_repair_tickets_received_at ON repair_tickets(received_at)");
            }
            log.info("v38: created repair_tickets");
        } else {
            log.info("v38: repair_tickets already present — skipping");
        }
    }

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    private boolean tableExists(Connection conn, String table) {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
