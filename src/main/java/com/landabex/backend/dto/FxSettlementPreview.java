/*
 * Immutable pairing of currency mode, display amount and currency rate.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

public record FxSettlementPreview(
        String currencyMode,
        BigDecimal displayAmount,
        BigDecimal currencyRate
) {
}
