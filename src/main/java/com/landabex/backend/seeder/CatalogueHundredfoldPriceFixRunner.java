/*
 * Desktop-profile startup runner that makes one bulk price change. It is gated first by an
 * audit-log marker and then by the cost prices of two products. It runs two UPDATEs, one scaling
 * product cost prices and one scaling packaging prices by FACTOR, and writes the marker row last.
 * Product #122 falls inside the scaled range, so once its cost has been multiplied it no longer
 * matches the fingerprint. For example, 0.002797 becomes 0.2797, so a repeat run is blocked even
 * if the marker is missing.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.service.AuditService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * One-time catalogue correction: multiplies by 100 the positive cost prices of
 * products with id up to {@value #MAX_AFFECTED_PRODUCT_ID} (except product
 * #{@value #ALREADY_CORRECT_PRODUCT_ID}) and the positive packaging prices of
 * those products' packagings.
 *
 * <p>It only runs when the cost prices of products #41 and #122 match a known
 * fingerprint, and only once: an audit row with action
 * {@value #MARKER_ACTION} marks it as applied.
 */
@Component
@Profile("desktop")
@Order(2650)
public class CatalogueHundredfoldPriceFixRunner implements CommandLineRunner {

    private static final Logger log = LoggerFactory.getLogger(CatalogueHundredfoldPriceFixRunner.class);

    /** Audit action and entity of the row that marks the fix as applied. */
    private static final String MARKER_ACTION = "PRICE_X100_FIX";
    /**
     * The marker row is recorded against this entity with id 0, because it covers the whole
     * catalogue rather than one row.
     */
    private static final String MARKER_ENTITY = "Catalogue";

    /** Highest affected product id, and the one product in range that is left alone. */
    private static final long MAX_AFFECTED_PRODUCT_ID = 133L;
    /**
     * The id bound is inclusive. #41 is skipped by both UPDATEs and is also a fingerprint product,
     * so its cost stays comparable on later boots.
     */
    private static final long ALREADY_CORRECT_PRODUCT_ID = 41L;

    /**
     * Passed as a SQL parameter, so the multiplication happens in the database on the column's own
     * type.
     */
    private static final BigDecimal FACTOR = new BigDecimal("100");

    /**
     * Expected update counts. A mismatch is only logged, not treated as a
     * second gate.
     */
    private static final int EXPECTED_PRODUCT_ROWS = 132;
    /**
     * These are counts of changed rows. Rows with NULL or non-positive prices are not changed, so,
     * for example, 130 priced products in range give a warning even though the update stands.
     */
    private static final int EXPECTED_PRICE_ROWS   = 132;

    private final JdbcTemplate jdbc;
    private final AuditService auditService;

    public CatalogueHundredfoldPriceFixRunner(JdbcTemplate jdbc, AuditService auditService) {
        this.jdbc = jdbc;
        this.auditService = auditService;
    }

