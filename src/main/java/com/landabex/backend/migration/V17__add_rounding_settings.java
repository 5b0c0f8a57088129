package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * v17 — add {@code rounding_settings} (a single-row config table) plus seed
 * one default row with no ceiling.
 *
 * <p>Stores the rounding ceiling per currency (USD/SYP). {@code 0} on either
 * field means no rounding ceiling in that currency.
 *
 * <p>A pre-create existence probe (CREATE) / a pre-insert lookup (INSERT) make
 * this idempotent: a half-applied run — or a DB that already seeded that row
 * by hand — can be safely resumed without a duplicate table or a duplicate PK
 * insert. No data is rewritten or deleted.
 */
@Slf4j
@Component
public class V17__add_rounding_settings extends BaseJavaMigration {

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();

        if (!tableExists(conn, "rounding_settings")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("CREATE TABLE rounding_settings (id BIGINT PRIMARY KEY, "
                        + "cap_usd DECIMAL(18,4) NOT NULL, "
                        + "cap_syp DECIMAL(18,4) NOT NULL)");
            }
            log.info("V17: created rounding_settings");
        } else {
            log.info("V17: rounding_settings already present — skipping table create");
        }

        try (PreparedStatement check = conn.prepareStatement(
                "SELECT 1 FROM rounding_settings WHERE id = 1");
             ResultSet rs = check.executeQuery()) {
            if (!rs.next()) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.execute("INSERT INTO rounding_settings (id, cap_usd, cap_syp)"
                            + " VALUES (1, 0, 0)");
                }
                log.info("V17: inserted default rounding_settings row (capUsd=0, capSyp=0 — no rounding ceiling)");
            } else {
                log.info("V17: rounding_settings default row already present — skipping insert");
            }
        }
    }

    /** Returns true when {@code table} already exists on the connection's schema. */
    private boolean tableExists(Connection conn, String table) {
        Savepoint sp = null;
        try {
            if (!conn.getAutoCommit()) {
                sp = conn.setSavepoint();
            }
        } catch (SQLException e) {
            sp = null;
        }
        try {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("SELECT 1 FROM " + table + " WHERE 1=0");
            }
            return true;
        } catch (Exception e) {
            if (sp != null) {
                try {
                    conn.rollback(sp);
                } catch (SQLException ignored) {
                    // nothing more to undo
                }
            }
            return false;
        }
    }
}
