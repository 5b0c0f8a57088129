/*
 * Immutable record of one shareholder transaction. It carries the base and total amounts, currency
 * mode, date, notes, and status as text, plus creation time and cancellation reason and time.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

public record ShareholderTransactionDto(
        Long id,
        Long shareholderId,
        String type,
        BigDecimal baseAmount,
        BigDecimal totalAmount,
        String currencyMode,
        LocalDate transactionDate,
        String notes,
        String status,
        LocalDateTime createdAt,
        String cancelReason,
        LocalDateTime cancelledAt) {
}
