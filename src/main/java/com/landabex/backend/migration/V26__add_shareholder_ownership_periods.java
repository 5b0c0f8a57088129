/*
 * Creates the periods table when it is absent, picking the id column syntax from the database
 * product name, and then runs the backfill on either branch. The backfill walks every shareholder
 * row and skips any shareholder with at least one existing period. For each of the others it
 * inserts a single open period, with valid_to NULL and valid_from set to FLOOR_DATE, that carries
 * the old percentage. The table and column checks share one probe helper, and the table must exist
 * before the backfill because hasAnyPeriod queries it.
 */
package com.landabex.backend.migration;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Introduces the {@code shareholder_ownership_periods} table, making shareholder ownership time-ranged.
 *
 * <p>Backfills one open-ended period per existing shareholder from {@code shareholders.ownership_percentage}, when
 * that column exists.
 *
 * <p>The backfill is idempotent (skipped per shareholder if any period already exists), so a half-applied failure
 * recovers cleanly on re-run.
 */
@Slf4j
@Component
public class V26__add_shareholder_ownership_periods extends BaseJavaMigration {

    /**
     * Backfilled open-ended periods start from the epoch, so they cover the shareholder's whole history.
     */
    private static final String FLOOR_DATE = "1970-01-01";

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        // SQLite gets an INTEGER PRIMARY KEY AUTOINCREMENT id so the rowid is assigned
        // automatically; every other product gets BIGSERIAL.
        String idClause = isSqlite(conn) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : "BIGSERIAL PRIMARY KEY";

        if (!tableExists(conn, "shareholder_ownership_periods")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE shareholder_ownership_periods ("
                        + "id " + idClause + ", "
                        + "shareholder_id BIGINT NOT NULL REFERENCES shareholders(id), "
                        + "ownership_percentage NUMERIC(5,2) NOT NULL, "
                        + "valid_from DATE NOT NULL, "
                        + "valid_to DATE)");
            }
            log.info("V26: created shareholder_ownership_periods");
        } else {
            log.info("V26: shareholder_ownership_periods already present — skipping table create");
        }

        // Runs on both branches, so a table that already exists but was left partly filled still
        // gets periods for the shareholders it lacks.
        backfill(conn);
    }

    private void backfill(Connection conn) throws Exception {
        if (!columnExists(conn, "shareholders", "ownership_percentage")) {
            // No single-percentage column to carry over from, so there is nothing to backfill.
            log.info("V26: shareholders.ownership_percentage doesn't exist on this install (fresh app, created from "
                    + "the current entity model) — nothing to backfill, skipping");
            return;
        }

        // Counts inserted periods only, not skipped shareholders; for example, 3 shareholders of
        // whom 1 already has a period log a count of 2.
        int migrated = 0;
        // This result set stays open while hasAnyPeriod and the inserts run further statements on
        // the same connection.
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(
                     "SELECT id, ownership_percentage, created_at FROM shareholders")) {

            while (rs.next()) {
                long shareholderId = rs.getLong("id");

                // Any existing period, open or closed, makes this shareholder count as already
                // migrated.
                if (hasAnyPeriod(conn, shareholderId)) {
                    continue;
                }

                BigDecimal percentage = rs.getBigDecimal("ownership_percentage");

                try (PreparedStatement insert = conn.prepareStatement(
                        "INSERT INTO shareholder_ownership_periods (shareholder_id, ownership_percentage, valid_from, valid_to)"
                                + " VALUES (?, ?, ?, NULL)")) {
                    insert.setLong(1, shareholderId);
                    insert.setBigDecimal(2, percentage);
                    // The floor date is bound as an ISO yyyy-MM-dd string rather than as a
                    // java.sql.Date.
                    insert.setString(3, FLOOR_DATE);
                    insert.executeUpdate();
                }

                migrated++;
            }
        }

        log.info("V26: backfilled {} shareholder ownership period(s)", migrated);
    }

    /**
     * Returns true as soon as one row exists for the id; validity dates are not looked at.
     */
    private boolean hasAnyPeriod(Connection conn, long shareholderId) throws Exception {
        try (PreparedStatement check = conn.prepareStatement(
                "SELECT 1 FROM shareholder_ownership_periods WHERE shareholder_id = ?")) {
            check.setLong(1, shareholderId);
            try (ResultSet rs = check.executeQuery()) {
                return rs.next();
            }
        }
    }

    private boolean isSqlite(Connection conn) throws Exception {
        DatabaseMetaData meta = conn.getMetaData();
        // Matches case-insensitively under Locale.ROOT, so a product name such as "SQLite" matches
        // whatever the JVM default locale is.
        return meta.getDatabaseProductName().toLowerCase(Locale.ROOT).contains("sqlite");
    }

    private boolean tableExists(Connection conn, String table) {
        return probe(conn, "SELECT 1 FROM " + table + " WHERE 1=0");
    }

    private boolean columnExists(Connection conn, String table, String column) {
        return probe(conn, "SELECT " + column + " FROM " + table + " WHERE 1=0");
    }

    /**
     * Returns true if the SQL runs and false on any exception. When a transaction is open, the
     * savepoint is released on success and rolled back on failure, so a failed probe does not
     * leave the surrounding transaction unusable for the DDL and inserts that follow.
     */
    private boolean probe(Connection conn, String sql) {
        Savepoint sp = null;
        try {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute(sql);
            }
            if (sp != null) {
                conn.releaseSavepoint(sp);
            }
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (Exception ignored) {
                    // keep the original probe outcome
                }
            }
            return false;
        }
    }
}
