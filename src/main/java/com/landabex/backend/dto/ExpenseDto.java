/*
 * An expense as returned to the client. amount is in currencyMode; baseAmount in base currency.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ExpenseDto {
    private Long id;
    private Long shiftId;
    private Long userId;
    private String username;
    private String category;
    private BigDecimal amount;
    private BigDecimal baseAmount;
    private String currencyMode;
    private BigDecimal currencyRate;
    private LocalDateTime expenseDate;
    private String notes;
    private String status; // ACTIVE / CANCELLED
    private String expenseType;
    private Long purchaseId;
    private Long workerId;
}
