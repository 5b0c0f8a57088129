/*
 * Spring application event that carries only the cancelled payment's id, so a listener must reload
 * the payment itself.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a payment is cancelled.
 */
public class PaymentCancelledEvent extends ApplicationEvent {

    private final Long paymentId;

    public PaymentCancelledEvent(Object source, Long paymentId) {
        super(source);
        this.paymentId = paymentId;
    }

    public Long getPaymentId() {
        return paymentId;
    }
}
