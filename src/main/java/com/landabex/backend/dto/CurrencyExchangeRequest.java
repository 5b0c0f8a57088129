/*
 * Input for recording a currency exchange; it has the same fields as CurrencyExchangeDto except
 * id, createdAt and realizedGainLoss.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class CurrencyExchangeRequest {
    private String fromCurrency;
    private BigDecimal fromAmount;
    private BigDecimal fromRate;
    private String toCurrency;
    private BigDecimal toAmount;
    private BigDecimal toRate;
    private String note;
    private LocalDate effectiveDate;
}
