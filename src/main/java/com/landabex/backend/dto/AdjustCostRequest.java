/*
 * Holds a new cost price, currency rate and note, with Lombok-generated accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class AdjustCostRequest {
    private BigDecimal newCostPrice;
    private BigDecimal currencyRate;
    private String note;
}
