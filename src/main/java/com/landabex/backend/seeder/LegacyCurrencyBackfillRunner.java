package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.repository.PackagingPriceRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Backfills currency columns left NULL on rows written before the
 * multi-currency columns existed, treating such rows as base-currency
 * rows.
 *
 * <p>Tables touched: {@code sales}, {@code purchases}, {@code payments},
 * {@code client_balance_adjustments}, {@code supplier_balance_adjustments},
 * {@code products}, and the packaging prices (via
 * {@link PackagingPriceRepository#backfillCurrency(String)}).
 *
 * <p>Columns backfilled:
 * <ul>
 *   <li>{@code currency_mode} = baseCurrency, when NULL</li>
 *   <li>{@code currency_rate} = 1, when NULL</li>
 *   <li>{@code base_amount} = {@code total_amount}, when still NULL AND
 *       {@code currency_rate = 1}</li>
 *   <li>{@code paid_amount_display} on sales and purchases, when NULL</li>
 *   <li>{@code products.pricing_currency} = baseCurrency, when NULL on
 *       non-deleted products</li>
 * </ul>
 *
 * <p>Idempotent — every UPDATE here filters on a NULL column, so a
 * second run is a no-op unless new NULL rows appeared.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 10)
@RequiredArgsConstructor
public class LegacyCurrencyBackfillRunner implements CommandLineRunner {

    private final JdbcTemplate              jdbcTemplate;
    private final PackagedClientFeatures    clientFeatures;

    private final PackagingPriceRepository  packagingPriceRepository;

    @Override
    @Transactional
    public void run(String... args) {
        String baseCcy = clientFeatures.getBaseCurrency();

        // Payments first, so the paid-amount subqueries below see their base amounts.
        int paymentsMode  = backfillMode("payments",  baseCcy);
        int paymentsRate  = backfillRate("payments");
        int paymentsBase  = backfillBaseAmount("payments");

        int salesMode     = backfillMode("sales",     baseCcy);
        int salesRate     = backfillRate("sales");
        int salesBase     = backfillBaseAmount("sales");

        // Defensive backfill of paid_amount_display; runs on every boot so rows
        // still missing the value heal themselves.
        int salesPaidDisplay = backfillPaidAmountDisplay("sales", "payments", "sale_id");

        int purchMode     = backfillMode("purchases", baseCcy);
        int purchRate     = backfillRate("purchases");
        int purchBase     = backfillBaseAmount("purchases");
        int purchPaidDisplay = backfillPaidAmountDisplay("purchases", "payments", "purchase_id");

        int clientAdjMode   = backfillMode("client_balance_adjustments",   baseCcy);
        int supplierAdjMode = backfillMode("supplier_balance_adjustments", baseCcy);

        // Products without a pricing currency get the base currency: their price
        // is taken to be a base-currency amount.
        int prodPricingCcy = backfillProductPricingCurrency(baseCcy);

        // Packaging prices without a currency get the base currency too.
        int packagingPriceCcy = packagingPriceRepository.backfillCurrency(baseCcy);

        int total = salesMode + salesRate + salesBase + salesPaidDisplay
                  + purchMode + purchRate + purchBase + purchPaidDisplay
                  + paymentsMode + paymentsRate + paymentsBase
                  + clientAdjMode + supplierAdjMode
                  + prodPricingCcy + packagingPriceCcy;

        if (total > 0) {
            log.info("Currency backfill: sales — mode={}, rate={}, base_amount={}, paid_display={}; "
                   + "purchases — mode={}, rate={}, base_amount={}, paid_display={}; "
                   + "payments — mode={}, rate={}, base_amount={}; "
                   + "client_balance_adjustments — mode={}; supplier_balance_adjustments — mode={}; "
                   + "products — pricing_currency={}; packaging_prices — currency={} (baseCurrency={})",
                    salesMode, salesRate, salesBase, salesPaidDisplay,
                    purchMode, purchRate, purchBase, purchPaidDisplay,
                    paymentsMode, paymentsRate, paymentsBase,
                    clientAdjMode, supplierAdjMode,
                    prodPricingCcy, packagingPriceCcy, baseCcy);
        } else {
            log.debug("Currency backfill: nothing to fix.");
        }
    }

    private int backfillMode(String table, String baseCurrency) {
        // jdbcTemplate.update returns the affected row count (zero on the already-clean path).
        return jdbcTemplate.update(
                "UPDATE " + table + " SET currency_mode = ? WHERE currency_mode IS NULL",
                baseCurrency);
    }

    private int backfillRate(String table) {
        // A row without a rate is treated as a base-currency row (rate 1).
        return jdbcTemplate.update(
                "UPDATE " + table + " SET currency_rate = 1 WHERE currency_rate IS NULL");
    }

    private int backfillBaseAmount(String table) {
        // Runs AFTER backfillRate so legacy rows carry a rate of 1. Rows with any other
        // rate are left alone rather than given a synthetic base amount.
        return jdbcTemplate.update(
                "UPDATE " + table + " "
                + "SET base_amount = total_amount "
                + "WHERE base_amount IS NULL AND currency_rate = 1");
    }

    private int backfillProductPricingCurrency(String baseCurrency) {
        return jdbcTemplate.update(
                "UPDATE products SET pricing_currency = ? "
                + "WHERE pricing_currency IS NULL AND deleted = 0",
                baseCurrency);
    }

    private int backfillPaidAmountDisplay(String table, String paymentsTable, String fkColumn) {
        // Derives the paid share in the document's own currency: total_amount scaled by
        // (paid_amount, or base_amount when NULL, minus the base amounts of the document's
        // non-cancelled payments), floored at 0 and divided by base_amount. Rows without a
        // usable base_amount take total_amount as is.
        String sql = "UPDATE " + table
                + " SET paid_amount_display = ("
                + "  CASE "
                + "    WHEN base_amount IS NULL OR base_amount = 0 THEN total_amount "
                + "    ELSE total_amount * MAX("
                + "      COALESCE(paid_amount, base_amount) - "
                + "      COALESCE(("
                + "        SELECT SUM(p.base_amount) FROM " + paymentsTable + " p "
                + "        WHERE p." + fkColumn + " = " + table + ".id "
                + "        AND p.status <> 'CANCELLED'"
                + "      ), 0),"
                + "     0) / base_amount "
                + "  END"
                + ") WHERE paid_amount_display IS NULL";
        return jdbcTemplate.update(sql);
    }
}
