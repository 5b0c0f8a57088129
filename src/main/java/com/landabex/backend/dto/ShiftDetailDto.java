/*
 * Holds one shift's cash figures and status alongside its sales, purchases and expenses and their
 * counts and totals; Lombok @Data generates accessors, equals, hashCode and toString, and nothing
 * here computes values.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ShiftDetailDto {
    private Long id;
    private Long userId;
    private String username;
    private LocalDateTime openedAt;
    private LocalDateTime closedAt;
    private BigDecimal startingCash;
    private BigDecimal expectedCash;
    private BigDecimal actualCash;
    private BigDecimal difference;
    private String status;
    private String notes;

    private List<SaleDto> sales;
    private List<PurchaseDto> purchases;
    private List<ExpenseDto> expenses;

    /**
     * Counts are primitive ints, so they default to 0 when never set, whereas unset totals stay
     * null.
     */
    private int salesCount;
    private int purchasesCount;
    private BigDecimal totalSalesAmount;
    private BigDecimal totalPurchasesAmount;
    private BigDecimal totalExpensesAmount;
    private BigDecimal totalOperatingExpenses;
    private BigDecimal totalPersonalWithdrawals;
}
