/*
 * Mutable Lombok bean holding the edits to an existing purchase: supplier, items, currency,
 * payment, discount and extra costs. It gets generated accessors and a no-arg constructor for
 * binding.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data for editing a purchase already recorded, including its {@code purchaseDate}.
 */
@Data
@NoArgsConstructor
public class UpdatePurchaseDto {
    private Long supplierId;
    private String notes;
    private List<UpdatePurchaseItemDto> items; // Product lines
    private String currencyMode;
    /**
     * The rate is a Double, while the money fields are BigDecimal.
     */
    private Double currencyRate;
    private LocalDateTime purchaseDate; // Date of the purchase
    private BigDecimal paidAmount;
    private String discountType;
    private BigDecimal discountValue;
    /** Extra costs of the purchase. */
    private List<PurchaseExtraCostDto> extraCosts;
}
