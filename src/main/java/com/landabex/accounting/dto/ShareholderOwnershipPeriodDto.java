package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * One ownership-percentage segment for a shareholder, valid from validFrom to validTo.
 */
public record ShareholderOwnershipPeriodDto(
        Long id,
        BigDecimal ownershipPercentage,
        LocalDate validFrom,
        LocalDate validTo) {
}
