/*
 * Mutable Lombok data holder for a new payment, with optional links to a client, supplier, shift,
 * sale or purchase.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class CreatePaymentDto {
    private Long clientId;
    private Long supplierId;
    /**
     * BigDecimal keeps decimal amounts exact, unlike floating point.
     */
    private BigDecimal totalAmount;
    private String currencyMode;
    private BigDecimal currencyRate;
    /**
     * Free-form String; allowed type values are not fixed here.
     */
    private String type;
    private String notes;
    private Long shiftId;
    private Long saleId;       // links the payment to a sale
    private Long purchaseId;   // links the payment to a purchase
    private java.time.LocalDateTime paymentDate;
}
