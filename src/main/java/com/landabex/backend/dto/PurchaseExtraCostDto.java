/*
 * An extra cost of a purchase (shipping, customs...), stored as a PURCHASE_COST expense. On
 * create/edit the client sends label and amount (in the purchase currency), plus id to keep an
 * existing cost; the remaining fields are filled on read.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class PurchaseExtraCostDto {
    private Long id;
    private String label;
    private BigDecimal amount;
    private BigDecimal baseAmount;
    private String currencyMode;
    private LocalDateTime paidAt;
}
