package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class PurchaseDto {
    private Long id;
    private java.time.LocalDateTime purchaseDate;
    private BigDecimal totalAmount;
    private String status;
    private Long supplierId;
    private String supplierName;
    private Long userId;
    private String username;
    private String notes;
    private String currencyMode;
    private BigDecimal currencyRate;
    private BigDecimal baseAmount;
    private BigDecimal paidAmount;
    private BigDecimal paidAmountDisplayTotal;
    private BigDecimal returnedDebtReduction;  // Amount taken off the debt by returns
    private BigDecimal returnedAmount;         // Total of the returns linked to this purchase
    private List<Long> returnIds;              // Ids of the returns linked to this purchase
    private BigDecimal supplierBalanceBefore;  // Supplier debt before this invoice was created
    private BigDecimal supplierBalanceAfter;   // Supplier debt after this invoice was created
    private Integer revisionCount;
    private java.time.LocalDateTime lastRevisedAt; // Time of the last edit
    // Payment status of the invoice
    private String paymentStatus;
    private String type;
    private Long originalPurchaseId;
    private String originalPurchaseStatus;
    private List<PurchaseItemDto> items;
    private String discountType;
    private BigDecimal discountValue;
    private BigDecimal discountAmount;
    private BigDecimal roundingAmount;
    private BigDecimal roundingAmountDisplay;
    private BigDecimal creditApplied;
    private List<PurchaseWriteOffDto> writeOffs;
    private List<PurchaseExtraCostDto> extraCosts;
    private BigDecimal extraCostsAmount;
    private BigDecimal extraCostsAmountDisplay;
    // Whether the invoice can be edited
    private boolean editable;
}
