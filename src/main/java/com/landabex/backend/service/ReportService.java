package com.landabex.backend.service;

import com.landabex.backend.dto.ReportSummaryDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Service interface for profit/loss and inventory reports.
 */
public interface ReportService {

    /**
     * Generate a complete inventory report.
     *
     * @param startDate        start date
     * @param endDate          end date
     * @param displayCurrency  currency view of the report
     * @param todaysRate       exchange rate used for conversion
     * @return the report DTO
     */
    ReportSummaryDto generateSummary(LocalDate startDate, LocalDate endDate,
                                     String displayCurrency,
                                     BigDecimal todaysRate);

    /**
     * Generate a PDF report as byte array.
     */
    byte[] exportPdf(LocalDate startDate, LocalDate endDate, String lang, String currencyMode,
                     double currencyRate, String storeName);

    /**
     * Per-category product breakdown.
     *
     * @param categoryId      product-category id
     * @param displayCurrency currency view of the report
     * @param todaysRate      exchange rate used for conversion
     */
    java.util.List<ReportSummaryDto.CategoryProductReport> getCategoryProducts(
            LocalDate startDate, LocalDate endDate, Long categoryId,
            String displayCurrency, BigDecimal todaysRate);
}
