/*
 * Pairs a currency string with a decimal amount; Lombok adds accessors and both empty and
 * all-fields constructors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SafeBalanceByCurrencyDto {
    private String currency;
    private BigDecimal amount;
}
