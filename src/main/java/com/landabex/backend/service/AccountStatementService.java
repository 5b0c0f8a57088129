/*
 * Declares account-statement lookups for a client, a supplier or a shareholder, each keyed by that
 * party's id and a from/to date range.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.AccountStatementDto;

import java.time.LocalDate;

public interface AccountStatementService {

    AccountStatementDto getClientStatement(Long clientId, LocalDate from, LocalDate to);

    AccountStatementDto getSupplierStatement(Long supplierId, LocalDate from, LocalDate to);

    AccountStatementDto getShareholderStatement(Long shareholderId, LocalDate from, LocalDate to);
}
