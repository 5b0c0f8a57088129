/*
 * Immutable Spring application event that announces a posted stock adjustment by its id; the
 * constructor throws when source is null.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a stock adjustment is posted.
 */
public class StockAdjustmentPostedEvent extends ApplicationEvent {

    private final Long adjustmentId;

    public StockAdjustmentPostedEvent(Object source, Long adjustmentId) {
        super(source);
        this.adjustmentId = adjustmentId;
    }

    public Long getAdjustmentId() {
        return adjustmentId;
    }
}
