/*
 * Plain data holder for a currency revaluation as of a date, with receivable and payable figures,
 * a net gain or loss and a journal entry id; Lombok generates accessors, equals, hashCode,
 * toString and both constructors.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes fields in declaration order, so reordering fields changes its
 * parameter order for every caller.
 */
@Data @NoArgsConstructor @AllArgsConstructor
public class FxRevaluationDto {

    private LocalDate           asOf;
    private String              currency;
    private BigDecimal          newRate;

    // Receivables side
    private BigDecimal          arNetForeign;     // net foreign-currency AR
    private BigDecimal          arCurrentBase;
    private BigDecimal          arNewBase;
    private BigDecimal          arAdjustment;

    // Payables side
    private BigDecimal          apNetForeign;
    private BigDecimal          apCurrentBase;
    private BigDecimal          apNewBase;
    private BigDecimal          apAdjustment;

    private BigDecimal          netGainLoss;
    private Long                journalEntryId;
}
