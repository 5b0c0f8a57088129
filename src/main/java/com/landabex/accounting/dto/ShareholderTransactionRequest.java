/*
 * Mutable Lombok data holder for an incoming shareholder transaction: amount, currency mode and
 * rate, date, notes, shift id.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class ShareholderTransactionRequest {
    private BigDecimal amount;
    private String currencyMode;
    private BigDecimal currencyRate;
    private LocalDate transactionDate;
    private String notes;
    private Long shiftId;
}
