package com.landabex.backend.seeder;

import com.landabex.backend.service.AuditService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Idempotent, conservative backfill that removes a cancelled purchase's contribution from a
 * product's weighted-average {@code costPrice}.
 *
 * <h3>SAFETY FIRST</h3>
 * This recomputes a product's moving-average cost, so a wrong number would silently corrupt
 * reported {@code costPrice} in live data. Every candidate is re-checked against a set of
 * explicit guard rails BEFORE writing. ANY ambiguity skips the product untouched — the backfill
 * is never allowed to guess.
 *
 * <h3>The recompute formula (only ever run when every guard holds)</h3>
 * <pre>
 *   this_purchase_unit_cost = SUM(qty * conversionFactor * costPerItem) / baseUnitsRemoved
 *   stock_before_cancellation = current_stock + baseUnitsRemoved
 *   total_value = stock_before_cancellation * costPrice_now - baseUnitsRemoved * this_purchase_unit_cost
 *   reverted_cost = total_value / current_stock
 * </pre>
 *
 * <p>{@code ProductPackaging} rows are NOT touched — only the root product's base
 * {@code costPrice} is reverted.
 *
 * <h3>Guards — every one must hold, else skip with a logged reason</h3>
 * <ul>
 *   <li>Exactly ONE distinct cancelled purchase contains the product.</li>
 *   <li>No {@code RECEIVED} purchase for that product has a {@code purchase_date} later than
 *       (or, on the same date, a higher {@code id} than) the cancelled purchase.</li>
 *   <li>No journal entry with {@code reference_type = 'COST_ADJUSTMENT'} and
 *       {@code reference_id = productId} exists — ANY such adjustment is treated as
 *       potentially-later meddling.</li>
 *   <li>The cancelled lines have positive base units and cost, remaining stock and current cost
 *       are &gt; 0, and the recomputed cost is non-negative.</li>
 * </ul>
 *
 * <p>Recorded via {@link AuditService#recordWithSnapshot} ({@code entityType=Product},
 * action {@code COST_BACKFILL} or {@code COST_BACKFILL_SKIP}); products with either record are not
 * checked again. Never touches {@code purchases}/{@code purchase_items}/{@code payments} rows.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 5)
@Profile("desktop")
@RequiredArgsConstructor
@Slf4j
public class PurchaseCancellationCostBackfillRunner implements CommandLineRunner {

  private final JdbcTemplate jdbcTemplate;
  private final TransactionTemplate transactionTemplate;
  private final AuditService auditService;

  @Override
  public void run(String... args) {
    // Only products not already checked (either fixed or deliberately skipped) on a prior boot.
    final var candidateProductIds =
        jdbcTemplate.queryForList(
            "SELECT DISTINCT pi.product_id "
                + "FROM purchase_items pi "
                + "JOIN purchases p ON p.id = pi.purchase_id "
                + "JOIN products prod ON prod.id = pi.product_id "
                + "WHERE p.status = 'CANCELLED' "
                + "AND prod.deleted = 0 "
                + "AND NOT EXISTS ("
                + "  SELECT 1 FROM audit_logs al "
                + "  WHERE al.entity_type = 'Product' AND al.entity_id = pi.product_id "
                + "  AND al.action IN ('COST_BACKFILL', 'COST_BACKFILL_SKIP'))",
            Long.class);

    if (candidateProductIds.isEmpty()) {
      log.debug("Purchase-cancellation cost backfill: nothing to check.");
      return;
    }

    int fixed = 0;
    int skipped = 0;
    for (final Long productId : candidateProductIds) {
      try {
        final boolean wasFixed = transactionTemplate.execute(status -> processProduct(productId));
        if (wasFixed) {
          fixed++;
        } else {
          skipped++;
        }
      } catch (final Exception e) {
        log.error("Cost backfill failed for product {}: {}", productId, e.getMessage(), e);
      }
    }
    log.info(
        "Purchase-cancellation cost backfill: fixed={}, skipped={} (of {} candidates)",
        fixed,
        skipped,
        candidateProductIds.size());
  }

  /** @return true if the product's costPrice was corrected, false if deliberately skipped. */
  private boolean processProduct(final Long productId) {
    final List<Map<String, Object>> cancelledPurchases =
        jdbcTemplate.queryForList(
            "SELECT DISTINCT pur.id, pur.purchase_date "
                + "FROM purchase_items pi "
                + "JOIN purchases pur ON pur.id = pi.purchase_id "
                + "WHERE pi.product_id = ? AND pur.status = 'CANCELLED'",
            productId);

    if (cancelledPurchases.size() != 1) {
      skip(productId, "product has " + cancelledPurchases.size() + " distinct cancelled purchases — needs manual review, not auto-replayable");
      return false;
    }
    final Long cancelledPurchaseId = ((Number) cancelledPurchases.get(0).get("id")).longValue();
    final Object cancelledDate = cancelledPurchases.get(0).get("purchase_date");

    final Integer laterActivePurchases =
        jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM purchase_items pi JOIN purchases pur ON pur.id = pi.purchase_id "
                + "WHERE pi.product_id = ? AND pur.status = 'RECEIVED' "
                + "AND (pur.purchase_date > ? OR (pur.purchase_date = ? AND pur.id > ?))",
            Integer.class,
            productId,
            cancelledDate,
            cancelledDate,
            cancelledPurchaseId);
    if (laterActivePurchases != null && laterActivePurchases > 0) {
      skip(productId, "a later active purchase exists — current cost no longer reflects only the cancelled purchase's contribution");
      return false;
    }

