/*
 * Spring application event carrying only the posted shareholder transaction's id; the source
 * passed up to EventObject must not be null, or construction throws.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a shareholder transaction is posted.
 */
public class ShareholderTransactionPostedEvent extends ApplicationEvent {

    private final Long transactionId;

    public ShareholderTransactionPostedEvent(Object source, Long transactionId) {
        super(source);
        this.transactionId = transactionId;
    }

    public Long getTransactionId() {
        return transactionId;
    }
}
