/*
 * Payment record with Lombok-generated accessors, equality and toString, pairing client, supplier
 * and user ids with their display names and linking a shift, sale or purchase.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class PaymentDto {

    private Long id;
    private Long clientId;
    private String clientName;
    private Long supplierId;
    private String supplierName;
    private Long shiftId;
    private Long saleId;
    private Long purchaseId;
    private Long userId;
    private String username;
    private BigDecimal baseAmount;
    private BigDecimal totalAmount;
    /**
     * Amounts are stored as given; nothing here converts between baseAmount and totalAmount.
     */
    private String currencyMode;
    private BigDecimal currencyRate;
    private String type;
    private String paymentCategory;
    private LocalDateTime paymentDate;
    private String receiptNumber;
    private String paymentGroupId;
    private String notes;
    private BigDecimal balanceAfter;
    private String status;
    private String cancelReason;
    private LocalDateTime cancelledAt;
}
