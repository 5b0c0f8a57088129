package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

/** One month of an asset's depreciation schedule, with its journal entry and posting date. */
public record DepreciationScheduleEntryDto(Long journalEntryId, LocalDate postedDate, String month, BigDecimal amount) {}
