/*
 * Pairs a currency mode string with an amount; the generated constructor takes them in field
 * order, mode first.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class CurrencyAmountDto {
    private String currencyMode;
    private BigDecimal amount;
}
