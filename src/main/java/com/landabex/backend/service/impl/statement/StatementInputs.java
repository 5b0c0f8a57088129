/*
 * Plain records that carry sale, payment and adjustment data into the statement builders; they
 * hold values only and have no logic. PositionBuilder reads a SaleInput's id and originalSaleId to
 * tie returns to their originals, and PaymentGrouper reads the payment fields described below.
 */
package com.landabex.backend.service.impl.statement;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Raw inputs for building an account statement with {@link MovementBuilder}, kept apart
 * from JPA entities.
 */
public record StatementInputs(
        List<SaleInput> sales,
        List<PaymentInput> payments,
        List<AdjustmentInput> adjustments) {

    /**
     * Document input.
     */
    public record SaleInput(
            Long id,
            LocalDateTime dateTime,
            BigDecimal baseAmount,
            BigDecimal paidAmount,
            String type,
            String status,
            boolean hasActiveReturn,
            Long originalSaleId,
            String currencyMode,
            BigDecimal originalAmount,
            int itemCount,
            java.util.List<StatementItem> itemsPreview) {
    }

    /**
     * One payment row; PaymentGrouper groups rows by paymentGroupId, sums baseAmount, also sums
     * originalAmount while currency modes match, and takes saleId or purchaseId by party side as
     * the settled document.
     */
    public record PaymentInput(
            Long id,
            LocalDateTime dateTime,
            BigDecimal baseAmount,
            BigDecimal appliedAmount,
            Long saleId,
            Long purchaseId,
            String receiptNumber,
            String paymentGroupId,
            String currencyMode,
            BigDecimal originalAmount,
            String paymentCategory
    ) {
    }

    /**
     * One adjustment, dated by effectiveDate and linked to a sale or a purchase through saleId or
     * purchaseId.
     */
    public record AdjustmentInput(
            Long id,
            LocalDate effectiveDate,
            java.time.LocalDateTime createdAt,
            BigDecimal amount,
            String direction,
            Long saleId,
            Long purchaseId,
            String note,
            String currencyMode,
            BigDecimal displayAmount,
            String type
    ) {
    }
}
