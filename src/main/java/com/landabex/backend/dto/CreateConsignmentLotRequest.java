/*
 * Holds input for creating a consignment lot: a supplier id, received items, commission and
 * currency settings, and notes. Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class CreateConsignmentLotRequest {
    private Long supplierId;
    private List<Item> items;
    private String commissionType;
    private BigDecimal commissionValue;
    private String currencyMode;
    private BigDecimal currencyRate;

    private String notes;

    /**
     * Each entry gives a product, its packaging, the quantity received and a reference price.
     */
    @Data
    public static class Item {
        private Long productId;
        private Long packagingId;
        private BigDecimal quantityReceived;
        private BigDecimal referencePrice;
    }
}
