/*
 * Spring application event naming a cancelled purchase by its id; the id is final, and EventObject
 * rejects a null source.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a purchase is cancelled.
 */
public class PurchaseCancelledEvent extends ApplicationEvent {

    private final Long purchaseId;

    public PurchaseCancelledEvent(Object source, Long purchaseId) {
        super(source);
        this.purchaseId = purchaseId;
    }

    public Long getPurchaseId() {
        return purchaseId;
    }
}
