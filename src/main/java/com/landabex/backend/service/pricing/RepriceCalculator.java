package com.landabex.backend.service.pricing;

import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Pure calculation for bulk repricing: no Spring, no DB, no I/O — just
 * money math and branching.
 *
 * <p>{@link Product#getCostPrice()} and the SET_TO amount are per base
 * unit; both are multiplied by the row's packaging conversion factor
 * before being used as a price for that packaging.
 *
 * <p>For each (product, packaging) row this classifies the row as a
 * create, an update, or a skip (with reason).
 *
 * <p>What this does NOT do:
 * <ul>
 *   <li>Round to business price rounding rules.
 *   <li>Convert currency (mismatching currencies are skipped instead).
 * </ul>
 */
public final class RepriceCalculator {

    private RepriceCalculator() {}

    /** Decimal places of the computed new price. */
    public static final int PRICE_SCALE = 6;
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    public enum RepriceBasis { COST, CURRENT_PRICE }

    /**
     * PERCENTAGE/FIXED transform a basis price. SET_TO ignores the
     * existing price: every selected row gets the amount, scaled by the
     * packaging's conversion factor.
     */
    public enum RepriceMode { PERCENTAGE, FIXED, SET_TO }

    public enum SkipReason {
        /** Basis COST but the product's cost price is unset or zero. */
        COST_IS_ZERO,
        /** Basis COST but the product's pricing currency differs from the row's currency. */
        CURRENCY_MISMATCH,
        /** No price row, and basis CURRENT_PRICE gives nothing to start from. */
        NO_PRICE_CONFIGURED,
        /** System products are never repriced in bulk. */
        SYSTEM_PRODUCT,
        /** The computed new price equals the old one. */
        NO_CHANGE,
        /** The computed price is zero or below. Refused, never clamped. */
        WOULD_BE_NON_POSITIVE,
        /** No adjustment was supplied; never emitted by {@link #decide}. */
        NO_ADJUSTMENT_SUPPLIED,
        /** The existing price row's currency differs from the product's pricing currency. */
        PRICE_CURRENCY_CONFLICT
    }

    /**
     * One price row's verdict.
     *
     * @param costUsed cost already multiplied by the row's conversion
     *        factor; null unless basis COST computed it
     * @param oldPrice null when the row does not yet exist (a create)
     * @param skipReason null for applied rows
     */
    public record RepriceRow(
            Long productId,
            String productName,
            Long packagingId,
            String packagingName,
            String currency,
            BigDecimal costUsed,
            BigDecimal oldPrice,
            BigDecimal newPrice,
            SkipReason skipReason) {

        /** Applied rows with no existing price are creates. */
        public boolean createsRow() {
            return skipReason == null && oldPrice == null;
        }
    }

    /**
     * Computes one row. Pure: same inputs, same answer.
     *
     * @param price this packaging's price-list row; null when none
     */
    public static RepriceRow decide(
            Product product,
            ProductPackaging packaging,
            PackagingPrice price,
            RepriceBasis basis,
            RepriceMode mode,
            BigDecimal amount,
            String baseCurrency) {

        // The row's currency is the price's currency; the product's
        // pricing currency (or base) when there is no price row yet.
        String rowCurrency = (price == null)
                ? orBase(product.getPricingCurrency(), baseCurrency)
                : orBase(price.getCurrency(), baseCurrency);
        BigDecimal oldPrice = (price == null) ? null : price.getPrice();

        // System products are never touched by bulk repricing.
        if (product.isSystem()) {
            return row(product, packaging, rowCurrency,
                    null, oldPrice, null, SkipReason.SYSTEM_PRODUCT);
        }

        // A row priced in one currency while the product is priced in
        // another is a conflict, not something to compute across.
        if (price != null
                && !orBase(product.getPricingCurrency(), baseCurrency).equals(rowCurrency)) {
            return row(product, packaging, rowCurrency,
                    null, oldPrice, null, SkipReason.PRICE_CURRENCY_CONFLICT);
        }

        // No row to convert, no cost to use: nothing to reprice.
        if (price == null && mode != RepriceMode.SET_TO && basis != RepriceBasis.COST) {
            return row(product, packaging, rowCurrency,
                    null, null, null, SkipReason.NO_PRICE_CONFIGURED);
        }

        // SET_TO: every selected row is driven by the one amount, in its
        // own currency; no exchange-rate arithmetic happens here.
        if (mode == RepriceMode.SET_TO) {
            BigDecimal target = amount.multiply(packaging.getConversionFactor())
                    .setScale(PRICE_SCALE, RoundingMode.HALF_UP);
            // A non-positive target is refused, never clamped.
            if (target.signum() <= 0) {
                return row(product, packaging, rowCurrency,
                        null, oldPrice, target, SkipReason.WOULD_BE_NON_POSITIVE);
            }
            if (oldPrice != null && target.compareTo(oldPrice) == 0) {
                return row(product, packaging, rowCurrency,
                        null, oldPrice, target, SkipReason.NO_CHANGE);
            }
            return row(product, packaging, rowCurrency,
                    null, oldPrice, target, null);
        }

        // 1. The base for the adjustment: per-base-unit cost scaled to the
        //    packaging, or the current per-packaging price.
        BigDecimal cost = null;
        BigDecimal basisPrice;
        if (basis == RepriceBasis.COST) {
            BigDecimal perBaseUnit = product.getCostPrice();
            if (perBaseUnit == null || perBaseUnit.signum() == 0) {
                return row(product, packaging, rowCurrency,
                        BigDecimal.ZERO, oldPrice, null, SkipReason.COST_IS_ZERO);
            }
            cost = perBaseUnit.multiply(packaging.getConversionFactor())
                    .setScale(PRICE_SCALE, RoundingMode.HALF_UP);

            // The cost is in the product's currency, but the computed
            // price lands in the row's currency; never mix the two.
            String costCurrency = orBase(product.getPricingCurrency(), baseCurrency);
            if (!costCurrency.equals(rowCurrency)) {
                // The cost is known here, so it is still reported.
                return row(product, packaging, rowCurrency,
                        cost, oldPrice, null, SkipReason.CURRENCY_MISMATCH);
            }
            basisPrice = cost;
        } else {
            basisPrice = oldPrice; // non-null — guaranteed by the check above
        }

        // 2. The adjustment.
        BigDecimal newPrice;
        if (mode == RepriceMode.PERCENTAGE) {
            // basisPrice × (100 + amount) / 100. +50 → ×1.5,
            // −10 → ×0.9.
            newPrice = basisPrice.multiply(HUNDRED.add(amount))
                    .divide(HUNDRED, PRICE_SCALE, RoundingMode.HALF_UP);
        } else {
            newPrice = basisPrice.add(amount).setScale(PRICE_SCALE, RoundingMode.HALF_UP);
        }

        // 3. The guards.
        if (newPrice.signum() <= 0) {
            return row(product, packaging, rowCurrency,
                    cost, oldPrice, newPrice, SkipReason.WOULD_BE_NON_POSITIVE);
        }
        // compareTo ignores scale, so an equal value at a different
        // scale is still a no-op.
        if (oldPrice != null && newPrice.compareTo(oldPrice) == 0) {
            return row(product, packaging, rowCurrency,
                    cost, oldPrice, newPrice, SkipReason.NO_CHANGE);
        }
        return row(product, packaging, rowCurrency, cost, oldPrice, newPrice, null);
    }

    public static String orBase(String currency, String baseCurrency) {
        return (currency == null || currency.isBlank()) ? baseCurrency : currency;
    }

    private static RepriceRow row(
            Product p, ProductPackaging pk, String currency,
            BigDecimal costUsed, BigDecimal oldPrice,
            BigDecimal newPrice, SkipReason skipReason) {
        return new RepriceRow(p.getId(), p.getName(), pk.getId(), pk.getName(),
                currency, costUsed, oldPrice, newPrice, skipReason);
    }
}
