/*
 * Mutable Lombok data holder for the inputs of one expense.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class CreateExpenseRequest {
    private String category;
    private BigDecimal amount;
    /**
     * Plain String, so this class does not restrict which modes are accepted.
     */
    private String currencyMode;
    private BigDecimal currencyRate;
    private String notes;
    private LocalDateTime expenseDate;
    /**
     * Boxed Long, so the expense can arrive without a worker.
     */
    private Long workerId;
}
