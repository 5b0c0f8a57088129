/*
 * Adds a display_amount column to two balance adjustment tables and fills it wherever it is still
 * null. migrate reads the base currency once, then runs migrateTable on each table in turn.
 * migrateTable counts the rows, adds the column only when a probe query fails, and backfills. It
 * then rechecks the row count and the null count, throwing IllegalStateException on any mismatch,
 * which aborts the migration. Because rows are picked by IS NULL, a re-run touches only rows that
 * still lack a value.
 */
package com.landabex.backend.migration;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * V9 — Adds a `display_amount` (NUMERIC 18,4) column to both
 * `client_balance_adjustments` and `supplier_balance_adjustments` and backfills it.
 *
 * Rows with no currency mode or with the base currency get `amount` copied as-is;
 * other rows get `amount` converted from the base currency to their currency mode
 * using their own rate. Row counts must stay unchanged and no null
 * `display_amount` may remain afterwards.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class V9__add_balance_adjustment_display_amount extends BaseJavaMigration {

    /**
     * Both tables must have id, amount, currency_mode and currency_rate columns, because the
     * backfill selects them by name. The names are concatenated unquoted into SQL.
     */
    private static final String[] TABLES = {
            "client_balance_adjustments",
            "supplier_balance_adjustments"
    };

    /**
     * Injected through the Lombok-generated constructor, it supplies the base currency that
     * decides which rows are copied rather than converted.
     */
    private final PackagedClientFeatures clientFeatures;

    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        String baseCurrency = clientFeatures.getBaseCurrency();
        for (String table : TABLES) {
            migrateTable(conn, table, baseCurrency);
        }
    }

    private void migrateTable(Connection conn, String table, String baseCurrency) throws Exception {
        // Taken before any change, so the guard below compares against the table as it was on
        // entry.
        long rowCountBefore = countRows(conn, table);

        // Any failure of the probe, not only a missing column, counts as absent and leads to the
        // ALTER.
        if (!columnExists(conn, table, "display_amount")) {
            try (Statement stmt = conn.createStatement()) {
                stmt.execute("ALTER TABLE " + table + " ADD COLUMN display_amount NUMERIC(18,4)");
            }
            log.info("v9: added {}.display_amount", table);
        } else {
            log.info("v9: {}.display_amount already present — skipping column add", table);
        }

        // Returns how many rows were null before the backfill, which is the figure logged below,
        // not the table total.
        int backfilled = backfillDisplayAmount(conn, table, baseCurrency);

        // Migration guard — must NEVER add or remove rows.
        long rowCountAfter = countRows(conn, table);
        if (rowCountAfter != rowCountBefore) {
            throw new IllegalStateException("v9: " + table + " row count changed during migration ("
                    + rowCountBefore + " before, " + rowCountAfter + " after) — this migration only adds"
                    + " a column and backfills it, it must never add or remove rows");
        }

        // A row whose amount is null and whose currency needs no conversion gets a null
        // display_amount, so this check then throws.
        validateNoNulls(conn, table);
        log.info("v9: {} display_amount backfilled for {} row(s) ({} total, unchanged)", table, backfilled, rowCountAfter);
    }

    private int backfillDisplayAmount(Connection conn, String table, String baseCurrency) throws Exception {
        // Local record for one pending row. All rows are gathered before any UPDATE, so the SELECT
        // result set is closed first.
        record Row(long id, BigDecimal amount, String currencyMode, BigDecimal currencyRate) {}
        List<Row> pending = new ArrayList<>();
        try (Statement sel = conn.createStatement();
             ResultSet rs = sel.executeQuery("SELECT id, amount, currency_mode, currency_rate FROM "
                     + table + " WHERE display_amount IS NULL")) {
            while (rs.next()) {
                pending.add(new Row(
                        rs.getLong("id"),
                        rs.getBigDecimal("amount"),
                        rs.getString("currency_mode"),
                        rs.getBigDecimal("currency_rate")));
            }
        }
        // There is nothing to update, for example on a re-run after a complete backfill, so
        // preparing the UPDATE is skipped.
        if (pending.isEmpty()) return 0;

        try (PreparedStatement upd = conn.prepareStatement(
                "UPDATE " + table + " SET display_amount = ? WHERE id = ?")) {
            for (Row row : pending) {
                // A null currency_mode, or one equal to the base currency, copies amount, so an
                // amount of 250 stays 250. Any other mode is passed to the converter with the
                // row's own currency_rate.
                BigDecimal displayAmount = (row.currencyMode() == null || row.currencyMode().equals(baseCurrency))
                        ? row.amount()
                        : CurrencyConverter.baseToDisplay(row.amount(), baseCurrency, row.currencyMode(), row.currencyRate());
                upd.setBigDecimal(1, displayAmount);
                upd.setLong(2, row.id());
                upd.addBatch();
            }
            // Per-row update counts are not checked here; the null check afterwards catches any
            // row left unset.
            upd.executeBatch();
        }
        return pending.size();
    }

    /** Fails loudly if ANY row still has a null display_amount after the backfill. */
    private void validateNoNulls(Connection conn, String table) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table + " WHERE display_amount IS NULL")) {
            // COUNT(*) yields one row, so the first next() decides the outcome.
            if (rs.next() && rs.getLong(1) > 0) {
                throw new IllegalStateException("v9: " + table + " still has " + rs.getLong(1)
                        + " row(s) with a null display_amount after backfill");
            }
        }
    }

    private long countRows(Connection conn, String table) throws Exception {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
            return rs.next() ? rs.getLong(1) : 0L;
        }
    }

    /** Returns true if the column exists (probes with a zero-row SELECT). */
    private boolean columnExists(Connection conn, String table, String column) {
        // A zero-row SELECT on the column: success means it exists, and any exception, including
        // one for a missing table, returns false.
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("SELECT " + column + " FROM " + table + " WHERE 1=0");
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
