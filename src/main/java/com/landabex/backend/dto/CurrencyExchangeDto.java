/*
 * Holds one recorded currency exchange for output, built with Lombok's builder; each side has its
 * own currency, amount and rate.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
@lombok.Builder
public class CurrencyExchangeDto {
    private Long id;
    private String fromCurrency;
    private BigDecimal fromAmount;
    private BigDecimal fromRate;
    private String toCurrency;
    private BigDecimal toAmount;
    private BigDecimal toRate;
    private String note;
    /**
     * Date only, with no time part, unlike createdAt below.
     */
    private LocalDate effectiveDate;
    private LocalDateTime createdAt;
    private BigDecimal realizedGainLoss;
}
