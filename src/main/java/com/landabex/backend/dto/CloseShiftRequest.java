/*
 * Holds the values sent to close a shift, with Lombok @Data supplying accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CloseShiftRequest {
    private BigDecimal actualCash;
    private String currencyMode;
    private BigDecimal currencyRate;
    private String notes;
}
