/*
 * Collects dashboard figures for revenue, profit, cost, wastage, inventory gain, sales count,
 * today's cash and credit sales, and safe balances.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DashboardStatsDto {
    private BigDecimal totalRevenue;
    private BigDecimal totalProfit;
    private BigDecimal totalCost;
    private BigDecimal totalWastageCost;
    private BigDecimal totalInventoryGain;
    private Long totalSales;
    private BigDecimal todayCashCollected;
    private BigDecimal todayCreditSales;
    private BigDecimal totalSafeBalance;
    /**
     * Per-currency breakdown of the safe, kept beside the single totalSafeBalance value.
     */
    private List<SafeBalanceByCurrencyDto> safeBalanceByCurrency;
}
