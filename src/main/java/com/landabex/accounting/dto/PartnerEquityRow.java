package com.landabex.accounting.dto;

import java.math.BigDecimal;

/**
 * One partner's row in the partner equity statement.
 */
public record PartnerEquityRow(
        Long shareholderId,
        String shareholderName,
        BigDecimal openingBalance,
        BigDecimal contributions,
        BigDecimal profitShare,
        BigDecimal withdrawals,
        BigDecimal retainedEarningsAllocation,
        BigDecimal closingBalance
) {}
