/*
 * Holds a fiscal-year close result with Lombok-generated accessors and constructors, and takes
 * constructor arguments in field order.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PeriodCloseDto {
    /**
     * A primitive int, so the no-args constructor leaves it 0, while every other field starts
     * null.
     */
    private int fiscalYear;
    private LocalDate closedAt;
    private BigDecimal totalRevenueClosed;
    private BigDecimal totalExpensesClosed;
    private BigDecimal netIncomeTransferred;
    private Long journalEntryId;
}
