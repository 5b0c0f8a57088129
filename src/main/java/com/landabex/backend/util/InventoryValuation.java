package com.landabex.backend.util;

import java.math.BigDecimal;
import java.util.List;

/**
 * Single source of truth for inventory valuation.
 */
public final class InventoryValuation {

    private InventoryValuation() {}

    /**
     * Sum all (value × quantity) products across the inventory rows,
     * converted into {@code baseCurrency} using {@code effectiveRate}.
     * Rows with a missing value or quantity are skipped.
     *
     * @param rows          inventory rows
     * @param valueIdx      index of the unit value column
     * @param qtyIdx        index of the quantity column
     * @param currencyIdx   index of the value's currency column
     * @param baseCurrency  the price-config currency (e.g. "USD").
     * @param effectiveRate the rate to use when converting non-base
     *                      currency rows into base. May be null — rows
     *                      are then added as-is.
     * @return the summed value in base currency.
     */
    public static BigDecimal sumInBase(List<Object[]> rows,
                                        int valueIdx,
                                        int qtyIdx,
                                        int currencyIdx,
                                        String baseCurrency,
                                        BigDecimal effectiveRate) {
        if (rows == null || rows.isEmpty()) return BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (Object[] r : rows) {
            if (r == null) continue;
            BigDecimal value = asBigDecimal(r[valueIdx]);
            BigDecimal qty = asBigDecimal(r[qtyIdx]);
            String pc = asString(r[currencyIdx]);
            if (value == null || qty == null) continue;

            BigDecimal lineValue = value.multiply(qty);
            if (pc != null && !pc.equalsIgnoreCase(baseCurrency)) {
                lineValue = CurrencyConverter.displayToBase(
                        lineValue, baseCurrency, pc, effectiveRate);
            }
            total = total.add(lineValue);
        }
        return total;
    }

    private static BigDecimal asBigDecimal(Object o) {
        if (o == null) return null;
        if (o instanceof BigDecimal bd) return bd;
        if (o instanceof Number n) return BigDecimal.valueOf(n.doubleValue());
        return null;
    }

    private static String asString(Object o) {
        return o == null ? null : o.toString();
    }

}
