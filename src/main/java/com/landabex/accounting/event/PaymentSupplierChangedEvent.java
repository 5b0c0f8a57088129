package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a payment is reassigned to a different supplier.
 */
public class PaymentSupplierChangedEvent extends ApplicationEvent {

    private final Long paymentId;

    public PaymentSupplierChangedEvent(Object source, Long paymentId) {
        super(source);
        this.paymentId = paymentId;
    }

    public Long getPaymentId() {
        return paymentId;
    }
}
