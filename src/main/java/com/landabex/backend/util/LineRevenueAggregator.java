package com.landabex.backend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Per-line revenue/profit accumulator that respects each sale's recorded
 * {@code currencyMode} and {@code currencyRate}. The accumulator buckets line
 * revenue separately by:
 *   <ul>
 *     <li>{@code nativeMatchSum} — line revenue in the SAME currency that the
 *         profit report will display in (no conversion needed); and</li>
 *     <li>{@code otherBaseSum} — line revenue in the OPPOSITE currency, kept
 *         in the system's base currency for the final conversion sweep.</li>
 *   </ul>
 * Splitting native-match from base avoids the round-trip error of
 * native → base → display when the line was rung up in the same currency
 * the report is being viewed in.
 */
public final class LineRevenueAggregator {

    private LineRevenueAggregator() {}

    /**
     * Mutable accumulator threaded through the {@link #accumulate} calls.
     * Instances are not thread-safe.
     */
    public static final class Accumulator {
        private BigDecimal quantitySold = BigDecimal.ZERO;
        private BigDecimal nativeMatchSum = BigDecimal.ZERO;
        private BigDecimal otherBaseSum = BigDecimal.ZERO;

        public BigDecimal getQuantitySold() { return quantitySold; }

        /**
         * Combine native + base into the final display-currency revenue.
         * Delegates to {@link CurrencyReportAggregator#combineNativeMatchAndBase}.
         */
        public BigDecimal getRevenue(String baseCurrency, String displayCurrency, BigDecimal todaysRate) {
            return CurrencyReportAggregator.combineNativeMatchAndBase(
                    nativeMatchSum, otherBaseSum, baseCurrency, displayCurrency, todaysRate);
        }
    }

    /**
     * Add a single line's contribution to the accumulator, mutating it
     * in place. Signs are reversed for RETURN/REFUND sales; other sale
     * types contribute zero.
     *
     * @param acc            the accumulator to mutate
     * @param saleType       SALE / RETURN / REFUND / etc. (controls sign)
     * @param quantity       line quantity
     * @param linePriceQty   pricePerUnit × quantity for this line
     * @param saleSubtotal   sale's subtotal (in sale's currency)
     * @param saleBaseAmount sale's baseAmount (in base currency)
     * @param saleTotalAmount sale's totalAmount (in sale's currency)
     * @param saleCurrencyMode sale's currencyMode (null = base)
     * @param baseCurrency   system base currency
     * @param displayCurrency user's selected display mode
     */
    public static void accumulate(Accumulator acc,
                                   String saleType,
                                   BigDecimal quantity,
                                   BigDecimal linePriceQty,
                                   BigDecimal saleSubtotal,
                                   BigDecimal saleBaseAmount,
                                   BigDecimal saleTotalAmount,
                                   String saleCurrencyMode,
                                   String baseCurrency,
                                   String displayCurrency) {
        int sign = 0;
        if ("SALE".equals(saleType)) sign = 1;
        else if ("RETURN".equals(saleType) || "REFUND".equals(saleType)) sign = -1;

        BigDecimal lineShare = saleSubtotal == null || saleSubtotal.compareTo(BigDecimal.ZERO) == 0
                ? BigDecimal.ZERO
                : linePriceQty.divide(saleSubtotal, 10, RoundingMode.HALF_UP);
        BigDecimal netBase = lineShare.multiply(saleBaseAmount != null ? saleBaseAmount : BigDecimal.ZERO);
        BigDecimal netNative = lineShare.multiply(saleTotalAmount != null ? saleTotalAmount : BigDecimal.ZERO);

        BigDecimal signedQty = quantity.multiply(BigDecimal.valueOf(sign));
        BigDecimal signedNetBase = netBase.multiply(BigDecimal.valueOf(sign));
        BigDecimal signedNetNative = netNative.multiply(BigDecimal.valueOf(sign));

        String effectiveMode = saleCurrencyMode != null ? saleCurrencyMode : baseCurrency;
        boolean sameAsDisplay = effectiveMode.equals(displayCurrency);

        acc.quantitySold = acc.quantitySold.add(signedQty);
        if (sameAsDisplay) {
            acc.nativeMatchSum = acc.nativeMatchSum.add(signedNetNative);
        } else {
            acc.otherBaseSum = acc.otherBaseSum.add(signedNetBase);
        }
    }

    /**
     * Accumulate a line's COST contribution into the same buckets as
     * revenue. Cost is given in BASE currency; for the native-match bucket
     * it is converted to the display currency with the sale's currencyRate.
     *
     * <p>Sign handling mirrors revenue: SALE adds positive, RETURN/REFUND
     * subtract, other sale types contribute zero.
     *
     * @param acc            accumulator
     * @param saleType       SALE / RETURN / REFUND (controls sign)
     * @param costAmount     unit cost × quantity, in BASE currency
     * @param saleCurrencyMode sale's currencyMode (null = base)
     * @param saleCurrencyRate sale's currencyRate (may be null)
     * @param baseCurrency   system base
     * @param displayCurrency user's selected display mode
     */
    public static void accumulateCost(Accumulator acc,
                                       String saleType,
                                       BigDecimal costAmount,
                                       String saleCurrencyMode,
                                       BigDecimal saleCurrencyRate,
                                       String baseCurrency,
                                       String displayCurrency) {
        int sign = 0;
        if ("SALE".equals(saleType)) sign = 1;
        else if ("RETURN".equals(saleType) || "REFUND".equals(saleType)) sign = -1;
        accumulateHistoricalAmount(acc, sign, costAmount, saleCurrencyMode, saleCurrencyRate, baseCurrency, displayCurrency);
    }

    public static void accumulateHistoricalAmount(Accumulator acc,
                                                   int sign,
                                                   BigDecimal amountBase,
                                                   String currencyMode,
                                                   BigDecimal currencyRate,
                                                   String baseCurrency,
                                                   String displayCurrency) {
        BigDecimal signedAmount = amountBase.multiply(BigDecimal.valueOf(sign));
        String effectiveMode = currencyMode != null ? currencyMode : baseCurrency;
        boolean sameAsDisplay = effectiveMode.equals(displayCurrency);

        if (sameAsDisplay) {
            BigDecimal nativeEquivalent = CurrencyConverter.baseToDisplayExact(
                    signedAmount, baseCurrency, displayCurrency, currencyRate);
            acc.nativeMatchSum = acc.nativeMatchSum.add(nativeEquivalent);
        } else {
            acc.otherBaseSum = acc.otherBaseSum.add(signedAmount);
        }
    }
}
