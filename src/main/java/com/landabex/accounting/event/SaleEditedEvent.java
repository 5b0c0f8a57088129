/*
 * Spring application event carrying an edited sale's id, fixed at construction; a null source is
 * rejected.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a sale is edited.
 */
public class SaleEditedEvent extends ApplicationEvent {

    private final Long saleId;

    public SaleEditedEvent(Object source, Long saleId) {
        super(source);
        this.saleId = saleId;
    }

    public Long getSaleId() {
        return saleId;
    }
}
