package com.landabex.backend.util;

import java.math.BigDecimal;

/**
 * Tolerance rule for "this purchase is effectively fully paid."
 *
 * <p>The tolerance below absorbs sub-cent rounding residuals. Callers
 * should use this helper instead of comparing directly.
 */
public final class PaymentTolerance {

    /**
     * 0.01 in the amount's currency. Residuals up to this value are treated
     * as zero by {@link #isFullyPaid}.
     */
    public static final BigDecimal FULLY_PAID_EPSILON = new BigDecimal("0.01");

    private PaymentTolerance() {}

    /**
     * Returns true if the residual {@code baseAmount - paidAmount} is
     * ≤ {@link #FULLY_PAID_EPSILON}. Negative residual (overpayment) returns
     * true. Null amounts count as zero.
     */
    public static boolean isFullyPaid(BigDecimal baseAmount, BigDecimal paidAmount) {
        if (baseAmount == null) baseAmount = BigDecimal.ZERO;
        if (paidAmount == null) paidAmount = BigDecimal.ZERO;
        BigDecimal outstanding = baseAmount.subtract(paidAmount);
        return outstanding.compareTo(FULLY_PAID_EPSILON) <= 0;
    }
}
