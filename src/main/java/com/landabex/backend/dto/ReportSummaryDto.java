/*
 * Holds the figures of one report over a date range as a mutable bean, with six static nested row
 * types for its lists. Lombok generates getters, setters, equals, hashCode and toString, plus an
 * empty and a full constructor for each class. Nothing here computes or checks values: every field
 * stays null, or zero for the two int fields, until a caller sets it.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The generated all-args constructor takes the fields in declaration order, so moving, removing or
 * inserting a field changes its parameter list and breaks any caller that builds this object
 * positionally.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReportSummaryDto {
    /**
     * No rule here keeps startDate at or before endDate; both may be null.
     */
    private LocalDate startDate;
    private LocalDate endDate;

    // Core Metrics
    private BigDecimal totalRevenue;
    /**
     * The generated equals compares BigDecimal fields with BigDecimal.equals, which counts scale,
     * so 1.0 and 1.00 make two reports unequal.
     */
    private BigDecimal totalCost;
    private BigDecimal grossProfit;
    private BigDecimal profitMargin;

    // Volume Metrics
    private Long salesCount;
    /**
     * Counts are boxed Long, so an unset count is null rather than 0, and callers that add or
     * unbox them must handle null.
     */
    private Long returnsCount;
    private Long cancelledCount;
    private Long itemsSold;
    private BigDecimal averageOrderValue;

    // Top Products
    private List<TopProductReport> topProducts;

    // Daily Revenue Breakdown
    private List<DailyRevenue> dailyRevenue;

    // Monthly Breakdown
    private List<MonthlyRevenue> monthlyRevenue;

    // Category Performance
    private List<CategoryRevenue> categoryBreakdown;

    // Inventory Value
    private BigDecimal inventoryCostValue;
    private BigDecimal inventorySellingValue;

    // ── Expenses ──
    private BigDecimal totalExpenses;
    private BigDecimal operatingExpenses;
    private BigDecimal personalWithdrawals;
    private List<ExpenseBreakdown> expensesBreakdown;

    // ── Wastage & Adjustments ──
    private BigDecimal totalWastageCost;
    private BigDecimal totalInventoryGain;

    // Net Profit
    private BigDecimal netProfit;

    // ── Purchases ──
    private BigDecimal totalPurchasesAmount;
    private Long purchasesCount;

    // ── Payment split: CASH vs CREDIT ──
    private BigDecimal cashCollected;
    private BigDecimal creditSales;
    private BigDecimal purchaseCredit;

    // ── Outstanding balances ──
    private BigDecimal outstandingClientDebt;
    private BigDecimal outstandingSupplierDebt;

    // ── General Deposits ──
    private BigDecimal totalGeneralDeposits;
    private BigDecimal totalSettlementDiscounts;

    // ── Vault Balance ──
    private BigDecimal vaultBalance;

    // ── Fixed Assets ──
    private BigDecimal fixedAssetsNetBookValue;

    // ── Advances / Prepaid Balances ──
    private BigDecimal supplierAdvances;
    private BigDecimal clientCreditBalances;

    // ── Exchange-rate effects ──
    private BigDecimal fxRateDifference;
    private BigDecimal fxGainLoss;

    /**
     * Because the nested classes are static, rows are built with new
     * ReportSummaryDto.TopProductReport(...) and need no outer instance; their constructors also
     * follow field order.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TopProductReport {
        private String productName;
        private BigDecimal quantitySold;
        private BigDecimal revenue;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class DailyRevenue {
        private LocalDate date;
        private BigDecimal revenue;
        private Long transactionCount;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MonthlyRevenue {
        /**
         * year and month are primitive int, so a row made with the empty constructor reads 0 for
         * both, and nothing here limits month to 1 through 12.
         */
        private int year;
        private int month;
        private BigDecimal revenue;
        private Long transactionCount;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CategoryRevenue {
        private Long categoryId;
        private String categoryName;
        private BigDecimal quantitySold;
        private BigDecimal revenue;
    }

    /**
     * No field of the outer class holds this type, so a caller must carry these rows outside a
     * summary.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CategoryProductReport {
        private Long productId;
        private String productName;
        private BigDecimal quantitySold;
        private BigDecimal revenue;
        private BigDecimal cost;
        private BigDecimal profit;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ExpenseBreakdown {
        /**
         * Rows are keyed by a free-text category string, and nothing here stops two rows from
         * sharing one category.
         */
        private String category;
        private Long count;
        private BigDecimal totalBaseAmount;
    }
}
