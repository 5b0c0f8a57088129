/*
 * Request body for finalizing a consignment settlement: the expense lines to deduct (they replace
 * any earlier ones; zero or negative amounts are skipped) and a note.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class FinalizeConsignmentSettlementRequest {
    private List<Expense> expenses;
    private String notes;

    @Data
    public static class Expense {
        /** Name of a ConsignmentSettlementExpense.ExpenseType, any letter case. */
        private String expenseType;
        private BigDecimal amount;
        private String notes;
    }
}
