/*
 * Immutable record of per-partner equity rows over a date range, plus a total row.
 */
package com.landabex.accounting.dto;

import java.time.LocalDate;
import java.util.List;

public record ShareholderEquityStatementDto(
        LocalDate from,
        LocalDate to,
        List<PartnerEquityRow> rows,
        PartnerEquityRow total) {
}
