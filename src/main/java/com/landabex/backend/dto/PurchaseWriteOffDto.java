/*
 * A balance write-off recorded against a purchase (amount in base currency), shown on the
 * single-purchase view.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class PurchaseWriteOffDto {
    private BigDecimal amount;
    private LocalDate effectiveDate;
    private String note;
}
