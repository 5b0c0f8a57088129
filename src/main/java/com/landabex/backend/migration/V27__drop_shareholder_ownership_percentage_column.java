package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Drops the now-redundant {@code shareholders.ownership_percentage} column, whose values V26 backfilled into
 * {@code shareholder_ownership_periods}.
 *
 * <p>Deliberately defensive before dropping anything: if the number of shareholders doesn't match the number of open
 * {@code shareholder_ownership_periods} rows, or a shareholder has more than one open period, the drop is skipped with
 * a warning rather than risking data loss — the column stays in place and the migration reports success instead of
 * failing, so a future retry can still proceed cleanly.
 */
@Slf4j
@Component
public class V27__drop_shareholder_ownership_percentage_column extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!columnExists(conn, "shareholders", "ownership_percentage")) {
            log.info("V27: ownership_percentage already absent from shareholders — skipping");
            return;
        }

        if (!backfillLooksComplete(conn)) {
            log.warn("V27: shareholder_ownership_periods backfill does not look complete "
                    + "(shareholder count / open-period count mismatch, or a shareholder has more than one open period) "
                    + "— leaving shareholders.ownership_percentage in place for a future safe retry instead of dropping it now");
            return;
        }

        try (Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER TABLE shareholders DROP COLUMN ownership_percentage");
        }
        log.info("V27: dropped shareholders.ownership_percentage");
    }

    private boolean backfillLooksComplete(Connection conn) throws Exception {
        long shareholderCount = count(conn, "SELECT COUNT(*) FROM shareholders");
        long openPeriodCount = count(conn,
                "SELECT COUNT(*) FROM shareholder_ownership_periods WHERE valid_to IS NULL");

        if (shareholderCount != openPeriodCount) {
            log.warn("V27: shareholder count ({}) != open ownership period count ({})",
                    shareholderCount, openPeriodCount);
            return false;
        }

        long shareholdersWithMultipleOpenPeriods = count(conn,
                "SELECT COUNT(*) FROM (SELECT shareholder_id FROM shareholder_ownership_periods"
                        + " WHERE valid_to IS NULL GROUP BY shareholder_id HAVING COUNT(*) > 1) AS dupes");
        if (shareholdersWithMultipleOpenPeriods > 0) {
            log.warn("V27: {} shareholder(s) have more than one open ownership period",
                    shareholdersWithMultipleOpenPeriods);
            return false;
        }

        return true;
    }

    private long count(Connection conn, String sql) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private boolean columnExists(Connection conn, String table, String column) {
        Savepoint savepoint = null;
        try {
            if (!conn.getAutoCommit()) {
                savepoint = conn.setSavepoint();
            }
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            if (savepoint != null) {
                try {
                    conn.rollback(savepoint);
                } catch (Exception ignored) {
                    // nothing more can be done here
                }
            }
            return false;
        }
    }
}
