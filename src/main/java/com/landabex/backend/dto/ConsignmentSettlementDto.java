/*
 * View-model of a consignment lot's settlement (draft preview or finalized): gross sales,
 * commission, expenses and the net amount payable to the supplier, with its expense lines.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ConsignmentSettlementDto {
    private Long id;
    private Long lotId;
    private String lotNumber;
    private Long supplierId;
    private String supplierName;
    private LocalDateTime settlementDate;
    private BigDecimal grossSalesAmount;
    private BigDecimal commissionAmount;
    private BigDecimal totalExpensesAmount;
    private BigDecimal netPayableAmount;
    private String status;
    private String notes;
    private List<ExpenseLine> expenses;

    @Data
    public static class ExpenseLine {
        private Long id;
        private String expenseType;
        private BigDecimal amount;
        private String notes;
    }
}
