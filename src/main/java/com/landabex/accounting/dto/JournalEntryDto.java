/*
 * Carries a journal entry and its lines as plain mutable data. Lombok generates accessors,
 * equality and toString, and the all-args constructor takes the fields in declaration order, so
 * reordering them changes its parameters.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class JournalEntryDto {

    private Long id;
    private LocalDate entryDate;
    private String description;
    private String referenceType;
    private Long referenceId;
    private String status;
    private Long reversalOfId;
    private String foreignCurrency;
    private BigDecimal exchangeRate;
    private List<JournalEntryLineDto> lines;

    /**
     * Nested line type built the same way; its all-args constructor takes the nine fields,
     * accountCode through foreignAmount, in order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class JournalEntryLineDto {

        private String accountCode;
        private String accountNameEn;
        private String accountNameAr;
        private BigDecimal debitAmount;
        private BigDecimal creditAmount;
        private String description;
        private String descriptionKey;
        private String descriptionParam;
        private BigDecimal foreignAmount;
    }
}
