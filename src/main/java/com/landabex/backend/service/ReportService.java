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
     * @param from             start date
     * @param to               end date
     * @param reportCurrency   currency view of the report
     * @param periodCloseRate  exchange rate used for conversion
     * @return the report DTO
     */
    ReportSummaryDto generateSummary(LocalDate from, LocalDate to,
                                     String reportCurrency,
                                     BigDecimal periodCloseRate);

    /**
     * Generate a PDF report as byte array.
     */
    byte[] exportPdf(LocalDate from, LocalDate to, String currencyMode, String languageCode,
                     double conversionRateUsdToSyp, String roundingMode);

    /**
     * Per-category product breakdown.
     *
     * @param categoryId      product-category id
     * @param currency        currency view of the report
     * @param periodCloseRate exchange rate used for conversion
     */
    java.util.List<ReportSummaryDto.CategoryProductReport> getCategoryProducts(
            LocalDate from, LocalDate to, Long categoryId,
            String currency, BigDecimal periodCloseRate);
}
