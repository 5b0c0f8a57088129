/*
 * Computes the foreign-exchange figure for profit reporting in two steps. cashFxGainLossBase
 * values the opening and closing cash buckets in base currency through CurrencyReportAggregator
 * and treats whatever the period flows do not explain as FX. fxLineInDisplay then turns that into
 * the line shown in the chosen display currency.
 */
package com.landabex.backend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

/**
 * FX gain/loss math for the Profit &amp; Loss report. Two numbers:
 *
 * <ol>
 *   <li>{@link #cashFxGainLossBase} — derived FX on the cash bucket from
 *       opening + closing balances + period flows.</li>
 *   <li>{@link #fxLineInDisplay} — the FX line expressed in display currency,
 *       rounded to two decimals.</li>
 * </ol>
 */
public final class FxGainLossCalculator {

    private FxGainLossCalculator() {}

    /**
     * Derived FX gain/loss on the full cash bucket. Returns 0 when no
     * foreign currency was held in either the opening or the closing bucket.
     *
     * <p><b>Tolerance:</b> discards residuals within {@code 0.01} of zero to
     * absorb rounding noise.
     *
     * <p>A null {@code periodFlowsBase} counts as no flows.
     */
    public static BigDecimal cashFxGainLossBase(
            Map<String, BigDecimal> openingNative,
            Map<String, BigDecimal> closingNative,
            BigDecimal openingRate, BigDecimal closingRate,
            BigDecimal periodFlowsBase, String baseCurrency) {
        boolean heldForeign = holdsForeignCurrency(openingNative, baseCurrency)
                || holdsForeignCurrency(closingNative, baseCurrency);
        // Skips all valuation when both dates hold only base-currency or zero buckets.
        if (!heldForeign) return BigDecimal.ZERO;

        // Passing baseCurrency as the display currency values each bucket in base, with
        // base-currency buckets added as they are after rounding.
        BigDecimal closingValuation = CurrencyReportAggregator.combineCurrentHoldingsByCurrency(
                closingNative, baseCurrency, baseCurrency, closingRate);
        BigDecimal openingValuation = CurrencyReportAggregator.combineCurrentHoldingsByCurrency(
                openingNative, baseCurrency, baseCurrency, openingRate);
        BigDecimal flows = periodFlowsBase != null ? periodFlowsBase : BigDecimal.ZERO;

        // Example: a closing valuation of 1050, opening of 1000 and flows of 40 give FX 10; a
        // result of 0.004 drops to zero, while exactly 0.01 is kept because the test is strictly
        // below.
        BigDecimal fx = closingValuation.subtract(openingValuation).subtract(flows);
        return fx.abs().compareTo(MoneyTolerance.UNCHANGED_EPSILON) < 0 ? BigDecimal.ZERO : fx;
    }

    /**
     * FX gain/loss line in display currency. Two branches:
     * <ul>
     *   <li>no display currency, or display == base → return {@code fxBase}.</li>
     *   <li>otherwise → convert {@code netProfitBase} to display at the closing
     *       rate and subtract {@code netBeforeFxDisplay}.</li>
     * </ul>
     */
    public static BigDecimal fxLineInDisplay(
            BigDecimal fxBase, BigDecimal netProfitBase, BigDecimal netBeforeFxDisplay,
            String baseCurrency, String displayCurrency, BigDecimal closingRate) {
        // When no conversion is needed the base figure is used directly, rounded half up to two
        // decimals.
        if (displayCurrency == null || displayCurrency.equals(baseCurrency)) {
            return fxBase.setScale(2, java.math.RoundingMode.HALF_UP);
        }
        BigDecimal netProfitDisplay = CurrencyConverter.baseToDisplay(
                netProfitBase, baseCurrency, displayCurrency, closingRate);
        // Here the FX line is whatever separates net profit at the closing rate from the pre-FX
        // display total, e.g. 500.00 minus 480.25 gives 19.75, so fxBase is not used on this
        // branch.
        return netProfitDisplay.subtract(netBeforeFxDisplay).setScale(2, java.math.RoundingMode.HALF_UP);
    }

    private static boolean holdsForeignCurrency(Map<String, BigDecimal> nativeAmounts, String baseCurrency) {
        if (nativeAmounts == null) return false;
        // A bucket counts as foreign only when its key differs from baseCurrency and its value is
        // non-null and non-zero.
        return nativeAmounts.entrySet().stream().anyMatch(e ->
                !e.getKey().equals(baseCurrency) && e.getValue() != null && e.getValue().signum() != 0);
    }
}
