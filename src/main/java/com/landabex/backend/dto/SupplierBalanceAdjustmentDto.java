/*
 * A posted supplier balance adjustment as returned by the API. amount is in base currency;
 * displayAmount is in currencyMode. balanceAfter is only filled right after posting.
 */
package com.landabex.backend.dto;

import com.landabex.backend.entity.SupplierBalanceAdjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SupplierBalanceAdjustmentDto {
    private Long id;
    private Long supplierId;
    private String supplierName;
    private BigDecimal amount;
    private SupplierBalanceAdjustment.Direction direction;
    private SupplierBalanceAdjustment.AdjustmentType type;
    private String note;
    private LocalDate effectiveDate;
    private LocalDateTime createdAt;
    private String currencyMode;
    private BigDecimal currencyRate;
    private BigDecimal displayAmount;
    private BigDecimal balanceAfter;
    private Long purchaseId;
}
