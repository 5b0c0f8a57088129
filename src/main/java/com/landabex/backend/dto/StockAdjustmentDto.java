/*
 * Holds one stock adjustment: the product, its quantity change with stock before and after, a
 * reason and note, and unit cost in a pricing currency with a rate and a base cost.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field.
 */
@Data
public class StockAdjustmentDto {
    private Long id;
    private Long productId;
    private String productName;
    private BigDecimal quantityChange;
    private BigDecimal stockBefore;
    private BigDecimal stockAfter;
    private String reason;
    private String note;
    private Long referenceId;
    private BigDecimal unitCost;
    private String pricingCurrency;
    private BigDecimal currencyRate;
    private BigDecimal unitCostBase;
    private LocalDateTime createdAt;
    private Long sessionId;
    // ── حقول المساهمين ──
    private Long   shareholderId;
    private String shareholderName;
}
