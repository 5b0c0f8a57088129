/*
 * Mutable Lombok bean holding the edits to an existing sale: client, items, currency, payment,
 * discount and notes. It gets generated accessors and a no-arg constructor.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Data for editing a sale already recorded, including its {@code saleDate}.
 */
@Data
@NoArgsConstructor
public class UpdateSaleDto {
    private Long clientId;
    private List<UpdateSaleItemDto> items;
    private String currencyMode;
    private Double currencyRate;
    private LocalDateTime saleDate; // Date of the sale
    private BigDecimal paidAmount;
    private String discountType;
    private BigDecimal discountValue;
    /**
     * A Boolean wrapper, so it stays null when the caller omits it.
     */
    private Boolean settleRemainderAsDiscount; // Turn the remainder into a discount
    /** Total charged to the client. */
    private BigDecimal amountToCharge;
    private String notes;
}
