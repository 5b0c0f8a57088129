/*
 * Spring application event carrying a cancelled sale's id, fixed at construction; a null source
 * throws IllegalArgumentException.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a sale is cancelled.
 */
public class SaleCancelledEvent extends ApplicationEvent {

    private final Long saleId;

    public SaleCancelledEvent(Object source, Long saleId) {
        super(source);
        this.saleId = saleId;
    }

    public Long getSaleId() {
        return saleId;
    }
}
