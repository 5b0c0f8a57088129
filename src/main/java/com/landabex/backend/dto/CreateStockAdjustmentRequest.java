/*
 * Lombok data holder for a stock adjustment request; @Data generates its getters, setters, equals,
 * hashCode and toString.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CreateStockAdjustmentRequest {
    private Long productId;
    private BigDecimal quantityChange;
    private Long packagingId;
    private String reason;
    private String note;
    private BigDecimal currencyRate;
}
