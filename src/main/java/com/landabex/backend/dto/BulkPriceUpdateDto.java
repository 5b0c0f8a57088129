package com.landabex.backend.dto;

import com.landabex.backend.service.pricing.RepriceCalculator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BulkPriceUpdateDto {
    public static final String BASE_CURRENCY_KEY = "BASE";

    private Long categoryId;

    @JsonProperty("isPercentage")
    private boolean percentage;

    // Key: BASE_CURRENCY_KEY for the base currency, or a currency code.
    private Map<String, BigDecimal> adjustments;

    // List of specific product IDs
    private List<Long> productIds;

    // See RepriceCalculator.RepriceBasis.
    private RepriceCalculator.RepriceBasis basis;
    // See RepriceCalculator.RepriceMode.
    private RepriceCalculator.RepriceMode mode;
    private BigDecimal amount;
}
