package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Checkout body for a table order: payment and discount context.
 */
@Data
public class TableOrderCheckoutDto {
    private String currencyMode;
    private Double currencyRate;
    private BigDecimal paidAmount;
    private BigDecimal amountToCharge;
    private String discountType;
    private BigDecimal discountValue;

    /** The shift the user picked. */
    private Long shiftId;

    /** Optional client of the order. */
    private Long clientId;
}
