/*
 * Immutable holder for a bad-debt preview: two receivable totals, their gap, and a nested entry
 * type listing each deleted client with its outstanding balance. Values are set once through the
 * constructors and read back through getters.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.util.List;

/** Preview data for a bad-debt write-off. */
public class BadDebtPreviewDto {
    private final BigDecimal journalAr;
    private final BigDecimal operationalAr;
    /**
     * Supplied by the caller; nothing here computes it or checks it against the two totals above.
     */
    private final BigDecimal gap;
    private final List<DeletedClientEntry> deletedClients;

    public BadDebtPreviewDto(BigDecimal journalAr, BigDecimal operationalAr, BigDecimal gap,
                             List<DeletedClientEntry> deletedClients) {
        this.journalAr = journalAr;
        this.operationalAr = operationalAr;
        this.gap = gap;
        // Keeps the caller's list reference as is, so later changes to that list show through
        // getDeletedClients.
        this.deletedClients = deletedClients;
    }

    public BigDecimal getJournalAr() { return journalAr; }
    public BigDecimal getOperationalAr() { return operationalAr; }
    public BigDecimal getGap() { return gap; }
    public List<DeletedClientEntry> getDeletedClients() { return deletedClients; }

    public static class DeletedClientEntry {
        private final Long clientId;
        private final String clientName;
        private final BigDecimal outstandingBalance;

        public DeletedClientEntry(Long clientId, String clientName, BigDecimal outstandingBalance) {
            this.clientId = clientId;
            this.clientName = clientName;
            this.outstandingBalance = outstandingBalance;
        }

        public Long getClientId() { return clientId; }
        public String getClientName() { return clientName; }
        public BigDecimal getOutstandingBalance() { return outstandingBalance; }
    }
}
