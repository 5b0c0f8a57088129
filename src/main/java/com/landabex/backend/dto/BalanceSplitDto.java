/*
 * Holds total debt, total credit, their net and a currency code as a Lombok data object.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BalanceSplitDto {
    private BigDecimal totalDebt;
    private BigDecimal totalCredit;
    private BigDecimal net;
    private String currency;
}
