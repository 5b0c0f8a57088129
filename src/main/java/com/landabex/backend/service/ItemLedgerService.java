/*
 * Contract for building one item's ledger between two dates.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.ItemLedgerDto;

import java.time.LocalDate;

public interface ItemLedgerService {
    ItemLedgerDto getItemLedger(Long itemId, LocalDate from, LocalDate to);
}
