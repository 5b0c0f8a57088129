/*
 * Spring application event naming an edited purchase by its id; the id is final, and EventObject
 * rejects a null source.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a purchase is edited.
 */
public class PurchaseEditedEvent extends ApplicationEvent {

    private final Long purchaseId;

    public PurchaseEditedEvent(Object source, Long purchaseId) {
        super(source);
        this.purchaseId = purchaseId;
    }

    public Long getPurchaseId() {
        return purchaseId;
    }
}
