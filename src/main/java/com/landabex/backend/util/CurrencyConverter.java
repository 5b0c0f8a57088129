package com.landabex.backend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Single source of truth for converting between the system's BASE currency
 * (the price-config currency that records historical purchase/sale prices)
 * and the user-selected DISPLAY currency.
 *
 * <h3>Conventions</h3>
 * <ul>
 *   <li>{@code baseCurrency}: typically "USD"; null is treated as "USD".</li>
 *   <li>{@code displayMode}: the user's selected mode (USD or SYP); null
 *       means "use base".</li>
 *   <li>{@code rate}: the exchange rate as decimal: 1 USD = rate SYP.</li>
 * </ul>
 *
 * <h3>Rate handling</h3>
 * When display == base, or the rate is missing, equal to 1 or not positive,
 * the value is returned as-is. Only the USD/SYP axis is converted.
 */
public final class CurrencyConverter {

    private static final int IMPLIED_RATE_SCALE = 6;

    private CurrencyConverter() {}

    /**
     * Convert an amount stored in {@code baseCurrency} to {@code displayMode}.
     * Returns the amount unchanged when no rate is needed (display == base,
     * rate missing, or rate == 1) — never produces 0 as a fallback.
     *
     * <p>Converted output has 2-decimal scale; safe for direct user display.
     */
    public static BigDecimal baseToDisplay(BigDecimal baseAmount,
                                           String baseCurrency,
                                           String displayMode,
                                           BigDecimal rate) {
        if (baseAmount == null) return BigDecimal.ZERO;
        String base = baseCurrency != null ? baseCurrency : "USD";
        String display = displayMode != null ? displayMode : base;
        if (display.equals(base)) return baseAmount;
        if (rate == null || rate.compareTo(BigDecimal.ONE) == 0
                || rate.compareTo(BigDecimal.ZERO) <= 0) {
            // No usable rate — fall back to the base value.
            return baseAmount;
        }
        if ("USD".equals(base)) {
            return baseAmount.multiply(rate).setScale(2, RoundingMode.HALF_UP);
        }
        if ("SYP".equals(base) && "USD".equals(display)) {
            return baseAmount.divide(rate, 2, RoundingMode.HALF_UP);
        }
        return baseAmount;
    }

    /**
     * High-precision variant of {@link #baseToDisplay} for callers that
     * accumulate many rows and round once at the end.
     *
     * <p>For USD→SYP we return {@code baseAmount * rate} without rounding.
     * For SYP→USD we return {@code baseAmount / rate} with a scale of 10.
     * The caller can round to display precision at the end.
     */
    public static BigDecimal baseToDisplayExact(BigDecimal baseAmount,
                                                String baseCurrency,
                                                String displayMode,
                                                BigDecimal rate) {
        if (baseAmount == null) return BigDecimal.ZERO;
        String base = baseCurrency != null ? baseCurrency : "USD";
        String display = displayMode != null ? displayMode : base;
        if (display.equals(base)) return baseAmount;
        if (rate == null || rate.compareTo(BigDecimal.ONE) == 0
                || rate.compareTo(BigDecimal.ZERO) <= 0) {
            return baseAmount;
        }
        if ("USD".equals(base)) {
            // No rounding.
            return baseAmount.multiply(rate);
        }
        if ("SYP".equals(base) && "USD".equals(display)) {
            // Wider scale than the other paths so summed rows keep their digits.
            return baseAmount.divide(rate, 10, RoundingMode.HALF_UP);
        }
        return baseAmount;
    }

    /**
     * Convert an amount stored in {@code displayMode} back to
     * {@code baseCurrency}.
     *
     * <p>Converted output has scale 4.
     */
    public static BigDecimal displayToBase(BigDecimal displayAmount,
                                           String baseCurrency,
                                           String displayMode,
                                           BigDecimal rate) {
        if (displayAmount == null) return BigDecimal.ZERO;
        String base = baseCurrency != null ? baseCurrency : "USD";
        String display = displayMode != null ? displayMode : base;
        if (display.equals(base)) return displayAmount;
        if (rate == null || rate.compareTo(BigDecimal.ONE) == 0
                || rate.compareTo(BigDecimal.ZERO) <= 0) {
            return displayAmount;
        }
        if ("USD".equals(base)) {
            // USD-base, SYP-entry: USD = SYP / rate
            return displayAmount.divide(rate, 4, RoundingMode.HALF_UP);
        }
        if ("SYP".equals(base) && "USD".equals(display)) {
            // SYP-base, USD-entry: SYP = USD * rate
            return displayAmount.multiply(rate).setScale(4, RoundingMode.HALF_UP);
        }
        return displayAmount;
    }

    /**
     * Same as {@link #displayToBase} but with deeper precision (scale 8) for
     * round-trip-sensitive callers.
     */
    public static BigDecimal displayToBaseHighPrecision(BigDecimal displayAmount,
                                                        String baseCurrency,
                                                        String displayMode,
                                                        BigDecimal rate) {
        if (displayAmount == null) return BigDecimal.ZERO;
        String base = baseCurrency != null ? baseCurrency : "USD";
        String display = displayMode != null ? displayMode : base;
        if (display.equals(base)) return displayAmount;
        if (rate == null || rate.compareTo(BigDecimal.ONE) == 0
                || rate.compareTo(BigDecimal.ZERO) <= 0) {
            return displayAmount;
        }
        if ("USD".equals(base)) {
            return displayAmount.divide(rate, 8, RoundingMode.HALF_UP);
        }
        if ("SYP".equals(base) && "USD".equals(display)) {
            return displayAmount.multiply(rate).setScale(8, RoundingMode.HALF_UP);
        }
        return displayAmount;
    }

    /**
     * Compute the implied exchange rate for a transaction recorded in two
     * different currencies. Convention: rate is expressed as SYP-per-USD.
     * That is, {@code 1 USD = rate SYP}. Only the USD↔SYP axis is supported.
     *
     * <p>Returns null if either amount is null/zero, if either currency is
     * null, or if the two currencies are identical (no rate needed).
     *
     * @param baseAmount value in {@code baseCurrency} (the system's price-config currency)
     * @param nativeAmount value in {@code nativeCurrency}
     */
    public static BigDecimal impliedRate(BigDecimal baseAmount, BigDecimal nativeAmount,
                                          String baseCurrency, String nativeCurrency) {
        if (baseAmount == null || nativeAmount == null) return null;
        if (baseCurrency == null || nativeCurrency == null) return null;
        if (nativeCurrency.equals(baseCurrency)) return null;
        if (baseAmount.signum() == 0 || nativeAmount.signum() == 0) return null;

        BigDecimal base = baseAmount.abs();
        BigDecimal nat = nativeAmount.abs();

        // USD-base + SYP-native: rate (SYP/USD) = nativeAmount / baseAmount.
        if ("USD".equals(baseCurrency) && "SYP".equals(nativeCurrency)) {
            return nat.divide(base, IMPLIED_RATE_SCALE, RoundingMode.HALF_UP);
        }
        // SYP-base + USD-native: rate (SYP/USD) = baseAmount / nativeAmount.
        if ("SYP".equals(baseCurrency) && "USD".equals(nativeCurrency)) {
            return base.divide(nat, IMPLIED_RATE_SCALE, RoundingMode.HALF_UP);
        }
        // Other axes: not supported.
        return null;
    }
}
