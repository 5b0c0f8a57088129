/*
 * Flyway Java migration that adds phone2 and tax_number to installation_setup_settings, skipping
 * any column already present. migrate calls addColumnIfMissing for each column in order. That
 * method checks columnExists, which reads JDBC column metadata instead of running a probe query,
 * and it runs ALTER TABLE ADD COLUMN only when no lookup finds the column.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Adds two nullable contact columns to {@code installation_setup_settings}:
 *
 * <ul>
 *   <li>{@code phone2}  — VARCHAR(40)  : secondary phone number.</li>
 *   <li>{@code tax_number} — VARCHAR(60).</li>
 * </ul>
 *
 * Every {@code ADD COLUMN} is guarded, so re-running on a database that
 * already has the columns is safe.
 */
@Slf4j
@Component
public class V48__add_installation_setup_invoice_contact extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        addColumnIfMissing(conn, "installation_setup_settings", "phone2",      "VARCHAR(40)");
        addColumnIfMissing(conn, "installation_setup_settings", "tax_number",  "VARCHAR(60)");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition) throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V48: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V48: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) {
        try {
            DatabaseMetaData meta = conn.getMetaData();
            // The null catalog and schema arguments mean the lookup does not filter by catalog or
            // schema.
            try (ResultSet rs = meta.getColumns(null, null, table, column)) {
                if (rs.next()) {
                    return true;
                }
            }
            // This second lookup uses upper-cased names because metadata may store unquoted
            // identifiers in upper case, where the lower-case first lookup finds nothing. For
            // example, phone2 is looked up again as PHONE2.
            try (ResultSet rs = meta.getColumns(null, null, table.toUpperCase(), column.toUpperCase())) {
                return rs.next();
            }
        } catch (Exception e) {
            // A metadata error is reported as absent, so the ALTER is attempted and any failure
            // there propagates out of migrate.
            return false;
        }
    }
}
