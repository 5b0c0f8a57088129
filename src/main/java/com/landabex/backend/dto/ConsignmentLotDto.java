/*
 * Carries one consignment lot with its item rows as a plain Lombok @Data bean: accessors, equals,
 * hashCode and toString are generated and there is no logic. Any rule linking received and
 * remaining quantities or commission is up to the code that fills it.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * View-model of a consignment lot with its items.
 */
@Data
public class ConsignmentLotDto {
    private Long id;
    private String lotNumber;
    private Long supplierId;
    private String supplierName;
    private LocalDateTime receivedDate;
    private String commissionType;
    private BigDecimal commissionValue;
    private String currencyMode;
    private String status;
    private String notes;
    private List<Item> items;
    private LocalDateTime createdAt;

    /**
     * The nested Item gets its own generated equals; the outer class's equality compares the items
     * list element by element through it.
     */
    @Data
    public static class Item {
        private Long id;
        private Long productId;
        private String productName;
        private Long packagingId;
        private BigDecimal quantityReceived;
        private BigDecimal quantityRemaining;
        private BigDecimal referencePrice;
        private BigDecimal averageSoldPrice;
    }
}
