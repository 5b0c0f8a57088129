package com.landabex.accounting.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Removes a CHECK constraint on {@code type} from an existing {@code acc_accounts} table.
 *
 * <p>This migration rebuilds the table without the constraint, mirroring the
 * approach used in V2 for {@code acc_journal_entries.reference_type}.
 *
 * <p>If the table does not exist yet, or has no such constraint, this migration
 * does nothing.
 */
@Component
@Slf4j
public class V4__remove_account_type_check_constraint extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // Fresh install: Hibernate creates the table — no migration needed
        if (!tableExists(conn, "acc_accounts")) {
            log.info("V4: acc_accounts does not exist — skipping (fresh install, Hibernate will create it correctly)");
            return;
        }

        // Check whether the old CHECK constraint is present
        if (!hasTypeCheckConstraint(conn)) {
            log.info("V4: acc_accounts has no CHECK constraint on type — nothing to do");
            return;
        }

        log.info("V4: rebuilding acc_accounts to remove type CHECK constraint");

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = OFF");

            stmt.execute("""
                CREATE TABLE acc_accounts_v4 (
                    id        INTEGER PRIMARY KEY,
                    code      TEXT    NOT NULL UNIQUE,
                    name_ar   TEXT    NOT NULL,
                    name_en   TEXT    NOT NULL,
                    type      TEXT    NOT NULL,
                    parent_id INTEGER REFERENCES acc_accounts_v4(id),
                    is_system INTEGER NOT NULL DEFAULT 0,
                    is_active INTEGER NOT NULL DEFAULT 1
                )
                """);

            int rows = stmt.executeUpdate("""
                INSERT INTO acc_accounts_v4 (id, code, name_ar, name_en, type, parent_id, is_system, is_active)
                SELECT                       id, code, name_ar, name_en, type, parent_id, is_system, is_active
                FROM acc_accounts
                """);
            log.info("V4: copied {} accounts to new table", rows);

            stmt.execute("DROP TABLE acc_accounts");
            stmt.execute("ALTER TABLE acc_accounts_v4 RENAME TO acc_accounts");

            stmt.execute("PRAGMA foreign_keys = ON");
            log.info("v4: acc_accounts rebuilt successfully — type CHECK constraint removed");
        }
    }

    private boolean tableExists(Connection conn, String tableName) throws Exception {
        try (Statement st = conn.createStatement();
             var rs = st.executeQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tableName + "'")) {
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    private boolean hasTypeCheckConstraint(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             var rs = st.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name='acc_accounts'")) {
            if (!rs.next()) return false;
            String ddl = rs.getString(1);
            // The type constraint is recognised by 'revenue' appearing in its IN list
            return ddl != null
                    && ddl.toLowerCase().contains("check")
                    && ddl.toLowerCase().contains("'revenue'");
        }
    }
}
