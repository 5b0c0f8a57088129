/*
 * Carries one deposit request's amount, currency mode and rate, notes and shift id, with
 * Lombok-generated accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data @NoArgsConstructor
public class GeneralDepositDto {
    private BigDecimal amount;
    private String     currencyMode;
    private BigDecimal currencyRate;
    private String     notes;
    private Long       shiftId;
}
