package com.landabex.backend.exception;

import java.math.BigDecimal;

/**
 * Thrown when an amount has to be resolved before the operation can go on;
 * carries the amount and whether the client is eligible for credit.
 */
public class CashResolutionRequiredException extends RuntimeException {
    private final BigDecimal amount;
    private final boolean creditEligible;

    public CashResolutionRequiredException(String message, BigDecimal amount, boolean creditEligible) {
        super(message);
        this.amount = amount;
        this.creditEligible = creditEligible;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public boolean isCreditEligible() {
        return creditEligible;
    }
}
