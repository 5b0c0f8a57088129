package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class OpeningStockCorrectionRequest {

    private Long productId;

    private BigDecimal countedQuantity;

    /** Unit of measure for the count (e.g. pieces, kg, or box). */
    private Long packagingId;

    private String note;

    /**
     * USD/SYP conversion rate at the time of entry. Optional.
     */
    private BigDecimal currencyRate;
}
