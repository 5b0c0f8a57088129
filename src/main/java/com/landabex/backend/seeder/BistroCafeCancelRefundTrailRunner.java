package com.landabex.backend.seeder;

import com.landabex.backend.service.AuditService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Bistro-cafe one-off data fix for two cancelled transactions that were refunded in cash but never
 * got a refund trail.
 *
 * <ul>
 *   <li><b>Purchase #1 (CANCELLED, SYP 14,400, supplier #1)</b> — inserts a cash-only RETURN
 *       purchase linked to it, dated at the cancellation moment.
 *   <li><b>Sale #71 (CANCELLED, SYP 1,000, walk-in)</b> — inserts a CANCELLED RETURN sale linked to
 *       it, dated at the cancellation moment.
 * </ul>
 *
 * <h2>Guarantees</h2>
 *
 * Each item: (1) idempotent — skips itself if a RETURN row already links to the original; (2)
 * fingerprint-guarded — skips itself without touching anything if the targeted row doesn't match
 * the expected scenario; (3) runs in its own transaction; (4) audited via
 * {@code AuditService.record(...)} action {@code REFUND_TRAIL_FIX}. The inserted purchase also
 * carries a {@code [REFUND_TRAIL_FIX]} marker in its notes.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@Profile("desktop")
@RequiredArgsConstructor
public class BistroCafeCancelRefundTrailRunner implements CommandLineRunner {

    private static final String CLIENT_CODE = "Bistro-cafe";
    private static final String MARKER_ACTION = "REFUND_TRAIL_FIX";

    // ── Item 1: Purchase #1 ────────────────────────────────────────────────────────
    private static final long PURCHASE_ID = 1L;
    private static final long PURCHASE_SUPPLIER_ID = 1L;
    private static final BigDecimal PURCHASE_AMOUNT = new BigDecimal("14400");
    // Date given to the inserted RETURN purchase.
    private static final String PURCHASE_RETURN_DATE = "2026-08-24 19:46:28";

    // ── Item 2: Sale #71 ───────────────────────────────────────────────────────────
    private static final long SALE_ID = 71L;
    private static final BigDecimal SALE_AMOUNT = new BigDecimal("1000");
    // Date given to the inserted RETURN sale.
    private static final String SALE_RETURN_DATE = "2026-08-26 19:33:23";

    // Amounts within 0.01 of the expected value count as a match.
    private static final BigDecimal AMOUNT_TOLERANCE = new BigDecimal("0.01");

    private final JdbcTemplate jdbcTemplate;
    private final TransactionTemplate transactionTemplate;
    private final AuditService auditService;

    @Value("${daman.client-code:daman}")
    private String clientCode;

    @Override
    public void run(String... args) {
        if (!CLIENT_CODE.equals(clientCode)) return;
        runItem("purchase #1 cash-refund return", this::fixPurchaseOne);
        runItem("sale #71 cash-refund return", this::fixSaleSeventyOne);
    }

    private void runItem(String description, Runnable action) {
        try {
            transactionTemplate.executeWithoutResult(status -> action.run());
        } catch (Exception e) {
            // A failing item must not crash startup; it is tried again on the next boot.
            log.warn("BistroCafeCancelRefundTrailRunner: [{}] skipped — {}", description, e.getMessage());
        }
    }

    // ── Item 1 ─────────────────────────────────────────────────────────────────────

    private void fixPurchaseOne() {
        // 1) Idempotency — a RETURN-type purchase already linked to this invoice means it was
        //    fixed before. If the table can't be queried yet, skip this boot.
        List<Map<String, Object>> existing;
        try {
            existing = jdbcTemplate.queryForList(
                    "SELECT id FROM purchases WHERE type = 'RETURN' AND original_purchase_id = ?",
                    PURCHASE_ID);
        } catch (Exception e) {
            log.debug("BistroCafeCancelRefundTrailRunner: purchases table not queryable yet — skipping this boot: {}", e.getMessage());
            return;
        }
        if (!existing.isEmpty()) {
            log.debug("BistroCafeCancelRefundTrailRunner: purchase #1 return row already present — no-op.");
            return;
        }

        // 2) Fingerprint — only act on the known scenario.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT status, type, supplier_id, base_amount, total_amount, paid_amount, "
                        + "currency_mode, currency_rate FROM purchases WHERE id = ?",
                PURCHASE_ID);
        if (rows.isEmpty()) {
            log.debug("BistroCafeCancelRefundTrailRunner: no purchase with id {} — different database, skipping.", PURCHASE_ID);
            return;
        }
        Map<String, Object> row = rows.get(0);
        if (!"CANCELLED".equals(row.get("status"))
                || !"PURCHASE".equals(row.get("type"))
                || !matchesLong(row.get("supplier_id"), PURCHASE_SUPPLIER_ID)
                || !matchesAmount(row.get("base_amount"), PURCHASE_AMOUNT)
                || !matchesAmount(row.get("total_amount"), PURCHASE_AMOUNT)
                || !matchesAmount(row.get("paid_amount"), PURCHASE_AMOUNT)
                || !"SYP".equals(row.get("currency_mode"))
                || !matchesAmount(row.get("currency_rate"), BigDecimal.ONE)) {
            log.warn("BistroCafeCancelRefundTrailRunner: purchase #1 doesn't match the known fingerprint — skipping without changes. Row: {}", row);
            return;
        }

