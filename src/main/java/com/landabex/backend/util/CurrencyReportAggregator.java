/*
 * Static helpers that turn report query results and per-currency amounts into single
 * display-currency figures. The combine methods round amounts already in display currency to two
 * decimals themselves and leave every other amount to CurrencyConverter. FxGainLossCalculator
 * relies on this when it values cash buckets in base currency.
 */
package com.landabex.backend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * Multi-currency aggregation policies for reports.
 */
public final class CurrencyReportAggregator {

    private CurrencyReportAggregator() {}

    /**
     * Pick the first row from a query result, or a (0, 0) row when there is none.
     */
    public static Object[] firstRow(List<Object[]> rows) {
        // With no rows a two-cell row of zeros is returned, so a caller reading cells 0 and 1 sees
        // zero.
        return !rows.isEmpty() ? rows.get(0) : new Object[] { BigDecimal.ZERO, BigDecimal.ZERO };
    }

    /**
     * Like {@link #firstRow} but null-safe: returns null when no row exists, so the
     * caller can tell "no rows" from "rows summing to zero".
     */
    public static Object[] firstRowOrNull(List<Object[]> rows) {
        return (rows == null || rows.isEmpty()) ? null : rows.get(0);
    }

    /**
     * Combine two cash buckets into one display-currency value:
     *
     * <blockquote><pre>
     *   display = sum(native-matching amounts) + baseToDisplay(otherBase)
     * </pre></blockquote>
     *
     * <p>Null sums count as zero.
     */
    public static BigDecimal combineNativeMatchAndBase(
            BigDecimal nativeMatchSum, BigDecimal otherBaseSum,
            String baseCurrency, String displayCurrency, BigDecimal todaysRate) {
        BigDecimal matching = nativeMatchSum != null ? nativeMatchSum : BigDecimal.ZERO;
        BigDecimal base = otherBaseSum != null ? otherBaseSum : BigDecimal.ZERO;
        // Only the native-matching sum is rounded here, half up to two decimals, e.g. 10.005
        // becomes 10.01; the base part is added as CurrencyConverter returns it.
        return matching.setScale(2, java.math.RoundingMode.HALF_UP)
                .add(CurrencyConverter.baseToDisplay(base, baseCurrency, displayCurrency, todaysRate));
    }

    /**
     * Sum each {@code (currencyMode, nativeAmount)} bucket independently: buckets already
     * in the display currency are added as they are, every other bucket is converted from
     * its own currency to base and then to display, using the current rate.
     */
    public static BigDecimal combineCurrentHoldingsByCurrency(
            Map<String, BigDecimal> nativeAmountsByMode,
            String baseCurrency,
            String displayCurrency,
            BigDecimal todaysRate) {
        // A null map means no holdings and totals zero; a null bucket value also counts as zero.
        if (nativeAmountsByMode == null) return BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<String, BigDecimal> e : nativeAmountsByMode.entrySet()) {
            String bucketMode = e.getKey();
            BigDecimal nativeValue = e.getValue() != null ? e.getValue() : BigDecimal.ZERO;
            // Keys are compared to displayCurrency exactly, so a bucket matches only if its code
            // is spelled the same way.
            if (bucketMode.equals(displayCurrency)) {
                total = total.add(nativeValue.setScale(2, java.math.RoundingMode.HALF_UP));
            } else {
                // Base equivalent under the bucket's currency, then to
                // display under today's rate.
                BigDecimal baseEquivalent = CurrencyConverter.displayToBase(
                        nativeValue, baseCurrency, bucketMode, todaysRate);
                // The bucket's own currency is passed as the display side of displayToBase, and
                // the same todaysRate is used for both steps and for every non-display bucket.
                total = total.add(CurrencyConverter.baseToDisplay(
                        baseEquivalent, baseCurrency, displayCurrency, todaysRate));
            }
        }
        return total;
    }
}
