/*
 * Mutable Lombok data holder for a new purchase, grouping supplier, item lines, extra costs,
 * currency, discount and payment inputs.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class CreatePurchaseDto {
    private Long supplierId;
    private String notes;
    private List<CreatePurchaseItemDto> items;
    private java.time.LocalDateTime purchaseDate;
    private String currencyMode;
    /**
     * Double, while the money fields in this class use BigDecimal.
     */
    private Double currencyRate;

    private Long shiftId;
    private BigDecimal paidAmount;
    /**
     * String-typed, so the allowed discount kinds are not fixed by this class.
     */
    private String discountType;
    private BigDecimal discountValue;
    private BigDecimal amountToPay;

    private List<PurchaseExtraCostDto> extraCosts;
}
