/*
 * Row categories that the account statement code in this package uses.
 */
package com.landabex.backend.service.impl.statement;

/**
 * Kind of a row in an account statement.
 */
public enum Kind {
    SALE,
    COUNTER_CASH,
    PAYMENT,
    RETURN,
    REFUND,
    ADJUSTMENT,
    CANCELLED_PAIR
}
