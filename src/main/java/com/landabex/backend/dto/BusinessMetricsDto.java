package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class BusinessMetricsDto {
    // Revenue & Sales
    private BigDecimal todayRevenue;
    private Long todayTransactions;
    private Long todayItemsSold;
    private BigDecimal todayProfit;
    private BigDecimal averageOrderValue;
    private BigDecimal averageOrderValueToday;
    private BigDecimal profitMargin;
    
    // Inventory
    private Long lowStockProductsCount;
    private Long outOfStockProductsCount;
    private Long expiredBatchesCount;
    private Long expiringSoonBatchesCount;
    private BigDecimal inventoryCostValue;
    private BigDecimal inventorySellingValue;
    private BigDecimal inventoryExpectedProfit;
    private Long deadStockProductsCount;
    private BigDecimal deadStockCostValue;
    
    // ── Cash Flow & Financial Position ─────────────────────
    private BigDecimal todayExpenses;
    private BigDecimal todayOperatingExpenses;    // today, non-withdrawal expenses
    private BigDecimal todayPersonalWithdrawals;  // today, personal withdrawals
    private BigDecimal totalExpenses;
    private BigDecimal todayWastageCost;
    private BigDecimal totalWastageCost;
    private BigDecimal todayInventoryGain;
    private BigDecimal totalInventoryGain;
    private BigDecimal todayNetProfit;
    
    // Purchases
    private BigDecimal todayPurchases;
    private BigDecimal totalPurchases;
    private Long todayPurchasesCount;
    // Cash & Credit breakdown
    private BigDecimal todayCashCollected;
    private BigDecimal todayCreditSales;      // sales on credit, not yet cash
    private BigDecimal todayPurchaseCredit;   // unpaid amounts from purchases (liabilities)
    private BigDecimal outstandingClientDebt; // total still owed by clients
    private BigDecimal outstandingSupplierDebt; // total owed to suppliers
    private BigDecimal todayPaymentsIn;       // repayment payments collected
    private BigDecimal todayPaymentsOut;      // supplier payments sent
}
