/*
 * Runs as a Flyway Java migration that first picks one surrogate-key clause from the database
 * product name and then handles two tables in turn. For each table it runs a zero-row probe query
 * and issues CREATE TABLE only when the probe fails. table_orders is handled before
 * table_order_items because the item table's REFERENCES clause names table_orders.
 */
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
 * v10: Table orders.
 *
 * Creates {@code table_orders} and {@code table_order_items}. Pure schema
 * addition, no change to existing tables.
 *
 * Idempotency: each CREATE TABLE is guarded by a tableExists() check so the
 * migration can be replayed safely against existing databases.
 *
 * Surrogate key type per database:
 *   - SQLite  → INTEGER PRIMARY KEY AUTOINCREMENT
 *   - Others  → BIGSERIAL PRIMARY KEY
 */
@Slf4j
@Component
public class V10__add_table_orders extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // Computed once and shared by both CREATE statements, so the two id columns always get the
        // same key form. On SQLite the column becomes an alias of the rowid; elsewhere it is a
        // sequence-backed bigint.
        String idClause = isSqlite(conn)
                ? "INTEGER PRIMARY KEY AUTOINCREMENT"
                : "BIGSERIAL PRIMARY KEY";

        // ── table_orders ──────────────────────────────────────────────────────
        if (!tableExists(conn, "table_orders")) {
            try (Statement stmt = conn.createStatement()) {
                // The opened_at and closed_at columns are plain TEXT, so whatever writes them
                // decides the format. converted_sale_id is nullable and has no REFERENCES clause.
                stmt.execute("CREATE TABLE table_orders ("
                        + "id " + idClause + ", "
                        + "table_number TEXT NOT NULL, "
                        + "status TEXT NOT NULL, "
                        + "opened_at TEXT, "
                        + "closed_at TEXT, "
                        + "notes TEXT, "
                        + "terminal_name TEXT, "
                        + "converted_sale_id INTEGER"
                        + ")");
            }
            log.info("v10: created table_orders");
        } else {
            log.info("v10: table_orders already present — skipping");
        }

        // ── table_order_items ─────────────────────────────────────────────────
        if (!tableExists(conn, "table_order_items")) {
            try (Statement stmt = conn.createStatement()) {
                // Quantity keeps three decimal places and price keeps six, so a value such as
                // 1.250 units at 3.499000 each is stored exactly in decimal. packaging_id is the
                // only nullable reference in this table.
                stmt.execute("CREATE TABLE table_order_items ("
                        + "id " + idClause + ", "
                        + "table_order_id INTEGER NOT NULL REFERENCES table_orders(id), "
                        + "product_id INTEGER NOT NULL REFERENCES products(id), "
                        + "packaging_id INTEGER REFERENCES product_packagings(id), "
                        + "quantity NUMERIC(14,3) NOT NULL, "
                        + "price_per_item NUMERIC(14,6) NOT NULL, "
                        + "custom_name TEXT, "
                        + "notes TEXT, "
                        + "added_at TEXT"
                        + ")");
            }
            log.info("v10: created table_order_items");
        } else {
            log.info("v10: table_order_items already present — skipping");
        }
    }

    /**
     * Compares against the lower-cased, driver-reported product name, so a name such as "SQLite"
     * matches and any other product gets BIGSERIAL. Locale.ROOT keeps the lower-casing independent
     * of the JVM's default locale.
     */
    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    /**
     * The probe selects nothing (WHERE 1=0), so it only tests whether the statement can run. Any
     * exception, whatever its cause, is read as the table being absent. The name is spliced into
     * the SQL, so callers pass fixed identifiers.
     */
    private boolean tableExists(Connection conn, String table) {
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
