/*
 * Plain mutable holder whose all-args constructor takes journalEntryId, asOf, currency and rate in
 * that order, because Lombok follows declaration order.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Last FX revaluation metadata.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LastRevaluationDto {

    private Long journalEntryId;
    private LocalDate asOf;
    private String currency;
    private BigDecimal rate;
}
