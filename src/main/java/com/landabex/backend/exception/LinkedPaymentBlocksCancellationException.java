package com.landabex.backend.exception;

import java.math.BigDecimal;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when a sale or purchase cannot be cancelled or edited because payments
 * are already linked to it. Carries the linked amount so the caller can show it.
 * Maps to a 409 response.
 */
@ResponseStatus(HttpStatus.CONFLICT)
public class LinkedPaymentBlocksCancellationException extends RuntimeException {

    private final BigDecimal linkedAmount;

    public LinkedPaymentBlocksCancellationException(String message, BigDecimal linkedAmount) {
        super(message);
        this.linkedAmount = linkedAmount;
    }

    public BigDecimal getLinkedAmount() {
        return linkedAmount;
    }
}
