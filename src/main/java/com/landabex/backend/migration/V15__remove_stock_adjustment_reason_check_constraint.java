package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v15 — Remove any CHECK constraint on {@code stock_adjustments.reason}.
 *
 * <p>This migration is dialect-aware and idempotent:
 * <ul>
 *   <li><b>SQLite:</b> SQLite has no DROP CONSTRAINT; it must rebuild the table
 *       (create new table without the constraint → copy data → swap), then
 *       recreate the secondary indexes.</li>
 *   <li><b>Other databases:</b> executes
 *       {@code ALTER TABLE stock_adjustments DROP CONSTRAINT <name>} for every CHECK
 *       constraint found on the {@code reason} column via information_schema.</li>
 *   <li>If no CHECK constraint exists (or if the table itself is absent), the
 *       migration is a silent no-op and does <em>not</em> fail.</li>
 * </ul>
 *
 * <p>The reason values already stored are preserved in all paths.
 */
@Slf4j
@Component
public class V15__remove_stock_adjustment_reason_check_constraint extends BaseJavaMigration {

    private static final String TABLE = "stock_adjustments";
    private static final String COLUMN = "reason";

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        boolean sqlite = isSqlite(conn);
        if (sqlite) {
            rebuildSqliteTable(conn);
        } else {
            dropAnsiCheckConstraints(conn);
        }
    }

    // ─── Dialect detection ───────────────────────────────────────────────────

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    // ─── SQLite path: read DDL → copy → rebuild without constraint ───────────

    private void rebuildSqliteTable(Connection conn) throws Exception {
        // 1. Read the original DDL (SQLite stores it in sqlite_master)
        String ddl = readSqliteTableDdl(conn);
        if (ddl == null) {
            log.info("V15: {} does not exist — skipping (fresh install, Hibernate will create it correctly)", TABLE);
            return;
        }

        // 2. If the DDL contains no CHECK at all, nothing to do
        if (!ddl.toLowerCase(Locale.ROOT).contains("check")) {
            log.info("V15: {} has no CHECK constraint on {} — nothing to do", TABLE, COLUMN);
            return;
        }

        // 3. Build a new DDL for the temp table with the reason CHECK clause removed.
        String tempTable = "stock_adjustments_v15";
        String newDdl = ddl
                .replaceFirst("(?i)CREATE TABLE\\s+\"?stock_adjustments\"?",
                              "CREATE TABLE " + tempTable)
                .replaceAll("(?i),?\\s*check\\s*(?:\\(\\s*\\(\\s*reason\\s+in\\s*\\([^)]*\\)\\s*\\)\\s*\\)|\\(\\s*reason\\s+in\\s*\\([^)]*\\)\\s*\\))", "");

        // 4. Read secondary indexes (UNIQUE / lookup indexes) BEFORE dropping the old table.
        //    DROP TABLE silently removes all associated indexes in SQLite — including UNIQUE ones.
        //    We must capture their DDL now and recreate them after the table swap so that no
        //    uniqueness/lookup invariant is lost during this migration.
        List<String> indexDdls = readSqliteIndexDdls(conn);

        log.info("V15: rebuilding {} to remove {} CHECK constraint ({} secondary index(es))",
                TABLE, COLUMN, indexDdls.size());

        // 5. Copy, swap, recreate indexes, and restore FK enforcement.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = OFF");
            stmt.execute(newDdl);
            int copied = stmt.executeUpdate("INSERT INTO " + tempTable +
                    " SELECT * FROM " + TABLE);
            int original = countRows(conn, TABLE);
            if (copied != original) {
                throw new IllegalStateException(
                        "V15: row count mismatch rebuilding " + TABLE +
                        " — copied " + copied + " of " + original + ", aborting");
            }
            stmt.execute("DROP TABLE " + TABLE);
            stmt.execute("ALTER TABLE " + tempTable + " RENAME TO " + TABLE);
            // Recreate indexes on the new table so no UNIQUE / lookup invariant is lost.
            for (String indexDdl : indexDdls) {
                stmt.execute(indexDdl);
            }
            stmt.execute("PRAGMA foreign_keys = ON");
        }

        log.info("V15: {} rebuilt successfully — {} CHECK constraint removed ({} rows)",
                TABLE, COLUMN, countRows(conn, TABLE));
    }

    /** Returns the raw DDL from sqlite_master for {@code stock_adjustments}, or null if table missing. */
    private String readSqliteTableDdl(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name='" + TABLE + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Returns the non-null DDL for every secondary index on {@code stock_adjustments}
     * (auto-created UNIQUE indexes have a null sql field and are excluded).
     */
    private List<String> readSqliteIndexDdls(Connection conn) throws Exception {
        List<String> ddls = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='index' AND tbl_name='" + TABLE +
                "' AND sql IS NOT NULL")) {
            while (rs.next()) ddls.add(rs.getString(1));
        }
        return ddls;
    }

    private int countRows(Connection conn, String table) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    // ─── Non-SQLite path: drop CHECK constraints found via information_schema ─

    private void dropAnsiCheckConstraints(Connection conn) throws Exception {
        if (!tableExistsAnsi(conn)) {
            log.info("V15: {} does not exist — skipping (fresh install, Hibernate/Flyway will create it correctly)", TABLE);
            return;
        }

        // Find all CHECK constraints on the reason column via information_schema.
        List<String> constraintNames = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT cc.constraint_name " +
                "FROM information_schema.check_constraints cc " +
                "JOIN information_schema.constraint_column_usage ccu " +
                "  ON cc.constraint_name = ccu.constraint_name " +
                " AND cc.constraint_schema = ccu.constraint_schema " +
                "WHERE ccu.table_name = 'stock_adjustments' " +
                "AND ccu.column_name = 'reason'")) {
            while (rs.next()) {
                constraintNames.add(rs.getString(1));
            }
        }

        if (constraintNames.isEmpty()) {
            log.info("V15: {} has no CHECK constraint on {} — nothing to do", TABLE, COLUMN);
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            for (String name : constraintNames) {
                log.info("V15: dropping constraint {} on {}", name, TABLE);
                stmt.execute("ALTER TABLE " + TABLE + " DROP CONSTRAINT \"" + name + "\"");
            }
        }
    }

    private boolean tableExistsAnsi(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = '" + TABLE + "'")) {
            return rs.next() && rs.getInt(1) > 0;
        }
    }
}
