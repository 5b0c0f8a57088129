package com.landabex.accounting.dto;

import java.math.BigDecimal;

/**
 * Breakdown of the amount available for owner withdrawals: net profit, the
 * withdrawals already made against it, and the resulting {@code available}.
 */
public record AvailableToWithdrawBreakdown(
        BigDecimal netProfit,
        BigDecimal shareholderWithdrawals,
        BigDecimal legacyPersonalWithdrawals,
        BigDecimal goodsWithdrawals,
        BigDecimal available
) {}
