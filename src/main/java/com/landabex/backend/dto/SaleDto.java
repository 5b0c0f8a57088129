/*
 * Carries one sale's data as a flat, mutable object. Lombok's @Data generates getters, setters,
 * equals, hashCode and toString for every field, and the status, type and payment-status fields
 * reuse enums nested in the Sale entity.
 */
package com.landabex.backend.dto;

import com.landabex.backend.entity.Sale;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

/**
 * DTO for Sale entity
 */
@Data
public class SaleDto {
    private Long id;
    private LocalDateTime saleDate;
    private LocalDateTime createdAt;
    /**
     * Amounts here and below use BigDecimal, which keeps decimal values exact where double would
     * round.
     */
    private BigDecimal totalAmount;
    private Sale.SaleStatus status;
    private Sale.SaleType type;
    /**
     * Another sale is referenced only by its id, with that sale's status held in the next field
     * rather than a nested object.
     */
    private Long originalSaleId;
    private Sale.SaleStatus originalSaleStatus;
    
    // Client information
    private Long clientId;
    /**
     * Client and user details are flattened into plain fields instead of nested objects.
     */
    private String clientName;
    private String clientPhone;
    
    // User information
    private Long userId;
    private String username;
    
    // Additional fields
    private String invoicePath;
    private String notes;
    private String currencyMode;
    private BigDecimal currencyRate;
    private BigDecimal baseAmount;
    private BigDecimal totalCost;
    private BigDecimal totalProfit;
    private BigDecimal paidAmount;
    private BigDecimal paidAmountDisplay;
    private BigDecimal clientBalanceBefore;
    private BigDecimal clientBalanceAfter;
    private Sale.PaymentStatus paymentStatus;
    private Long shiftId;
    private String discountType;
    private BigDecimal discountValue;
    private BigDecimal discountAmount;
    private BigDecimal settlementDiscountValue;
    private BigDecimal settlementDiscountAmount;
    private BigDecimal roundingAmount;
    private BigDecimal roundingAmountDisplay;
    private BigDecimal subtotalBase;

    // Sale items
    private List<SaleItemDto> items;
    
    private BigDecimal creditApplied;
    /**
     * A primitive boolean, so it is false until set, and Lombok names its getter isEditable.
     */
    private boolean editable;
    private String editableBlockedReason;
    /**
     * Unlike editable, this Integer stays null rather than zero when never set.
     */
    private Integer revisionCount;
    private LocalDateTime lastRevisedAt;
    private BigDecimal returnedDebtReduction;
    private BigDecimal returnedAmount;
    /**
     * Holds ids only, and is null until a setter assigns a list because no initializer is given.
     */
    private List<Long> returnIds;
    private BigDecimal paidAmountDisplayTotal;
    private BigDecimal writtenOffAmount;
}
