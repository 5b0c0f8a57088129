/*
 * Spring application event carrying only the posted payment's id, so a listener reloads the
 * payment from it.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a payment is posted.
 */
public class PaymentPostedEvent extends ApplicationEvent {

    private final Long paymentId;

    public PaymentPostedEvent(Object source, Long paymentId) {
        super(source);
        this.paymentId = paymentId;
    }

    public Long getPaymentId() {
        return paymentId;
    }
}
