/*
 * Immutable Spring application event that announces a posted supplier balance adjustment by its id
 * alone; a null source makes the constructor throw.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a supplier balance adjustment is posted.
 */
public class SupplierBalanceAdjustmentPostedEvent extends ApplicationEvent {

    private final Long adjustmentId;

    public SupplierBalanceAdjustmentPostedEvent(Object source, Long adjustmentId) {
        super(source);
        this.adjustmentId = adjustmentId;
    }

    public Long getAdjustmentId() {
        return adjustmentId;
    }
}
