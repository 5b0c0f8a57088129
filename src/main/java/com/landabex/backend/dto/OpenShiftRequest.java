package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * Request body for opening a cash shift.
 */
@Data
public class OpenShiftRequest {

    private BigDecimal startingCash;

    /** Currency code (USD/SYP/…). */
    private String currencyMode;

    /** Optional conversion rate for mixed-currency counting. */
    private BigDecimal currencyRate;

    private String notes;
}
