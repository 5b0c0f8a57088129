/*
 * Immutable Spring application event that announces a posted currency exchange by id alone; the
 * constructor throws IllegalArgumentException when source is null.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a currency exchange is posted.
 */
public class CurrencyExchangePostedEvent extends ApplicationEvent {

    private final Long exchangeId;

    public CurrencyExchangePostedEvent(Object source, Long exchangeId) {
        super(source);
        this.exchangeId = exchangeId;
    }

    public Long getExchangeId() {
        return exchangeId;
    }
}
