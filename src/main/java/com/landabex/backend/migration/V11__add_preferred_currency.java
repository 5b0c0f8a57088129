/*
 * Adds a nullable preferred_currency VARCHAR(10) column to clients and then to suppliers, skipping
 * any table that already has it, so a rerun leaves the schema as it is. For each table the row
 * count is read before and after the column step, and a difference aborts the migration with an
 * exception.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class V11__add_preferred_currency extends BaseJavaMigration {

    /**
     * Processed in array order. A failure on clients stops the loop before suppliers is touched.
     */
    private static final String[] TABLES = { "clients", "suppliers" };

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        for (String table : TABLES) {
            addColumn(conn, table);
        }
    }

    private void addColumn(Connection conn, String table) throws Exception {
        // Counted before the existence check, so the comparison covers both the add path and the
        // skip path.
        long rowCountBefore = countRows(conn, table);

        if (!columnExists(conn, table, "preferred_currency")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE " + table + " ADD COLUMN preferred_currency VARCHAR(10)");
            }
            log.info("v11: added {}.preferred_currency", table);
        } else {
            log.info("v11: {}.preferred_currency already present — skipping column add", table);
        }

        long rowCountAfter = countRows(conn, table);
        if (rowCountAfter != rowCountBefore) {
            throw new IllegalStateException("v11: " + table + " row count changed during migration ("
                    + rowCountBefore + " before, " + rowCountAfter + " after) — this migration only adds a"
                    + " column, it must never add or remove rows");
        }
    }

    private long countRows(Connection conn, String table) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) returns one row, so the 0L fallback is used only if the driver yields no
            // row at all.
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /**
     * A column that cannot be selected, or any other failure of the query, reads as missing and
     * leads to an ALTER attempt.
     */
    private boolean columnExists(Connection conn, String table, String column) {
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
