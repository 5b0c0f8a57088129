/*
 * Immutable Spring application event announcing a posted manufacturing order by its id only;
 * constructing it with a null source throws IllegalArgumentException.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a manufacturing order is posted.
 */
public class ManufacturingOrderPostedEvent extends ApplicationEvent {

    private final Long manufacturingOrderId;

    public ManufacturingOrderPostedEvent(Object source, Long manufacturingOrderId) {
        super(source);
        this.manufacturingOrderId = manufacturingOrderId;
    }

    public Long getManufacturingOrderId() {
        return manufacturingOrderId;
    }
}
