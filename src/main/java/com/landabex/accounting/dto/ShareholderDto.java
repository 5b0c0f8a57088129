/*
 * Immutable record of one shareholder: name, ownership percentage, active flag, and capital
 * balance, both as one figure and as a native amount with currency.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;

public record ShareholderDto(
        Long id,
        String name,
        BigDecimal ownershipPercentage,
        boolean active,
        BigDecimal capitalBalance,
        BigDecimal nativeCapitalBalanceAmount,
        String nativeCapitalBalanceCurrency,
        boolean capitalBalanceMixed) {
}
