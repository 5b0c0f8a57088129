/*
 * Request body for posting a manual client balance adjustment. When saleId is given the sale's
 * remaining balance is written off instead, and amount, direction and currency are ignored.
 */
package com.landabex.backend.dto;

import com.landabex.backend.entity.ClientBalanceAdjustment;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class ClientBalanceAdjustmentRequest {
    private BigDecimal amount;
    private ClientBalanceAdjustment.Direction direction;
    private ClientBalanceAdjustment.AdjustmentType type;
    private String note;
    /** Defaults to today when absent. */
    private LocalDate effectiveDate;
    private String currencyMode;
    private BigDecimal currencyRate;
    private Long saleId;
    /** Boxed, so an absent value stays null rather than false. */
    private Boolean cashRefund;
}
