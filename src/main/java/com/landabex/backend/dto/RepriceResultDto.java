package com.landabex.backend.dto;

import com.landabex.backend.service.pricing.RepriceCalculator;

import java.util.List;

/** Result of a reprice run, built from the counters and skipped rows of its preview. */
public record RepriceResultDto(
    int updatedCount,
    int productsAffected,
    int priceRowsUpdated,
    int unchanged,
    List<RepriceCalculator.RepriceRow> skipped) {

    public static RepriceResultDto from(RepricePreviewDto outcome) {
        return new RepriceResultDto(outcome.priceRowsToUpdate(), outcome.productsAffected(),
            outcome.priceRowsToUpdate(), outcome.unchanged(), outcome.skipped());
    }
}