    final Integer manualCostAdjustments =
        jdbcTemplate.queryForObject(
            "SELECT COUNT(*) FROM acc_journal_entries WHERE reference_type = 'COST_ADJUSTMENT' AND reference_id = ?",
            Integer.class,
            productId);
    if (manualCostAdjustments != null && manualCostAdjustments > 0) {
      skip(productId, "product has a manual cost adjustment on record — can't prove it predates the cancellation, left alone");
      return false;
    }

    // Base-unit quantity and total cost of the cancelled purchase's lines for this product.
    final Map<String, Object> cancelledLine =
        jdbcTemplate.queryForMap(
            "SELECT SUM(pi.quantity * COALESCE(pp.conversion_factor, 1)) AS base_units, "
                + "       SUM(pi.quantity * COALESCE(pp.conversion_factor, 1) * pi.cost_per_item) AS total_cost "
                + "FROM purchase_items pi LEFT JOIN product_packagings pp ON pp.id = pi.packaging_id "
                + "WHERE pi.purchase_id = ? AND pi.product_id = ?",
            cancelledPurchaseId,
            productId);
    final BigDecimal baseUnitsRemoved = toBigDecimal(cancelledLine.get("base_units"));
    final BigDecimal totalCancelledCost = toBigDecimal(cancelledLine.get("total_cost"));
    if (baseUnitsRemoved == null || baseUnitsRemoved.compareTo(BigDecimal.ZERO) <= 0
        || totalCancelledCost == null || totalCancelledCost.compareTo(BigDecimal.ZERO) <= 0) {
      skip(productId, "cancelled purchase has no usable cost/quantity data");
      return false;
    }
    final BigDecimal thisPurchaseUnitCost =
        totalCancelledCost.divide(baseUnitsRemoved, 6, RoundingMode.HALF_UP);

    final Map<String, Object> product =
        jdbcTemplate.queryForMap(
            "SELECT cost_price, quantity_in_stock FROM products WHERE id = ?", productId);
    final BigDecimal stockNow = toBigDecimal(product.get("quantity_in_stock"));
    final BigDecimal currentWac = toBigDecimal(product.get("cost_price"));
    if (stockNow == null || stockNow.compareTo(BigDecimal.ZERO) <= 0
        || currentWac == null || currentWac.compareTo(BigDecimal.ZERO) <= 0) {
      skip(productId, "no remaining stock (or no cost) to safely re-price");
      return false;
    }

    final BigDecimal stockBeforeCancellation = stockNow.add(baseUnitsRemoved);
    final BigDecimal totalValue =
        stockBeforeCancellation
            .multiply(currentWac)
            .subtract(baseUnitsRemoved.multiply(thisPurchaseUnitCost));
    final BigDecimal revertedCost = totalValue.divide(stockNow, 6, RoundingMode.HALF_UP);
    if (revertedCost.compareTo(BigDecimal.ZERO) < 0) {
      skip(productId, "computed reversal would be negative — left alone");
      return false;
    }

    jdbcTemplate.update("UPDATE products SET cost_price = ? WHERE id = ?", revertedCost, productId);

    final Map<String, Object> snapshot = new HashMap<>();
    snapshot.put("cancelledPurchaseId", cancelledPurchaseId);
    snapshot.put("oldCostPrice", currentWac);
    snapshot.put("newCostPrice", revertedCost);
    snapshot.put("baseUnitsReversed", baseUnitsRemoved);
    auditService.recordWithSnapshot("Product", productId, "COST_BACKFILL", snapshot);
    log.info("Cost backfill: product {} costPrice {} -> {} (reversed cancelled purchase {})",
        productId, currentWac, revertedCost, cancelledPurchaseId);
    return true;
  }

  private void skip(final Long productId, final String reason) {
    log.warn("Cost backfill skipped for product {}: {}", productId, reason);
    auditService.recordWithSnapshot(
        "Product", productId, "COST_BACKFILL_SKIP", java.util.Map.of("reason", reason));
  }

  private static BigDecimal toBigDecimal(final Object value) {
    if (value == null) {
      return null;
    }
    if (value instanceof BigDecimal bd) {
      return bd;
    }
    if (value instanceof Number n) {
      return BigDecimal.valueOf(n.doubleValue());
    }
    return new BigDecimal(value.toString());
  }
}
