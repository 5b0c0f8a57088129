/*
 * Holds one account's statement over a date range: summary amounts at the top level and a list of
 * per-transaction rows. Lombok generates accessors, equals/hashCode, no-argument and all-argument
 * constructors, and a builder for both this class and TransactionRow.
 */
package com.landabex.backend.dto;

import com.landabex.accounting.enums.ReferenceType;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Response DTO for account statement (كشف حساب).
 * Contains all transactions with running balance.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AccountStatementDto {

    /**
     * Selects which of the three account kinds this statement covers.
     */
    private AccountType accountType;
    private Long accountId;
    private String accountName;
    private LocalDate startDate;
    private LocalDate endDate;
    private BigDecimal openingBalance;
    private BigDecimal totalDebits;
    private BigDecimal totalCredits;
    private BigDecimal closingBalance;
    /**
     * Stays null when the no-argument constructor is used or the builder never sets it, since no
     * default list is given.
     */
    private List<TransactionRow> transactions;

    public enum AccountType {
        CLIENT, SUPPLIER, SHAREHOLDER
    }

    /**
     * Client, supplier and shareholder movements share one enum, so nothing here ties a row's type
     * to the statement's accountType.
     */
    public enum TransactionType {
        SALE, RETURN, PAYMENT_IN, PURCHASE, PAYMENT_OUT, BALANCE_ADJUSTMENT,
        SUPPLIER_BALANCE_ADJUSTMENT,
        SHAREHOLDER_CONTRIBUTION, SHAREHOLDER_WITHDRAWAL,
        SHAREHOLDER_PROFIT_SHARE, SHAREHOLDER_LOSS_SHARE,
        SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TransactionRow {
        private LocalDateTime date;
        private TransactionType type;
        private Long referenceId;
        private ReferenceType referenceType;
        private String referenceLabel;
        private String description;
        private String descriptionKey;
        private String descriptionParam;
        private BigDecimal debit;
        private BigDecimal credit;
        private BigDecimal runningBalance;
        /**
         * A free-form String, so this class does not restrict its values.
         */
        private String currencyMode;
        private BigDecimal originalAmount;
    }
}
