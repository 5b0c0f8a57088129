/*
 * Request body for posting a manual supplier balance adjustment. When purchaseId is given the
 * purchase's remaining balance is written off instead, and amount, direction and currency are
 * ignored.
 */
package com.landabex.backend.dto;

import com.landabex.backend.entity.SupplierBalanceAdjustment;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class SupplierBalanceAdjustmentRequest {
    private BigDecimal amount;
    private SupplierBalanceAdjustment.Direction direction;
    private SupplierBalanceAdjustment.AdjustmentType type;
    private String note;
    /** Defaults to today when absent. */
    private LocalDate effectiveDate;
    private String currencyMode;
    private BigDecimal currencyRate;
    private Long purchaseId;
    /** Boxed, so an absent value stays null rather than false. */
    private Boolean cashRefund;
}
