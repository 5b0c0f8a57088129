package com.landabex.backend.util;

import java.math.BigDecimal;

/**
 * Tolerance rule for "these two money amounts are the same."
 *
 * <p>Amounts are stored at four decimals and pass through currency conversions, so two figures
 * that should agree can differ by a sub-cent rounding residual. Callers use this helper instead
 * of comparing directly, e.g. to decide whether a cost was really changed, whether a balance is
 * settled, or whether a ledger figure agrees with a statement.
 */
public final class MoneyTolerance {

    /**
     * 0.01 in the amounts' currency, the same as {@link PaymentTolerance#FULLY_PAID_EPSILON}.
     * Differences up to this value are treated as zero by {@link #isUnchanged}.
     */
    public static final BigDecimal UNCHANGED_EPSILON = new BigDecimal("0.01");

    private MoneyTolerance() {}

    /**
     * Returns true if {@code |a - b|} is ≤ {@link #UNCHANGED_EPSILON}. Null amounts count as zero.
     */
    public static boolean isUnchanged(BigDecimal a, BigDecimal b) {
        if (a == null) a = BigDecimal.ZERO;
        if (b == null) b = BigDecimal.ZERO;
        return a.subtract(b).abs().compareTo(UNCHANGED_EPSILON) <= 0;
    }
}
