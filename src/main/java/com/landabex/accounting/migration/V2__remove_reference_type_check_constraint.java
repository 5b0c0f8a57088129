package com.landabex.accounting.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Removes a CHECK constraint on {@code reference_type} from an existing
 * {@code acc_journal_entries} table.
 *
 * <p>This migration detects the constraint and rebuilds the table without it
 * (SQLite cannot use {@code ALTER TABLE DROP CONSTRAINT}).
 *
 * <p>If the table does not exist yet, or has no such constraint, this migration
 * does nothing.
 */
@Component
@Slf4j
public class V2__remove_reference_type_check_constraint extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // Fresh install: Hibernate creates the table — no migration needed yet
        if (!tableExists(conn, "acc_journal_entries")) {
            log.info("V2: acc_journal_entries does not exist — skipping (fresh install, Hibernate will create it correctly)");
            return;
        }

        // Check whether the old constraint is present
        if (!hasCheckConstraint(conn)) {
            log.info("V2: acc_journal_entries has no CHECK constraint on reference_type — nothing to do");
            return;
        }

        log.info("V2: rebuilding acc_journal_entries to remove reference_type CHECK constraint");

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("PRAGMA foreign_keys = OFF");

            // Create new table without the restrictive CHECK constraint
            stmt.execute("""
                CREATE TABLE acc_journal_entries_v2 (
                    id                INTEGER  PRIMARY KEY,
                    entry_date        DATE     NOT NULL,
                    description       TEXT,
                    reference_type    TEXT     NOT NULL,
                    reference_id      INTEGER,
                    status            TEXT     NOT NULL,
                    foreign_currency  TEXT,
                    exchange_rate     DECIMAL(18,6),
                    reversal_of_id    INTEGER,
                    created_at        DATETIME NOT NULL
                )
                """);

            int rows = stmt.executeUpdate("""
                INSERT INTO acc_journal_entries_v2
                    (id, entry_date, description, reference_type, reference_id,
                     status, foreign_currency, exchange_rate, reversal_of_id, created_at)
                SELECT id, entry_date, description, reference_type, reference_id,
                       status, foreign_currency, exchange_rate, reversal_of_id, created_at
                FROM acc_journal_entries
                """);
            log.info("v2: copied {} journal entries to new table", rows);

            stmt.execute("DROP TABLE acc_journal_entries");
            stmt.execute("ALTER TABLE acc_journal_entries_v2 RENAME TO acc_journal_entries");

            stmt.execute("PRAGMA foreign_keys = ON");
            log.info("v2: acc_journal_entries rebuilt successfully — reference_type CHECK constraint removed");
        }
    }

    private boolean tableExists(Connection conn, String tableName) throws Exception {
        try (Statement st = conn.createStatement();
             var rs = st.executeQuery(
                "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tableName + "'")) {
            return rs.next() && rs.getInt(1) > 0;
        }
    }

    private boolean hasCheckConstraint(Connection conn) throws Exception {
        try (Statement st = conn.createStatement();
             var rs = st.executeQuery(
                "SELECT sql FROM sqlite_master WHERE type='table' AND name='acc_journal_entries'")) {
            if (!rs.next()) {
                return false;
            }
            String ddl = rs.getString(1);
            // The old constraint is a CHECK whose condition names "reference_type"
            return ddl != null
                    && ddl.toLowerCase().matches("(?s).*check\\s*\\([^)]*reference_type.*");
        }
    }
}
