/*
 * Declares statement lookups for a client or supplier over a date range. The four-argument
 * defaults forward with includeDetails set to false, so implementations only supply the
 * five-argument forms.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.DetailedAccountStatementDto;

import java.time.LocalDate;

public interface DetailedAccountStatementService {
    default DetailedAccountStatementDto getClientStatement(Long clientId, LocalDate startDate, LocalDate endDate, boolean includeCancelled) {
        return getClientStatement(clientId, startDate, endDate, includeCancelled, false);
    }
    /**
     * includeCancelled and includeDetails are separate flags, both passed through to the
     * implementation.
     */
    DetailedAccountStatementDto getClientStatement(Long clientId, LocalDate startDate, LocalDate endDate, boolean includeCancelled, boolean includeDetails);

    default DetailedAccountStatementDto getSupplierStatement(Long supplierId, LocalDate startDate, LocalDate endDate, boolean includeCancelled) {
        return getSupplierStatement(supplierId, startDate, endDate, includeCancelled, false);
    }
    DetailedAccountStatementDto getSupplierStatement(Long supplierId, LocalDate startDate, LocalDate endDate, boolean includeCancelled, boolean includeDetails);
}
