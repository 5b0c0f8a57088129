package com.landabex.backend.seeder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Daman1 one-off data fix for Purchase #28: resets its {@code paid_amount_display} to zero.
 *
 * <p>PaidAmountDisplayBackfillRunner can't derive this value correctly, since Payment #49's FK
 * points at Purchase #15, not #28.
 *
 * <h2>Guarantees</h2>
 *
 * <ul>
 *   <li>Runs only when {@code daman.client-code=daman-1}.
 *   <li>Fingerprint-guarded — refuses to act unless the row matches the known supplier, base/total
 *       amounts and currency mode.
 *   <li>Idempotent — does nothing once {@code paid_amount_display} is already zero.
 *   <li>Only {@code paid_amount_display} is changed.
 * </ul>
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 6)
@Profile("desktop")
public class Daman1Purchase28PaidAmountDisplayFixer implements CommandLineRunner {

    private static final long PURCHASE_ID = 28L;

    /** Fingerprint — the known-bad state. */
    private static final long EXPECTED_SUPPLIER_ID = 8L;
    private static final BigDecimal EXPECTED_BASE_AMOUNT = new BigDecimal("57.515");
    private static final BigDecimal EXPECTED_TOTAL_AMOUNT = new BigDecimal("57.515");
    private static final String EXPECTED_CURRENCY_MODE = "USD";

    /** Value written into {@code paid_amount_display}. */
    private static final BigDecimal TRUE_PAID_AMOUNT_DISPLAY = BigDecimal.ZERO;

    private final JdbcTemplate jdbcTemplate;

    @Value("${daman.client-code:daman}")
    private String clientCode;

    public Daman1Purchase28PaidAmountDisplayFixer(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void run(String... args) {
        if (!"daman-1".equals(clientCode)) return;

        List<Map<String, Object>> rows;
        try {
            rows = jdbcTemplate.queryForList(
                    "SELECT supplier_id, base_amount, total_amount, currency_mode, paid_amount_display FROM purchases WHERE id = ?",
                    PURCHASE_ID);
        } catch (Exception e) {
            // The table may not exist yet on a fresh database; skip this boot rather than
            // crash startup.
            log.debug("daman-1 Purchase #28 fix: purchases table not queryable yet — skipping this boot: {}", e.getMessage());
            return;
        }
        if (rows.isEmpty()) {
            log.debug("daman-1 Purchase #28 fix: no purchase with id {} — different database, skipping.", PURCHASE_ID);
            return;
        }

        Map<String, Object> row = rows.get(0);

        // Fingerprint — only act on the known bad state.
        if (!matches(row.get("supplier_id"), EXPECTED_SUPPLIER_ID)
                || !matchesAmount(row.get("base_amount"), EXPECTED_BASE_AMOUNT)
                || !matchesAmount(row.get("total_amount"), EXPECTED_TOTAL_AMOUNT)
                || !EXPECTED_CURRENCY_MODE.equals(row.get("currency_mode"))) {
            log.warn("daman-1 Purchase #28 fix: row doesn't match the known-good fingerprint exactly — skipping without changes. Row: {}", row);
            return;
        }

        // Idempotency — already at the correct value means there is nothing to do.
        Object current = row.get("paid_amount_display");
        BigDecimal currentBd = (current == null) ? null : (current instanceof BigDecimal bd ? bd : new BigDecimal(current.toString()));
        if (currentBd != null && currentBd.subtract(TRUE_PAID_AMOUNT_DISPLAY).abs().compareTo(new BigDecimal("0.001")) < 0) {
            log.debug("daman-1 Purchase #28 fix: paid_amount_display already correct — no-op.");
            return;
        }

        // Apply — only paid_amount_display is touched.
        jdbcTemplate.update(
                "UPDATE purchases SET paid_amount_display = ? WHERE id = ?",
                TRUE_PAID_AMOUNT_DISPLAY,
                PURCHASE_ID);
        log.info("daman-1 Purchase #28 fix: reset paid_amount_display to {} (was {}) — PaidAmountDisplayBackfillRunner can't derive this correctly since Payment #49's FK points at Purchase #15, not #28; see class javadoc.",
                TRUE_PAID_AMOUNT_DISPLAY, current);
    }

    // ── helpers ────────────────────────────────────────────────────────────────────

    private static boolean matches(Object actual, long expected) {
        if (actual == null) return false;
        return ((Number) actual).longValue() == expected;
    }

    private static boolean matchesAmount(Object actual, BigDecimal expected) {
        if (actual == null) return false;
        // Matches when within 0.01 of the expected amount.
        BigDecimal actualBd = (actual instanceof BigDecimal bd) ? bd : new BigDecimal(actual.toString());
        return actualBd.subtract(expected).abs().compareTo(new BigDecimal("0.01")) < 0;
    }
}
