/*
 * Removes the CHECK constraint that limits payments.payment_category to a value list, and picks
 * its path from the database product name the driver reports. The SQLite path reads the table's
 * stored CREATE statement and rewrites it by regex into a copy named payments_v39 without the
 * CHECK. It then copies every row, verifies the counts match, swaps the copy in and replays the
 * saved index statements. The other path lists the matching constraint names from
 * information_schema and drops each one. Both paths only log and return when the table is absent
 * or there is nothing to remove.
 */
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
 * v39 — drop the {@code CHECK (payment_category IN (…))} constraint on the
 * {@code payments} table.
 *
 * Two strategies match the two supported dialects:
 *
 * <ul>
 *   <li><b>SQLite</b> — SQLite cannot {@code ALTER TABLE … DROP CONSTRAINT}, so
 *       the table is recreated with the desired definition and the rows copied.
 *       We read the live DDL from {@code sqlite_master}, strip the CHECK clause,
 *       and rebuild with {@code foreign_keys=OFF} so inbound references don't
 *       abort the DROP. Secondary indexes are re-created after the rename.</li>
 *   <li><b>PostgreSQL / other ANSI</b> — locate the constraint name via
 *       {@code information_schema.check_constraints} and {@code DROP CONSTRAINT}.</li>
 * </ul>
 *
 * Idempotent: no-op if the table is absent or if no CHECK clause is present.
 */
@Slf4j
@Component
public class V39__remove_payment_category_check_constraint extends BaseJavaMigration {

    /**
     * These fixed names are spliced into every SQL string and regex below, so they must stay plain
     * identifiers with no regex metacharacters.
     */
    private static final String TABLE  = "payments";
    private static final String COLUMN = "payment_category";

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (isSqlite(conn)) {
            rebuildSqliteTable(conn);
        } else {
            dropAnsiCheckConstraints(conn);
        }
    }

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        // The match is a case-insensitive substring test, so any product name containing sqlite
        // takes the rebuild path.
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    // ── SQLite strategy: rebuild the table ───────────────────────────────────

    private void rebuildSqliteTable(Connection conn) throws Exception {
        String ddl = readSqliteTableDdl(conn);
        if (ddl == null) {
            log.info("V39: {} does not exist — skipping (fresh install, Hibernate will create it correctly)", TABLE);
            return;
        }
        if (!ddl.toLowerCase(Locale.ROOT).contains("check")) {
            log.info("V39: {} has no CHECK constraint on {} — nothing to do", TABLE, COLUMN);
            return;
        }

        String tempTable = TABLE + "_v39";
        // For example, CREATE TABLE "payments" (id INTEGER, payment_category VARCHAR(20) CHECK
        // (payment_category IN ('A','B'))) becomes CREATE TABLE payments_v39 (id INTEGER,
        // payment_category VARCHAR(20)). The second regex also removes a leading comma and
        // whitespace. Because [^)]* stops at the first closing parenthesis, the value list cannot
        // itself contain one.
        String newDdl = ddl
                .replaceFirst("(?i)CREATE TABLE\\s+\"?" + TABLE + "\"?", "CREATE TABLE " + tempTable)
                // remove:  CHECK(payment_category IN ('...','...'))   (with optional outer parens)
                .replaceAll("(?i),?\\s*check\\s*(?:\\(\\s*\\(\\s*" + COLUMN + "\\s+in\\s*\\([^)]*\\)\\s*\\)\\s*\\)|\\(\\s*" + COLUMN + "\\s+in\\s*\\([^)]*\\)\\s*\\))", "");

        // Index statements are read before the DROP, because dropping the table also drops its
        // indexes. The sql IS NOT NULL filter leaves out the automatic indexes SQLite builds for
        // UNIQUE and PRIMARY KEY, which the rebuilt table recreates from its own DDL.
        List<String> indexDdls = readSqliteIndexDdls(conn);
        log.info("V39: rebuilding {} to remove {} CHECK constraint ({} secondary index(es))",
                TABLE, COLUMN, indexDdls.size());

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = OFF");
            stmt.execute(newDdl);
            // SELECT * works here because the copy keeps the same columns in the same order; only
            // the CHECK clause differs.
            int copied  = stmt.executeUpdate("INSERT INTO " + tempTable + " SELECT * FROM " + TABLE);
            int original = countRows(conn, TABLE);
            // A mismatch throws before the DROP, so the original table and its rows are still in
            // place.
            if (copied != original) {
                throw new IllegalStateException("V39: row count mismatch rebuilding " + TABLE
                        + " — copied " + copied + " of " + original + ", aborting");
            }
            stmt.execute("DROP TABLE " + TABLE);
            stmt.execute("ALTER TABLE " + tempTable + " RENAME TO " + TABLE);
            // Each saved CREATE INDEX names payments, which after the rename is the rebuilt table.
            for (String indexDdl : indexDdls) {
                stmt.execute(indexDdl);
            }
            stmt.execute("PRAGMA foreign_keys = ON");
        }
        log.info("V39: {} rebuilt successfully — {} CHECK constraint removed ({} rows)",
                TABLE, COLUMN, countRows(conn, TABLE));
    }

    private String readSqliteTableDdl(Connection conn) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name='" + TABLE + "'")) {
            // Null means no table named payments exists, which rebuildSqliteTable treats as
            // nothing to do.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private List<String> readSqliteIndexDdls(Connection conn) throws Exception {
        List<String> ddls = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='index' AND tbl_name='" + TABLE + "' AND sql IS NOT NULL")) {
            while (rs.next()) ddls.add(rs.getString(1));
        }
        return ddls;
    }

    private int countRows(Connection conn, String table) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    // ── PostgreSQL / ANSI strategy: DROP CONSTRAINT ──────────────────────────

    private void dropAnsiCheckConstraints(Connection conn) throws Exception {
        if (!tableExistsAnsi(conn)) {
            log.info("V39: {} does not exist — skipping (fresh install, Hibernate/Flyway will create it correctly)", TABLE);
            return;
        }

        // The join ties each check constraint to the columns it uses within the same schema and
        // keeps those that touch payments.payment_category; more than one name can come back.
        List<String> constraintNames = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                "SELECT cc.constraint_name FROM information_schema.check_constraints cc "
                        + "JOIN information_schema.constraint_column_usage ccu "
                        + "  ON cc.constraint_name = ccu.constraint_name "
                        + " AND cc.constraint_schema = ccu.constraint_schema "
                        + "WHERE ccu.table_name = '" + TABLE + "' AND ccu.column_name = '" + COLUMN + "'")) {
            while (rs.next()) {
                constraintNames.add(rs.getString(1));
            }
        }

        if (constraintNames.isEmpty()) {
            log.info("V39: {} has no CHECK constraint on {} — nothing to do", TABLE, COLUMN);
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            for (String name : constraintNames) {
                log.info("V39: dropping constraint {} on {}", name, TABLE);
                // The name is double-quoted so it is used exactly as stored in the catalog,
                // including letter case.
                stmt.execute("ALTER TABLE " + TABLE + " DROP CONSTRAINT \"" + name + "\"");
            }
        }
    }

    private boolean tableExistsAnsi(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = '" + TABLE + "'")) {
            // A row in information_schema.tables with this name in any schema counts as the table
            // existing.
            return rs.next() && rs.getInt(1) > 0;
        }
    }
}
