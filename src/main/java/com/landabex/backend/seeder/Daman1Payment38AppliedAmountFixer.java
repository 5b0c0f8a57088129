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
 * One-off data fix for daman-1 Payment #38: sets its missing {@code applied_amount}.
 *
 * <h2>Guarantees</h2>
 *
 * Runs only when {@code daman.client-code=daman-1}. Idempotent — does nothing once
 * {@code applied_amount} is set or the payment is no longer ACTIVE. Fingerprint-guarded — refuses
 * to act unless the row matches the known purchase, supplier, amounts and receipt number. Only
 * {@code applied_amount} is changed.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 7)
@Profile("desktop")
public class Daman1Payment38AppliedAmountFixer implements CommandLineRunner {

    private static final long PAYMENT_ID = 38L;

    /** Fingerprint — the original, bad-state payment row. */
    private static final long EXPECTED_PURCHASE_ID = 15L;
    private static final long EXPECTED_SUPPLIER_ID = 8L;

    private static final BigDecimal EXPECTED_BASE_AMOUNT = new BigDecimal("89.7368");
    private static final BigDecimal EXPECTED_TOTAL_AMOUNT = new BigDecimal("11935");
    private static final String EXPECTED_RECEIPT = "REC-\u0660\u0660\u0660\u0663\u0668";

    /** Value written into {@code applied_amount}. */
    private static final BigDecimal TRUE_APPLIED_AMOUNT = new BigDecimal("0.0250");

    private final JdbcTemplate jdbcTemplate;

    @Value("${daman.client-code:daman}")
    private String clientCode;

    public Daman1Payment38AppliedAmountFixer(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public void run(String... args) {
        if (!"daman-1".equals(clientCode)) return;

        List<Map<String, Object>> rows;
        try {
            rows = jdbcTemplate.queryForList(
                    "SELECT purchase_id, supplier_id, base_amount, total_amount, receipt_number, applied_amount, status "
                            + "FROM payments WHERE id = ?",
                    PAYMENT_ID);
        } catch (Exception e) {
            // The table may not exist yet on a fresh database; skip this boot rather than
            // crash startup.
            log.debug("daman-1 Payment #38 fix: payments table not queryable yet — skipping this boot: {}", e.getMessage());
            return;
        }
        if (rows.isEmpty()) {
            log.debug("daman-1 Payment #38 fix: no payment with id {} — different database, skipping.", PAYMENT_ID);
            return;
        }

        Map<String, Object> row = rows.get(0);

        // Idempotency — applied_amount already set means there is nothing to do.
        if (row.get("applied_amount") != null) {
            log.debug("daman-1 Payment #38 fix: applied_amount already set — no-op.");
            return;
        }

        // A payment that is no longer ACTIVE is left alone.
        if (!"ACTIVE".equals(row.get("status"))) {
            log.debug("daman-1 Payment #38 fix: payment is not ACTIVE (already unlinked/cancelled) — no-op.");
            return;
        }

        // Fingerprint — only act on the known bad state.
        if (!matches(row.get("purchase_id"), EXPECTED_PURCHASE_ID)
                || !matches(row.get("supplier_id"), EXPECTED_SUPPLIER_ID)
                || !matchesAmount(row.get("base_amount"), EXPECTED_BASE_AMOUNT)
                || !matchesAmount(row.get("total_amount"), EXPECTED_TOTAL_AMOUNT)
                || !EXPECTED_RECEIPT.equals(row.get("receipt_number"))) {
            log.warn("daman-1 Payment #38 fix: row doesn't match the known-good fingerprint exactly — skipping without changes. Row: {}", row);
            return;
        }

        // Apply — only applied_amount is touched.
        jdbcTemplate.update(
                "UPDATE payments SET applied_amount = ? WHERE id = ?",
                TRUE_APPLIED_AMOUNT,
                PAYMENT_ID);
        log.info("daman-1 Payment #38 fix: set applied_amount = {} (verified against the Aug 13 backup)", TRUE_APPLIED_AMOUNT);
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
