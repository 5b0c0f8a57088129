/*
 * The detailed account statement of a client or supplier: header with the period balances,
 * movement rows with running balance, period summary, open invoices, grouped payments and the
 * all-time position that decomposes the balance.
 */
package com.landabex.backend.dto;

import com.landabex.backend.service.impl.statement.MovementRow;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DetailedAccountStatementDto {

    private Header header;
    private List<MovementRow> movements;
    private Summary summary;
    private List<OpenInvoice> openInvoices;
    private List<PaymentGroup> payments;
    private Position position;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Header {
        private String accountType; // CLIENT / SUPPLIER
        private Long accountId;
        private String accountName;
        private LocalDate startDate;
        private LocalDate endDate;
        /** Opening and closing balances are in the statement currency. */
        private BigDecimal openingBalance;
        private BigDecimal closingBalance;
        private String currency;
        /** True when the statement reads in the party's sole non-base currency. */
        private boolean nativeDenominated;
        /** Closing balance in base currency, compared with the ledger. */
        private BigDecimal baseClosingBalance;
        private boolean multiCurrency;
        private BigDecimal ledgerBalance;
        /** Null when there is no ledger figure or it agrees within money tolerance. */
        private BigDecimal ledgerDifference;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Summary {
        private BigDecimal priorBalance;
        private BigDecimal periodCharges;
        private BigDecimal periodReturns;
        private BigDecimal periodPayments;
        private BigDecimal periodAdjustments;
        /** Null when no payment could be timed. */
        private BigDecimal avgDaysToPay;
        private BigDecimal closingBalance;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class OpenInvoice {
        private Long documentId;
        private String label;
        private LocalDateTime dateTime;
        private BigDecimal total;
        private BigDecimal paid;
        private BigDecimal returned;
        private BigDecimal remaining;
        private String status; // UNPAID / PARTIAL
        private long ageDays;
        private int itemCount;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PaymentGroup {
        private String paymentGroupId;
        private LocalDateTime dateTime;
        /** Base-currency total of the group's rows. */
        private BigDecimal total;
        /** Total in currencyMode; null when members differ in currency. */
        private BigDecimal nativeTotal;
        private String receiptNumber;
        private String currencyMode;
        private List<String> settledDocumentLabels;
        private boolean balanceNeutral;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Position {
        private BigDecimal openInvoicesRemaining;
        private BigDecimal unlinkedPayments;
        private BigDecimal unlinkedAdjustments;
        private BigDecimal unsettledReturns;
        private BigDecimal cancelledPairsNet;
        private BigDecimal balance;
        private boolean identityHolds;
        private LocalDate asOfDate;
    }
}
