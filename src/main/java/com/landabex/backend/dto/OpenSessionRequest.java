package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class OpenSessionRequest {
    private String note;
    /**
     * Currency rate at the moment the session opens. Optional.
     */
    private BigDecimal currencyRate;
}
