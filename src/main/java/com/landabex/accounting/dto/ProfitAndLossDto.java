package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProfitAndLossDto {

    private LocalDate from;
    private LocalDate to;

    /** Gross revenue. */
    private BigDecimal grossRevenue;

    /** Sales discounts (contra-revenue). */
    private BigDecimal salesDiscounts;

    /** Sales returns and allowances (contra-revenue). */
    private BigDecimal salesReturns;

    /** Revenue net of contra-revenue. */
    private BigDecimal netRevenue;

    /** Cost of goods sold. */
    private BigDecimal cogs;

    private BigDecimal grossProfit;

    /** Gross profit margin as a percentage. */
    private BigDecimal grossMarginPct;

    /** Operating expense lines. */
    private List<PnLLine> operatingExpenseLines;
    private BigDecimal totalOperatingExpenses;

    private BigDecimal operatingIncome;

    /** Other (non-operating) expenses. */
    private List<PnLLine> otherLines;
    private BigDecimal totalOtherExpenses;

    private BigDecimal netIncome;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PnLLine {
        private String code;
        private String nameEn;
        private String nameAr;
        private BigDecimal amount;
    }
}
