package com.landabex.backend.dto;

import com.landabex.backend.service.pricing.RepriceCalculator;

import java.util.List;

/**
 * Preview of a reprice run. {@code rows} are the rows that would change,
 * {@code skipped} the rows skipped for a reason other than NO_CHANGE; rows
 * with NO_CHANGE are only counted in {@code unchanged}.
 */
public record RepricePreviewDto(
    List<RepriceCalculator.RepriceRow> rows,
    List<RepriceCalculator.RepriceRow> skipped,
    int productsAffected,
    int priceRowsToUpdate,
    int unchanged) {

    /** Derive the aggregate counters from the flat list of per-row outcomes. */
    public static RepricePreviewDto from(List<RepriceCalculator.RepriceRow> all) {
        List<RepriceCalculator.RepriceRow> rows = all.stream()
            .filter(r -> r.skipReason() == null)
            .toList();
        List<RepriceCalculator.RepriceRow> skipped = all.stream()
            .filter(r -> r.skipReason() != null && r.skipReason() != RepriceCalculator.SkipReason.NO_CHANGE)
            .toList();
        int products = (int) rows.stream().map(RepriceCalculator.RepriceRow::productId).distinct().count();
        int unchanged = (int) all.stream()
            .filter(r -> r.skipReason() == RepriceCalculator.SkipReason.NO_CHANGE)
            .count();
        return new RepricePreviewDto(rows, skipped, products, rows.size(), unchanged);
    }
}
