/*
 * Lombok data holders for a trial balance over a date range. Each account gets one line with its
 * code, names, type, debit and credit totals and net balance, and the whole has grand totals and a
 * balanced flag.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Trial balance for a date range.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TrialBalanceDto {

    private LocalDate from;
    private LocalDate to;
    private List<TrialBalanceLine> lines;
    private BigDecimal totalDebit;
    private BigDecimal totalCredit;
    /**
     * Stored as given; this class holds no logic that checks it against the two totals.
     */
    private boolean balanced;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TrialBalanceLine {
        private String code;
        private String nameEn;
        private String nameAr;
        private String accountType;
        private BigDecimal totalDebit;
        private BigDecimal totalCredit;
        private BigDecimal netBalance;
    }
}
