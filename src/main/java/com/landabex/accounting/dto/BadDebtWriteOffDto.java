package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

/** Record of a bad-debt write-off: when it happened, how much was written off, and its journal entry. */
public class BadDebtWriteOffDto {
    private final LocalDate writtenOffAt;
    private final BigDecimal amountWrittenOff;
    private final Long journalEntryId;

    public BadDebtWriteOffDto(LocalDate writtenOffAt, BigDecimal amountWrittenOff, Long journalEntryId) {
        this.writtenOffAt = writtenOffAt;
        this.amountWrittenOff = amountWrittenOff;
        this.journalEntryId = journalEntryId;
    }

    public LocalDate getWrittenOffAt() { return writtenOffAt; }
    public BigDecimal getAmountWrittenOff() { return amountWrittenOff; }
    public Long getJournalEntryId() { return journalEntryId; }
}
