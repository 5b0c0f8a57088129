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
    private BigDecimal returnedDebtReduction;  // Suma odpočítaná z dlhu pri vratkách
    private BigDecimal returnedAmount;         // Celková suma vratiek naviazaná na tento nákup
    private List<Long> returnIds;              // ID vratiek naviazaných na tento nákup
    private BigDecimal supplierBalanceBefore;  // Stav dlhu dodávateľa pred vytvorením tejto faktúry
    private BigDecimal supplierBalanceAfter;   // Stav dlhu dodávateľa po vytvorení tejto faktúry
    private Integer revisionCount;
    private java.time.LocalDateTime lastRevisedAt; // Čas poslednej editácie
    // Stav úhrady faktúry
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
    // Či je faktúra editovateľná
    private boolean editable;
}
