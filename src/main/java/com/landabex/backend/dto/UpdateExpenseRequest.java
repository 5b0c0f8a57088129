/*
 * Holds expense update values: category, amount, currency mode and rate, notes and date, with
 * Lombok accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class UpdateExpenseRequest {
    private String category;
    private BigDecimal amount;
    private String currencyMode;
    private BigDecimal currencyRate;
    private String notes;
    private LocalDateTime expenseDate;
}
