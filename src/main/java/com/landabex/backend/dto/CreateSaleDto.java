/*
 * Carries the data for creating a sale (client, line items, payment, discount and shift) as a
 * Lombok bean with accessors and a no-argument constructor.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateSaleDto {
    private Long clientId;
    private List<CreateSaleItemDto> items;
    private LocalDateTime saleDate;
    private String currencyMode;
    /**
     * A Double, unlike the BigDecimal money fields, and like every field here a wrapper type that
     * may be null.
     */
    private Double currencyRate;
    private String language;
    private Long shiftId;
    // Payment
    private BigDecimal paidAmount;
    // Discounts
    private String discountType;
    private BigDecimal discountValue;
    private Boolean settleRemainderAsDiscount;
    private BigDecimal amountToCharge;
    // Operational
    private String notes;
    private Long workerId;
}