    @Override
    @Transactional
    public void run(String... args) {
        if (alreadyApplied()) {
            log.debug("CatalogueHundredfoldPriceFixRunner: marker present — no-op.");
            return;
        }
        // Only the dataset with the known fingerprint is touched.
        if (!fingerprintMatches()) {
            log.debug("CatalogueHundredfoldPriceFixRunner: catalogue fingerprint does not match this dataset — no-op (this is the expected outcome on every other installation).");
            return;
        }

        // Only positive costs change, so 0.5 becomes 50, while a zero or NULL cost stays as it is.
        int products = jdbc.update(
                "UPDATE products SET cost_price = cost_price * ? "
                + "WHERE id <= ? AND id <> ? AND cost_price IS NOT NULL AND cost_price > 0",
                FACTOR, MAX_AFFECTED_PRODUCT_ID, ALREADY_CORRECT_PRODUCT_ID);

        // Packaging prices are reached through the packaging's product id.
        int prices = jdbc.update(
                "UPDATE packaging_prices SET price = price * ? "
                + "WHERE packaging_id IN ("
                + "  SELECT pk.id FROM product_packagings pk "
                + "  WHERE pk.product_id <= ? AND pk.product_id <> ?"
                + ") AND price IS NOT NULL AND price > 0",
                FACTOR, MAX_AFFECTED_PRODUCT_ID, ALREADY_CORRECT_PRODUCT_ID);

        if (products != EXPECTED_PRODUCT_ROWS || prices != EXPECTED_PRICE_ROWS) {
            // Not an abort: the rows are already updated.
            log.warn("CatalogueHundredfoldPriceFixRunner: changed {} products and {} prices, expected {} and {}. "
                    + "The change WAS applied — verify the catalogue by hand.",
                    products, prices, EXPECTED_PRODUCT_ROWS, EXPECTED_PRICE_ROWS);
        }

        // The marker carries the real counts, factor and range, so the audit log shows exactly
        // what was changed.
        auditService.recordWithSnapshot(MARKER_ENTITY, 0L, MARKER_ACTION,
                Map.of("productsUpdated", products,
                        "pricesUpdated", prices,
                        "factor", FACTOR.toPlainString(),
                        "excludedProductId", ALREADY_CORRECT_PRODUCT_ID,
                        "maxProductId", MAX_AFFECTED_PRODUCT_ID));

        log.info("CatalogueHundredfoldPriceFixRunner: multiplied {} product costs and {} packaging prices by 100 "
                + "(products 1-{} except #{}).",
                products, prices, MAX_AFFECTED_PRODUCT_ID, ALREADY_CORRECT_PRODUCT_ID);
    }

    /**
     * Matches on action alone, so any audit row with PRICE_X100_FIX, whatever its entity, blocks
     * the fix.
     */
    private boolean alreadyApplied() {
        // If audit_logs cannot be queried, this boot is skipped (treated as applied).
        try {
            Integer n = jdbc.queryForObject(
                    "SELECT COUNT(*) FROM audit_logs WHERE action = ?", Integer.class, MARKER_ACTION);
            return n != null && n > 0;
        } catch (Exception e) {
            log.debug("CatalogueHundredfoldPriceFixRunner: audit_logs not queryable yet — skipping this boot: {}",
                    e.getMessage());
            return true;
        }
    }

    /** True only if products #41 and #122 both exist with the expected cost
     *  prices; a failing query counts as no match. */
    private boolean fingerprintMatches() {
        try {
            // Costs are cast to TEXT and parsed as BigDecimal from the string, so the comparison
            // does not depend on which numeric type the driver returns.
            List<Map<String, Object>> rows = jdbc.queryForList(
                    "SELECT id, CAST(cost_price AS TEXT) cost FROM products WHERE id IN (?, ?)",
                    ALREADY_CORRECT_PRODUCT_ID, 122L);
            // Fewer than two rows means one of the products is missing, and the check fails.
            if (rows.size() != 2) return false;
            BigDecimal p41 = null;
            BigDecimal p122 = null;
            for (Map<String, Object> r : rows) {
                long id = ((Number) r.get("id")).longValue();
                Object raw = r.get("cost");
                if (raw == null) return false;               // cost_price NULL: not this dataset
                BigDecimal v = new BigDecimal(String.valueOf(raw));
                // Any id other than 41 is treated as 122, which holds because the query asks for
                // only those two ids.
                if (id == ALREADY_CORRECT_PRODUCT_ID) p41 = v; else p122 = v;
            }
            if (p41 == null || p122 == null) return false;
            // Both bounds are inclusive. A difference exactly equal to the tolerance still passes.
            return within(p41, "1.048951", "0.0001")
                && within(p122, "0.002797", "0.000001");
        } catch (Exception e) {
            log.debug("CatalogueHundredfoldPriceFixRunner: fingerprint check failed — skipping: {}", e.getMessage());
            return false;
        }
    }

    /**
     * compareTo ignores scale, so 1.0489510 and 1.048951 give a difference of zero.
     */
    private static boolean within(BigDecimal actual, String expected, String tolerance) {
        return actual.subtract(new BigDecimal(expected)).abs()
                .compareTo(new BigDecimal(tolerance)) <= 0;
    }
}
