/*
 * Posts manual supplier ledger adjustments and lists them. create checks the supplier, can turn
 * the request into a write-off of a received purchase's unpaid base balance, converts the amount
 * to base currency and saves the adjustment. It then syncs the linked purchase, or marks FX
 * settlement credit, publishes a posted event and returns the DTO with the supplier's live
 * balance. postPlainFxDifferenceReversal follows the same save, publish and balance sequence at a
 * fixed rate of one. findBySupplier lists stored adjustments without a balance, and toDto builds
 * the view all three return.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.SupplierBalanceAdjustmentPostedEvent;
import com.landabex.backend.dto.FxSettlementPreview;
import com.landabex.backend.dto.SupplierBalanceAdjustmentDto;
import com.landabex.backend.dto.SupplierBalanceAdjustmentRequest;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.entity.SupplierBalanceAdjustment;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.service.MoneyConversionService;
import com.landabex.backend.service.PaymentService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class SupplierBalanceAdjustmentServiceImpl {

    /**
     * A purchase whose remaining base balance is at or below this threshold counts as already
     * settled, so write-off mode rejects it; for example, baseAmount 100.00 with 99.9999 paid
     * leaves 0.0001 and is refused.
     */
    private static final BigDecimal MIN_WRITE_OFF = new BigDecimal("0.0001");

    private final SupplierRepository supplierRepository;
    private final SupplierBalanceAdjustmentRepository adjustmentRepository;
    private final PurchaseRepository purchaseRepository;
    private final ApplicationEventPublisher eventPublisher;
    private final MoneyConversionService moneyConversionService;
    private final PaymentService paymentService;

    /**
     * Posts a manual ledger adjustment for the supplier.
     *
     * <p>When {@code req.purchaseId} is set the request is a purchase write-off: the entire
     * remaining unpaid balance of that purchase is posted as one DEBIT adjustment,
     * the purchase's {@code paidAmount}/{@code paymentStatus} are synced to PAID, and the
     * submitted amount/direction/currency are ignored. The type is {@code FX_DIFFERENCE}
     * if requested, otherwise {@code CREDIT_MEMO}.
     * Write-off mode rejects purchases that are not RECEIVED or have nothing left to pay.
     */
    @Transactional
    public SupplierBalanceAdjustmentDto create(Long supplierId, SupplierBalanceAdjustmentRequest req) {
        // Soft-deleted suppliers are treated as missing, so nothing can be posted against them.
        Supplier supplier = supplierRepository.findByIdAndDeletedFalse(supplierId)
                .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + supplierId));

        // The request values are copied into locals so write-off mode can replace them before the
        // shared validation below runs on whichever values apply.
        BigDecimal amount = req.getAmount();
        SupplierBalanceAdjustment.Direction direction = req.getDirection();
        SupplierBalanceAdjustment.AdjustmentType type = req.getType();
        String currencyMode = req.getCurrencyMode();
        BigDecimal currencyRate = req.getCurrencyRate();

        Purchase purchase = null;
        if (req.getPurchaseId() != null) {
            purchase = purchaseRepository.findById(req.getPurchaseId())
                    .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + req.getPurchaseId()));
            // A purchase with no supplier is rejected the same way as one belonging to another
            // supplier.
            if (purchase.getSupplier() == null || !supplierId.equals(purchase.getSupplier().getId())) {
                throw new IllegalArgumentException(
                        "Purchase " + req.getPurchaseId() + " does not belong to supplier " + supplierId);
            }
            if (purchase.getStatus() != Purchase.PurchaseStatus.RECEIVED) {
                throw new IllegalArgumentException("Purchase " + req.getPurchaseId() + " is not RECEIVED");
            }
            // A null paidAmount counts as nothing paid; for example, baseAmount 250 with 100 paid
            // gives a remaining 150, which becomes the posted amount.
            BigDecimal paid = purchase.getPaidAmount() != null ? purchase.getPaidAmount() : BigDecimal.ZERO;
            BigDecimal remaining = purchase.getBaseAmount().subtract(paid);
            if (remaining.compareTo(MIN_WRITE_OFF) <= 0) {
                throw new IllegalArgumentException(
                        "Purchase " + req.getPurchaseId() + " has no remaining balance to write off");
            }
            // The remaining purchase balance is already in base currency
            amount = remaining;
            // Write-off mode always posts a DEBIT, whatever direction was submitted.
            direction = SupplierBalanceAdjustment.Direction.DEBIT;
            type = (req.getType() == SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE)
                    ? SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE
                    : SupplierBalanceAdjustment.AdjustmentType.CREDIT_MEMO;
            // The submitted currency mode and rate are dropped, so neither feeds the conversion
            // nor is stored on the adjustment.
            currencyMode = null;
            currencyRate = null;
        }

        // These checks run after the write-off overrides, so in write-off mode they see the
        // derived values; a remaining balance above MIN_WRITE_OFF already passes the
        // positive-amount check.
        if (amount == null || amount.compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        if (direction == null) {
            throw new IllegalArgumentException("Direction is required");
        }
        if (type == null) {
            throw new IllegalArgumentException("Type is required");
        }

        // baseAmount is what the ledger stores as the adjustment amount, while the display fields
        // keep the submitted amount, mode and rate for presentation.
        BigDecimal baseAmount = moneyConversionService.toBaseAmount(amount, currencyMode, currencyRate);
        String displayCurrencyMode = currencyMode;
        BigDecimal displayAmount = amount;
        BigDecimal displayCurrencyRate = currencyRate;

        // A standalone FX_DIFFERENCE takes its display currency, amount and rate from the
        // supplier's FX settlement preview when one is available; the base amount is kept.
        if (purchase == null && type == SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE) {
            // The preview is computed from the base amount; a null preview leaves the submitted
            // display values in place.
            FxSettlementPreview preview = paymentService.previewFxSettlementForSupplier(supplierId, baseAmount);
            if (preview != null) {
                displayCurrencyMode = preview.currencyMode();
                displayAmount = preview.displayAmount();
                displayCurrencyRate = preview.currencyRate();
            }
        }

        SupplierBalanceAdjustment adj = new SupplierBalanceAdjustment();
        adj.setSupplier(supplier);
        adj.setAmount(baseAmount);
        adj.setDisplayAmount(displayAmount);
        adj.setDirection(direction);
        adj.setType(type);
        adj.setNote(req.getNote());
        adj.setCurrencyMode(displayCurrencyMode);
        adj.setCurrencyRate(displayCurrencyRate);
        // The adjustment carries a purchase link only in write-off mode.
        adj.setPurchaseId(purchase != null ? purchase.getId() : null);
        // cashRefund is only kept for a standalone CORRECTION CREDIT; a purchase write-off
        // or any other type/direction drops it.
        adj.setCashRefund(Boolean.TRUE.equals(req.getCashRefund())
                && purchase == null
                && type == SupplierBalanceAdjustment.AdjustmentType.CORRECTION
                && direction == SupplierBalanceAdjustment.Direction.CREDIT
                ? Boolean.TRUE : null);
        // The effective date defaults to today when the request gives none.
        adj.setEffectiveDate(req.getEffectiveDate() != null ? req.getEffectiveDate() : LocalDate.now());
        // The adjustment is saved before the purchase sync and the event so the event can carry
        // its generated id.
        SupplierBalanceAdjustment saved = adjustmentRepository.save(adj);

        if (purchase != null) {
            // In write-off mode the full balance is being closed, so sync paidAmount up to
            // baseAmount.
            purchase.setPaidAmount(purchase.getBaseAmount());
            purchase.setPaymentStatus(Purchase.PaymentStatus.PAID);
            purchaseRepository.save(purchase);
        }

        // A standalone FX_DIFFERENCE marks the supplier's unlinked credit as FX settlement.
        if (purchase == null && type == SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE) {
            // This runs after the adjustment is saved and uses the same base amount the preview
            // was computed from.
            paymentService.markUnlinkedCreditAsFxSettlementForSupplier(supplierId, baseAmount);
        }

        // The event carries only the adjustment id.
        eventPublisher.publishEvent(
                new SupplierBalanceAdjustmentPostedEvent(this, saved.getId()));

        // The balance is read only after the adjustment and any purchase change have been saved.
        BigDecimal balanceAfter = supplierRepository.computeLiveBalanceForSupplier(supplierId);
        return toDto(saved, supplier, balanceAfter);
    }

    /**
     * Posts a plain {@code FX_DIFFERENCE} adjustment in base terms (rate 1, display amount
     * equal to the base amount) without a purchase link.
     */
    @Transactional
    public SupplierBalanceAdjustmentDto postPlainFxDifferenceReversal(
            Long supplierId, BigDecimal baseAmount,
            SupplierBalanceAdjustment.Direction direction, String currencyMode, String note) {
        // Unlike create, this path does no amount, direction or type validation, and it stores the
        // values exactly as passed.
        Supplier supplier = supplierRepository.findByIdAndDeletedFalse(supplierId)
                .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + supplierId));

        SupplierBalanceAdjustment adj = new SupplierBalanceAdjustment();
        adj.setSupplier(supplier);
        adj.setAmount(baseAmount);
        adj.setDisplayAmount(baseAmount);
        adj.setDirection(direction);
        adj.setType(SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE);
        adj.setNote(note);
        adj.setCurrencyMode(currencyMode);
        // With a rate of one and a display amount equal to the base amount, the currency mode only
        // labels the entry.
        adj.setCurrencyRate(BigDecimal.ONE);
        adj.setEffectiveDate(LocalDate.now());
        SupplierBalanceAdjustment saved = adjustmentRepository.save(adj);

        eventPublisher.publishEvent(
                new SupplierBalanceAdjustmentPostedEvent(this, saved.getId()));

        BigDecimal balanceAfter = supplierRepository.computeLiveBalanceForSupplier(supplierId);
        return toDto(saved, supplier, balanceAfter);
    }

    /**
     * The supplier lookup runs first so an unknown or deleted supplier gives a not-found error
     * rather than an empty list.
     */
    @Transactional(readOnly = true)
    public List<SupplierBalanceAdjustmentDto> findBySupplier(Long supplierId) {
        supplierRepository.findByIdAndDeletedFalse(supplierId)
                .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + supplierId));
        // Rows come newest effective date first, with creation time breaking ties, and each
        // carries a null balanceAfter because no running balance is computed per row.
        return adjustmentRepository
                .findBySupplierIdOrderByEffectiveDateDescCreatedAtDesc(supplierId)
                .stream()
                .map(a -> toDto(a, a.getSupplier(), null))
                .collect(Collectors.toList());
    }

    /**
     * The supplier is passed separately so create can reuse the entity it already loaded;
     * balanceAfter is null for list entries.
     */
    private static SupplierBalanceAdjustmentDto toDto(
            SupplierBalanceAdjustment a, Supplier supplier, BigDecimal balanceAfter) {
        return SupplierBalanceAdjustmentDto.builder()
                .id(a.getId())
                .supplierId(supplier.getId())
                .supplierName(supplier.getName())
                .amount(a.getAmount())
                .direction(a.getDirection())
                .type(a.getType())
                .note(a.getNote())
                .effectiveDate(a.getEffectiveDate())
                .createdAt(a.getCreatedAt())
                .currencyMode(a.getCurrencyMode())
                .currencyRate(a.getCurrencyRate())
                .displayAmount(a.getDisplayAmount())
                .balanceAfter(balanceAfter)
                .purchaseId(a.getPurchaseId())
                .build();
    }
}
