/*
 * Request body for a batch stocktake: the counted (actual) quantity of each product, in base
 * units, with one note and optional currency rate shared by every adjustment row written.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class BatchReconciliationDto {
    private String note;
    private BigDecimal currencyRate;
    private List<ReconciliationItemDto> items;

    /** One counted product. */
    @Data
    public static class ReconciliationItemDto {
        private Long productId;
        private BigDecimal actualQuantity;
    }
}
