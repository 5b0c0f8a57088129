package com.landabex.backend.service;

import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;

/**
 * The base-vs-native presentation decision for one party's current balance.
 *
 * <p>The balance is given in base currency. The native column is display-only:
 * it is shown only when a single implied rate between the base balance and the
 * native amount exists; otherwise the column falls back to base.
 *
 * <p>Pure and stateless, so the decision can be tested on its own.
 */
record PartyBalanceColumns(BigDecimal amount, String currency, BigDecimal rate) {

    private static final PartyBalanceColumns BLANK = new PartyBalanceColumns(null, null, null);
    private static final PartyBalanceColumns SETTLED = new PartyBalanceColumns(BigDecimal.ZERO, null, null);

    /**
     * @param baseBalance     the signed balance in base currency, or null when there is none
     * @param nativeAmount    the amount in the native currency, or null
     * @param nativeCurrency  that currency, or null
     * @param baseCurrency    the company's base currency — the fallback column
     */
    static PartyBalanceColumns resolve(BigDecimal baseBalance, BigDecimal nativeAmount,
                                       String nativeCurrency, String baseCurrency) {
        if (baseBalance == null) {
            return BLANK; // no balance at all shows blank
        }
        if (baseBalance.signum() == 0) {
            return SETTLED; // exactly zero needs no currency
        }
        PartyBalanceColumns inBase = new PartyBalanceColumns(baseBalance, baseCurrency, null);
        if (nativeAmount == null || nativeCurrency == null) {
            return inBase; // no native amount: show base
        }
        if (nativeCurrency.equals(baseCurrency)) {
            // Native currency is the base currency: nothing to convert.
            return inBase;
        }
        BigDecimal rate = CurrencyConverter.impliedRate(baseBalance, nativeAmount, baseCurrency, nativeCurrency);
        if (rate == null) {
            // No single implied rate for this balance. Show base.
            return inBase;
        }
        return new PartyBalanceColumns(nativeAmount, nativeCurrency, rate);
    }

    /**
     * Trims and upper-cases a currency code. A null or blank code normalises
     * to null — "no seen currency".
     */
    static String normaliseCurrency(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        return raw.trim().toUpperCase();
    }
}
