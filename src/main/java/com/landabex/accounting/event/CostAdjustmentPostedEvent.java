/*
 * Immutable Spring application event announcing a posted product cost adjustment, carrying the
 * product id, adjustment amount, pricing currency, rate and note exactly as passed in.
 */
package com.landabex.accounting.event;

import java.math.BigDecimal;

import org.springframework.context.ApplicationEvent;

/**
 * Published when a product cost adjustment is posted.
 */
public class CostAdjustmentPostedEvent extends ApplicationEvent {

    private final Long productId;
    private final BigDecimal adjustmentBase;
    private final String pricingCurrency;
    private final BigDecimal currencyRate;
    private final String note;

    /**
     * Only source is checked, by EventObject, which throws IllegalArgumentException when it is
     * null; every other argument is stored unchecked and may be null.
     */
    public CostAdjustmentPostedEvent(Object source, Long productId, BigDecimal adjustmentBase,
                                     String pricingCurrency, BigDecimal currencyRate, String note) {
        super(source);
        this.productId = productId;
        this.adjustmentBase = adjustmentBase;
        this.pricingCurrency = pricingCurrency;
        this.currencyRate = currencyRate;
        this.note = note;
    }

    public Long getProductId() {
        return productId;
    }

    public BigDecimal getAdjustmentBase() {
        return adjustmentBase;
    }

    public String getPricingCurrency() {
        return pricingCurrency;
    }

    public BigDecimal getCurrencyRate() {
        return currencyRate;
    }

    public String getNote() {
        return note;
    }
}
