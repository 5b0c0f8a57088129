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
 * Removes the CHECK constraint on {@code type} from
 * {@code client_balance_adjustments} and {@code supplier_balance_adjustments}.
 *
 * <p>SQLite does not support {@code ALTER TABLE ... DROP CONSTRAINT}, so on
 * SQLite each table is rebuilt: the live {@code CREATE TABLE} DDL is read from
 * {@code sqlite_master}, the {@code check (type in (...))} clause is stripped
 * out of it, the table is recreated from that DDL, rows are copied over and
 * every secondary index is re-created.
 *
 * <p>On other databases the constraint names are looked up in
 * {@code information_schema} and dropped directly.
 *
 * <p><b>Safety:</b> if a target table does not exist, the migration skips it.
 * The SQLite rebuild verifies the copied row count matches the original before
 * dropping the old table.
 */
@Slf4j
@Component
public class V7__remove_balance_adjustment_type_check_constraint extends BaseJavaMigration {

    private static final String[] TABLES = {
            "client_balance_adjustments",
            "supplier_balance_adjustments"
    };

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        boolean sqlite = isSqlite(conn);

        for (String table : TABLES) {
            if (sqlite) {
                rebuildSqliteTable(conn, table);
            } else {
                dropAnsiCheckConstraints(conn, table);
            }
        }
    }

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    /**
     * Strips the `check (type in (...))` clause out of the live CREATE TABLE
     * DDL, then rebuilds the SQLite table from that (minus-the-constraint) DDL
     * and re-creates every index it had. Reading the DDL rather than
     * hand-writing it keeps column definitions and other constraints unchanged.
     */
    private void rebuildSqliteTable(Connection conn, String table) throws Exception {
        String ddl = readSqliteTableDdl(conn, table);
        if (ddl == null) {
            log.info("V7: {} does not exist — skipping (fresh install, Hibernate will create it correctly)", table);
            return;
        }
        if (!ddl.toLowerCase(Locale.ROOT).contains("check")) {
            log.info("V7: {} has no CHECK constraint on type — nothing to do", table);
            return;
        }

        String tempTable = table + "_v7";
        // Point the DDL at a temp table name and strip the check clause, so
        // every other column/constraint is preserved verbatim.
        String newDdl = ddl
                .replaceFirst("(?i)CREATE TABLE\\s+\"?" + table + "\"?", "CREATE TABLE " + tempTable)
                // `check (type in (...))`, optionally preceded by a comma and
                // wrapped in extra parentheses -> removed entirely.
                .replaceAll("(?i),?\\s*check\\s*(?:\\(\\s*\\(\\s*type\\s+in\\s*\\([^)]*\\)\\s*\\)\\s*\\)|\\(\\s*type\\s+in\\s*\\([^)]*\\)\\s*\\))", "");

        List<String> indexDdls = readSqliteIndexDdls(conn, table);
        log.info("V7: rebuilding {} to remove type CHECK constraint ({} secondary index(es))", table, indexDdls.size());

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = OFF");
            stmt.execute(newDdl);
            int copied = stmt.executeUpdate("INSERT INTO " + tempTable + " SELECT * FROM " + table);
            int original = countRows(conn, table);
            if (copied != original) {
                throw new IllegalStateException("V7: row count mismatch rebuilding " + table
                        + " — copied " + copied + " of " + original + ", aborting");
            }
            stmt.execute("DROP TABLE " + table);
            stmt.execute("ALTER TABLE " + tempTable + " RENAME TO " + table);
            for (String indexDdl : indexDdls) {
                stmt.execute(indexDdl);
            }
            stmt.execute("PRAGMA foreign_keys = ON");
        }
        log.info("V7: {} rebuilt successfully — type CHECK constraint removed ({} rows)", table, countRows(conn, table));
    }

    private String readSqliteTableDdl(Connection conn, String table) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name='" + table + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private List<String> readSqliteIndexDdls(Connection conn, String table) throws Exception {
        List<String> ddls = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='index' AND tbl_name='" + table + "' AND sql IS NOT NULL")) {
            while (rs.next()) {
                ddls.add(rs.getString(1));
            }
        }
        return ddls;
    }

    private int countRows(Connection conn, String table) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    /**
     * Non-SQLite path — looks up the CHECK constraint names on {@code type}
     * from information_schema, then drops them directly. If no such constraint
     * exists, this is a no-op.
     */
    private void dropAnsiCheckConstraints(Connection conn, String table) throws Exception {
        if (!tableExistsAnsi(conn, table)) {
            log.info("V7: {} does not exist — skipping (fresh install, Hibernate/Flyway will create it correctly)", table);
            return;
        }

        List<String> constraintNames = new ArrayList<>();
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT cc.constraint_name " +
                        "FROM information_schema.check_constraints cc " +
                        "JOIN information_schema.constraint_column_usage ccu " +
                        "  ON cc.constraint_name = ccu.constraint_name " +
                        " AND cc.constraint_schema = ccu.constraint_schema " +
                        "WHERE ccu.table_name = '" + table + "' " +
                        "AND ccu.column_name = 'type'")) {
            while (rs.next()) {
                constraintNames.add(rs.getString(1));
            }
        }

        if (constraintNames.isEmpty()) {
            log.info("V7: {} has no CHECK constraint on type — nothing to do", table);
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            for (String name : constraintNames) {
                log.info("V7: dropping constraint {} on {}", name, table);
                stmt.execute("ALTER TABLE " + table + " DROP CONSTRAINT \"" + name + "\"");
            }
        }
    }

    private boolean tableExistsAnsi(Connection conn, String table) throws Exception {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = '" + table + "'")) {
            return rs.next() && rs.getInt(1) > 0;
        }
    }
}
