/*
 * Immutable Spring application event that announces a posted customer balance adjustment by its id
 * alone; a null source makes the constructor throw.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a customer balance adjustment is posted.
 */
public class BalanceAdjustmentPostedEvent extends ApplicationEvent {

    private final Long adjustmentId;

    public BalanceAdjustmentPostedEvent(Object source, Long adjustmentId) {
        super(source);
        this.adjustmentId = adjustmentId;
    }

    public Long getAdjustmentId() {
        return adjustmentId;
    }
}
