package com.landabex.accounting.dto;

import java.math.BigDecimal;

/**
 * Compact partner capital record.
 */
public record PartnerCapitalSummary(
        Long shareholderId,
        String shareholderName,
        boolean active,
        BigDecimal ownershipPercentage,
        BigDecimal capitalAccountBalance
) {}
