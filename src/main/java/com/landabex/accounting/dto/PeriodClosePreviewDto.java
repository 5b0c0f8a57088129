/*
 * Groups one fiscal year's net income with per-account balance lines and per-shareholder ownership
 * shares, as immutable records nested in a single record.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.util.List;

public record PeriodClosePreviewDto(
        int fiscalYear,
        BigDecimal netIncome,
        List<AccountLine> accountLines,
        List<ShareholderShare> shareholderShares
) {
    /**
     * The side is a plain string, and nothing in this record limits it to set values.
     */
    public record AccountLine(
            String accountCode,
            String accountName,
            String accountType,
            BigDecimal balance,
            String side
    ) {}

    public record ShareholderShare(
            Long shareholderId,
            String name,
            BigDecimal ownershipPercentage,
            BigDecimal shareAmount
    ) {}
}
