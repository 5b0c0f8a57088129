/*
 * Removes the CHECK constraint on expenses.expense_type by one of two paths, chosen from the JDBC
 * product name. On SQLite, it reads the table's CREATE statement from sqlite_master and strips the
 * CHECK with a regex. It then builds expenses_v57 from the edited DDL, copies the rows, swaps the
 * tables and replays the index DDL saved beforehand. On other databases, it looks up matching
 * constraint names in information_schema and drops each one by name. Both paths log and return
 * early when the table is absent or no constraint is found.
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
 * Rebuild the {@code expenses} table to remove the CHECK constraint
 * on {@code expense_type} that limits values to a fixed list.
 *
 * SQLite doesn't support {@code ALTER TABLE … DROP CONSTRAINT}, so we
 * use the standard rebuild pattern: create a new table without the
 * CHECK clause, copy all rows, drop the old table, rename the new one,
 * then recreate the indexes.
 *
 * If the {@code expenses} table is missing or has no CHECK constraint,
 * the migration is a no-op.
 */
@Slf4j
@Component
public class V57__remove_expense_type_check_constraint extends BaseJavaMigration {

    /**
     * Both constants are pasted straight into SQL text, and TABLE also into a regex, so they must
     * stay plain identifiers with no quotes or regex metacharacters.
     */
    private static final String TABLE = "expenses";
    private static final String COLUMN = "expense_type";

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (isSqlite(conn)) {
            rebuildSqliteTable(conn);
        } else {
            dropAnsiCheckConstraints(conn);
        }
    }

    // ------------------------------------------------------------------
    // SQLite path
    // ------------------------------------------------------------------

    /**
     * {@code true} for any SQLite database. Checks
     * {@code databaseProductName} (e.g. "SQLite").
     */
    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        // Locale.ROOT keeps the lower-casing independent of the JVM default locale, so
        // locale-specific case rules cannot break the "sqlite" match.
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    /**
     * Recreate the {@code expenses} table without the CHECK constraint.
     *
     * Steps:
     * <ol>
     *   <li>Read the original DDL from {@code sqlite_master}.</li>
     *   <li>Strip the CHECK clause, rename the table to {@code expenses_v57},
     *       and create it.</li>
     *   <li>Copy all rows from {@code expenses} into {@code expenses_v57}.</li>
     *   <li>Drop the old {@code expenses} table.</li>
     *   <li>Rename {@code expenses_v57} to {@code expenses}.</li>
     *   <li>Recreate all secondary indexes from {@code sqlite_master}.</li>
     * </ol>
     *
     * All SQL is run with {@code PRAGMA foreign_keys = OFF} so the
     * rebuild is not blocked by inbound foreign keys.
     */
    private void rebuildSqliteTable(Connection conn) throws Exception {
        String ddl = readSqliteTableDdl(conn);

        // Table doesn't exist — fresh install; Hibernate will create it correctly.
        if (ddl == null) {
            log.info("V57: {} does not exist — skipping (fresh install, Hibernate will create it correctly)", TABLE);
            return;
        }

        // This is a plain substring search over the whole DDL, so "check" anywhere, even inside a
        // column name, leads on to a rebuild. If the regex then removes nothing, the table is
        // rebuilt with the same definition.
        if (!ddl.toLowerCase(Locale.ROOT).contains("check")) {
            log.info("V57: {} has no CHECK constraint on {} — nothing to do", TABLE, COLUMN);
            return;
        }

        String tempTable = "expenses_v57";
        // Strip any CHECK(…) fragment on expense_type, either as
        // "CHECK (expense_type in (…))" or wrapped in an extra pair of
        // parens as "CHECK ((expense_type in (…)))".
        String inList = "expense_type\\s+in\\s*\\([^)]*\\)\\s*";
        // The first replacement renames the table in the DDL, quoted or not. The second deletes
        // the CHECK together with any leading comma. For example, CREATE TABLE "expenses" (id
        // INTEGER, expense_type VARCHAR(20), CHECK (expense_type in ('A','B'))) becomes CREATE
        // TABLE expenses_v57 (id INTEGER, expense_type VARCHAR(20)). The in-list pattern stops at
        // the first closing parenthesis, so only lists whose values contain no ')' match.
        String newDdl = ddl
            .replaceFirst("(?i)CREATE TABLE\\s+\"?" + TABLE + "\"?",
                          "CREATE TABLE " + tempTable)
            .replaceAll("(?i),?\\s*check\\s*(?:\\(\\s*\\(\\s*" + inList + "\\)\\s*\\)|\\(\\s*" + inList + "\\))", "");

        // Index DDL is captured before the drop, because dropping the table removes its indexes
        // from sqlite_master. Rows with null sql are SQLite's automatic indexes, which the UNIQUE
        // or PRIMARY KEY clauses kept in the new DDL recreate.
        List<String> indexDdls = readSqliteIndexDdls(conn);

        log.info("V57: rebuilding {} to remove {} CHECK constraint ({} secondary index(es))",
                 TABLE, COLUMN, indexDdls.size());

        // Foreign-key enforcement is switched off before the drop and rename, and back on as the
        // last statement. INSERT … SELECT * copies by column position, which lines up because the
        // new table comes from the same DDL minus the CHECK.
        try (Statement stmt = conn.createStatement()) {
            // Turn off FK enforcement so we can rename freely
            stmt.execute("PRAGMA foreign_keys = OFF");

            // 1. Create the temp table
            stmt.execute(newDdl);

            // 2. Copy rows
            int copied = stmt.executeUpdate(
                "INSERT INTO " + tempTable + " SELECT * FROM " + TABLE);
            // The original is counted after the copy; a mismatch throws before DROP TABLE runs, so
            // the original table still holds its rows.
            int original = countRows(conn, TABLE);
            if (copied != original) {
                throw new IllegalStateException(
                    "V57: row count mismatch rebuilding " + TABLE
                    + " — copied " + copied + " of " + original + ", aborting");
            }

            // 3. Swap
            stmt.execute("DROP TABLE " + TABLE);
            stmt.execute("ALTER TABLE " + tempTable + " RENAME TO " + TABLE);

            // 4. Recreate indexes
            for (String indexDdl : indexDdls) {
                // Each saved statement names expenses, so it can only run after the rename has
                // restored that name.
                stmt.execute(indexDdl);
            }

            // 5. Restore FK enforcement
            stmt.execute("PRAGMA foreign_keys = ON");
        }

        log.info("V57: {} rebuilt successfully — {} CHECK constraint removed ({} rows)",
                 TABLE, COLUMN, countRows(conn, TABLE));
    }

    /** Returns the DDL for the {@code expenses} table from {@code sqlite_master}, or {@code null} if absent. */
    private String readSqliteTableDdl(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name='" + TABLE + "'")) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Returns the DDL for every user-created index on {@code expenses}. */
    private List<String> readSqliteIndexDdls(Connection conn) throws Exception {
        List<String> ddls = new ArrayList<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT sql FROM sqlite_master " +
                "WHERE type='index' AND tbl_name='" + TABLE + "' AND sql IS NOT NULL")) {
            while (rs.next()) ddls.add(rs.getString(1));
        }
        return ddls;
    }

    private int countRows(Connection conn, String table) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getInt(1) : 0;
        }
    }

    // ------------------------------------------------------------------
    // Non-SQLite path (information_schema)
    // ------------------------------------------------------------------

    /**
     * Drop any CHECK constraint that ties {@code expense_type} to the
     * {@code expenses} table using {@code information_schema}.
     * Idempotent: if no constraint exists the query simply returns nothing.
     */
    private void dropAnsiCheckConstraints(Connection conn) throws Exception {
        if (!tableExistsAnsi(conn)) {
            log.info("V57: {} does not exist — skipping (fresh install, Hibernate/Flyway will create it correctly)", TABLE);
            return;
        }

        List<String> constraintNames = new ArrayList<>();
        // Joining on both constraint name and schema pairs each check with the columns it uses.
        // table_name has no schema filter, so matches from any visible schema are collected.
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT cc.constraint_name " +
                "FROM information_schema.check_constraints cc " +
                "JOIN information_schema.constraint_column_usage ccu " +
                "  ON cc.constraint_name = ccu.constraint_name " +
                " AND cc.constraint_schema = ccu.constraint_schema " +
                "WHERE ccu.table_name = '" + TABLE + "' " +
                "AND ccu.column_name = '" + COLUMN + "'")) {
            while (rs.next()) constraintNames.add(rs.getString(1));
        }

        if (constraintNames.isEmpty()) {
            log.info("V57: {} has no CHECK constraint on {} — nothing to do", TABLE, COLUMN);
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            for (String name : constraintNames) {
                log.info("V57: dropping constraint {} on {}", name, TABLE);
                // Double quotes pass generated or mixed-case names exactly as information_schema
                // reported them.
                stmt.execute("ALTER TABLE " + TABLE + " DROP CONSTRAINT \"" + name + "\"");
            }
        }
    }

    private boolean tableExistsAnsi(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                "SELECT COUNT(*) FROM information_schema.tables " +
                "WHERE table_name = '" + TABLE + "'")) {
            // A matching row in information_schema.tables, in any schema, counts as the table
            // existing.
            return rs.next() && rs.getInt(1) > 0;
        }
    }

}
