/*
 * Pairs an exchange rate with a text label for where it came from.
 */
package com.landabex.backend.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.ALWAYS)
public class ExchangeRateSettingsDto {
    private BigDecimal rate;
    private String source;
}
