/*
 * Adds a nullable VARCHAR(500) notes column to sales as a Flyway Java migration. columnExists
 * reads the column list through DatabaseMetaData instead of running a probing query. The ALTER
 * runs only when no column of that name is found.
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
 * v41 — add a nullable "notes" column to the sales table.
 *
 * Idempotent: skips the ALTER if the column already exists.
 */
@Slf4j
@Component
public class V41__add_sale_notes extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        addColumnIfMissing(conn, "sales", "notes", "VARCHAR(500)");
    }

    private void addColumnIfMissing(Connection conn, String table, String column, String definition)
            throws Exception {
        if (columnExists(conn, table, column)) {
            log.info("V41: {}.{} already present — skipping", table, column);
            return;
        }
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
        log.info("V41: added {}.{}", table, column);
    }

    private boolean columnExists(Connection conn, String table, String column) throws Exception {
        // Try the name as given, upper- and lower-cased, since metadata lookups may be case-sensitive
        for (String t : new String[]{table, table.toUpperCase(), table.toLowerCase()}) {
            // A null catalog and schema leave those filters off, and a null column pattern lists
            // every column; the table name is a JDBC pattern, in which _ and % act as wildcards.
            try (ResultSet rs = conn.getMetaData().getColumns(null, null, t, null)) {
                while (rs.next()) {
                    // For example, with table sales the names tried are sales, SALES and sales
                    // again; the first listing that holds a column named notes, in any case,
                    // returns true.
                    if (column.equalsIgnoreCase(rs.getString("COLUMN_NAME"))) {
                        return true;
                    }
                }
            }
        }
        // A missing table also lands here, so the ALTER still runs and any failure it raises
        // propagates out of migrate.
        return false;
    }
}