        // 3) SYP 1:1 → base_amount == total_amount == paid_amount, no discount/rounding, dated at
        //    the cancellation moment.
        jdbcTemplate.update(
                "INSERT INTO purchases ("
                        + "base_amount, currency_mode, currency_rate, discount_amount, discount_type, discount_value, "
                        + "notes, paid_amount, paid_amount_display, payment_status, purchase_date, rounding_amount, "
                        + "rounding_amount_display, status, terminal_name, total_amount, type, original_purchase_id, "
                        + "shift_id, supplier_id, user_id"
                        + ") VALUES ("
                        + "?, 'SYP', 1, 0, 'NONE', 0, ?, ?, ?, 'PAID', ?, 0, 0, 'RECEIVED', "
                        + "NULL, ?, 'RETURN', ?, NULL, ?, NULL"
                        + ")",
                PURCHASE_AMOUNT,
                "[" + MARKER_ACTION + "] Cash refund for purchase #1, cancelled 2026-08-24 before the app recorded refund trails.",
                PURCHASE_AMOUNT,
                PURCHASE_AMOUNT,
                PURCHASE_RETURN_DATE,
                PURCHASE_AMOUNT,
                PURCHASE_ID,
                PURCHASE_SUPPLIER_ID);
        auditService.record("Purchase", PURCHASE_ID, MARKER_ACTION);
        log.info("BistroCafeCancelRefundTrailRunner: inserted cash-only RETURN purchase row for purchase #1 (SYP {} refunded by supplier #{}) — Safe Balance +{}.",
                PURCHASE_AMOUNT, PURCHASE_SUPPLIER_ID, PURCHASE_AMOUNT);
    }

    // ── Item 2 ─────────────────────────────────────────────────────────────────────

    private void fixSaleSeventyOne() {
        // Idempotency — a RETURN-type sale already linked to this invoice means it was fixed
        // before. Same not-queryable-yet guard as fixPurchaseOne.
        List<Map<String, Object>> existing;
        try {
            existing = jdbcTemplate.queryForList(
                    "SELECT id FROM sales WHERE type = 'RETURN' AND original_sale_id = ?",
                    SALE_ID);
        } catch (Exception e) {
            log.debug("BistroCafeCancelRefundTrailRunner: sales table not queryable yet — skipping this boot: {}", e.getMessage());
            return;
        }
        if (!existing.isEmpty()) {
            log.debug("BistroCafeCancelRefundTrailRunner: sale #71 return row already present — no-op.");
            return;
        }

        // Fingerprint.
        List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                "SELECT status, type, base_amount, total_amount, paid_amount, currency_mode, "
                        + "currency_rate, client_id FROM sales WHERE id = ?",
                SALE_ID);
        if (rows.isEmpty()) {
            log.debug("BistroCafeCancelRefundTrailRunner: no sale with id {} — different database, skipping.", SALE_ID);
            return;
        }
        Map<String, Object> row = rows.get(0);
        if (!"CANCELLED".equals(row.get("status"))
                || !"SALE".equals(row.get("type"))
                || !matchesAmount(row.get("base_amount"), SALE_AMOUNT)
                || !matchesAmount(row.get("total_amount"), SALE_AMOUNT)
                || !matchesAmount(row.get("paid_amount"), SALE_AMOUNT)
                || !"SYP".equals(row.get("currency_mode"))
                || !matchesAmount(row.get("currency_rate"), BigDecimal.ONE)
                || row.get("client_id") != null) {
            // client_id must really be NULL (walk-in).
            log.warn("BistroCafeCancelRefundTrailRunner: sale #71 doesn't match the known fingerprint — skipping without changes. Row: {}", row);
            return;
        }

        // SYP 1:1 → base_amount == total_amount, no discount/rounding. sale_date, created_at and
        // updated_at are pinned to the cancellation moment.
        jdbcTemplate.update(
                "INSERT INTO sales ("
                        + "base_amount, created_at, currency_mode, currency_rate, discount_amount, discount_type, "
                        + "discount_value, invoice_path, paid_amount, paid_amount_display, payment_status, "
                        + "rounding_amount, rounding_amount_display, sale_date, settlement_discount_amount, "
                        + "settlement_discount_value, status, terminal_name, total_amount, type, updated_at, "
                        + "price_list_id, client_id, original_sale_id, shift_id, user_id"
                        + ") VALUES ("
                        + "?, ?, 'SYP', 1, 0, 'NONE', 0, NULL, NULL, 0, 'PAID', 0, 0, ?, 0, 0, "
                        + "'CANCELLED', NULL, ?, 'RETURN', ?, NULL, NULL, ?, NULL, NULL"
                        + ")",
                SALE_AMOUNT,
                SALE_RETURN_DATE,
                SALE_RETURN_DATE,
                SALE_AMOUNT,
                SALE_RETURN_DATE,
                SALE_ID);
        auditService.record("Sale", SALE_ID, MARKER_ACTION);
        log.info("BistroCafeCancelRefundTrailRunner: inserted CANCELLED RETURN sale row for sale #71 (SYP {} refunded to walk-in customer) — Safe Balance -{}.",
                SALE_AMOUNT, SALE_AMOUNT);
    }

    // ── helpers ────────────────────────────────────────────────────────────────────

    private static boolean matchesLong(Object actual, long expected) {
        return actual instanceof Number n && n.longValue() == expected;
    }

    private static boolean matchesAmount(Object actual, BigDecimal expected) {
        if (actual == null) return false;
        BigDecimal actualBd = (actual instanceof BigDecimal bd) ? bd : new BigDecimal(actual.toString());
        return actualBd.subtract(expected).abs().compareTo(AMOUNT_TOLERANCE) < 0;
    }
}
