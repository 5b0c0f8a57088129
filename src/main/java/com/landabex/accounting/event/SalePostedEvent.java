/*
 * Spring application event carrying a posted sale's id, fixed at construction; a null source is
 * rejected.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a sale is posted.
 */
public class SalePostedEvent extends ApplicationEvent {

    private final Long saleId;

    public SalePostedEvent(Object source, Long saleId) {
        super(source);
        this.saleId = saleId;
    }

    public Long getSaleId() {
        return saleId;
    }
}
