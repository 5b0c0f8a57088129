/*
 * Records supplier purchases and keeps stock, weighted average cost (WAC), expiry batches,
 * extra-cost expenses, supplier balance snapshots and payment state in step with them.
 * createPurchase prices the lines, applies the discount, extra costs and an optional rounding
 * adjustment, saves the purchase and publishes PurchasePostedEvent, then posts stock and WAC per
 * line in base units and applies any supplier credit. Returns and cancellations never delete
 * anything: they post RETURN purchases that carry a prorated share of discount and rounding, and
 * reverse stock, batches and WAC. editPurchase refuses edits blocked by returns or paid amounts,
 * reverses changed lines at the old landed ratio and reapplies them at the new one. Money is held
 * in base currency at scale 6, with display amounts derived through CurrencyConverter.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.ExpenseCancelledEvent;
import com.landabex.accounting.event.ExpenseEditedEvent;
import com.landabex.accounting.event.ExpensePostedEvent;
import com.landabex.accounting.event.PaymentSupplierChangedEvent;
import com.landabex.accounting.event.PurchaseEditedEvent;
import com.landabex.accounting.event.PurchasePostedEvent;
import com.landabex.accounting.repository.PeriodCloseRepository;
import com.landabex.backend.dto.CreatePurchaseDto;
import com.landabex.backend.dto.CreatePurchaseItemDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.PurchaseDto;
import com.landabex.backend.dto.PurchaseExtraCostDto;
import com.landabex.backend.dto.PurchaseItemDto;
import com.landabex.backend.dto.PurchaseReturnItemRequest;
import com.landabex.backend.dto.PurchaseReturnRequest;
import com.landabex.backend.dto.PurchaseReturnableItemDto;
import com.landabex.backend.dto.PurchaseWriteOffDto;
import com.landabex.backend.dto.UpdatePurchaseDto;
import com.landabex.backend.dto.UpdatePurchaseItemDto;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductBatch;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.PurchaseItem;
import com.landabex.backend.entity.Shift;
import com.landabex.backend.entity.StockAdjustment;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.entity.SupplierBalanceAdjustment;
import com.landabex.backend.entity.User;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.mapper.ProductMapper;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.service.AuditService;
import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.service.PaymentService;
import com.landabex.backend.service.PurchaseService;
import com.landabex.backend.service.RoundingSettingsService;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.PaymentTolerance;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose write methods each run in one transaction, so stock adjustments, WAC
 * changes, expenses, payments and RETURN postings commit or roll back together; Lombok builds the
 * constructor from the final fields below.
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class PurchaseServiceImpl implements PurchaseService {

    /**
     * Loads and saves purchases and the RETURN purchases linked to them through originalPurchase;
     * its active-return lookups gate cancel, edit, return quantities and the editable flag.
     */
    private final com.landabex.backend.repository.PurchaseRepository purchaseRepository;
    private final com.landabex.backend.repository.SupplierRepository supplierRepository;
    /**
     * Products are looked up with deleted ones excluded, and revertWacContribution saves the
     * product after changing its cost price.
     */
    private final com.landabex.backend.repository.ProductRepository productRepository;
    private final com.landabex.backend.repository.ProductPackagingRepository packagingRepository;
    /**
     * Expiry batches keyed by product and expiry date; increased on receipt by upsertProductBatch
     * and drained on reversal by reverseProductBatch.
     */
    private final com.landabex.backend.repository.ProductBatchRepository productBatchRepository;
    /**
     * Journals every stock movement with a reason and a reference id; the purchase id is the
     * reference, and those rows are the baseline that otherActivitySince and checkLineSafety later
     * read.
     */
    private final com.landabex.backend.service.StockAdjustmentService stockAdjustmentService;
    /**
     * Together with priceListRepository, written only when a line carries a positive selling price
     * override, to store that price in the default price list.
     */
    private final com.landabex.backend.repository.PackagingPriceRepository packagingPriceRepository;
    private final com.landabex.backend.repository.PriceListRepository priceListRepository;
    /**
     * Supplies the base currency and the shifts and client-ledger switches that choose branches in
     * create and edit.
     */
    private final com.landabex.backend.config.PackagedClientFeatures clientFeatures;
    private final com.landabex.backend.repository.UserRepository userRepository;
    /**
     * Finds the shift to link a purchase to, and the payer's open shift for extra costs added
     * during an edit.
     */
    private final com.landabex.backend.repository.ShiftRepository shiftRepository;
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Sums and lists payments linked to a purchase; a positive linked sum restricts edits to
     * header-only changes and makes cancel unlink and cancel those payments.
     */
    private final com.landabex.backend.repository.PaymentRepository paymentRepository;
    // Resolves the cash-rounding cap for an invoice's currency.
    private final RoundingSettingsService roundingSettingsService;

    // The active exchange rate, stamped onto the system stock adjustments posted here.
    private final EffectiveRateService effectiveRateService;

    // Applies a supplier's available credit to a purchase, and unlinks / cancels linked payments.
    private final PaymentService paymentService;

    /**
     * Read-only here: finds this purchase's latest adjustment per product and counts later
     * adjustments from other references, which decides whether a WAC revert or line edit goes
     * ahead.
     */
    private final com.landabex.backend.repository.StockAdjustmentRepository stockAdjustmentRepository;

    // Keeps back-dated cancellation reversals out of closed fiscal years.
    private final PeriodCloseRepository periodCloseRepository;

    // Balance write-offs recorded against a purchase.
    private final com.landabex.backend.repository.SupplierBalanceAdjustmentRepository supplierBalanceAdjustmentRepository;

    // Records the before/after snapshot of a purchase edit.
    private final AuditService auditService;

    /**
     * Posts the plain FX difference reversal when an FX-settlement sibling payment is cancelled
     * along with a cancelled purchase.
     */
    private final com.landabex.backend.service.impl.SupplierBalanceAdjustmentServiceImpl supplierBalanceAdjustmentService;

    // Extra costs are stored as PURCHASE_COST expenses linked to the purchase.
    private final ExpenseRepository expenseRepository;
    /**
     * Enforced by validExtraCosts: a list longer than this throws, counting null entries too.
     */
    private static final int MAX_EXTRA_COSTS = 20;
    /**
     * Labels longer than this are cut, not rejected.
     */
    private static final int MAX_EXTRA_COST_LABEL = 100;

    /**
     * Order matters here: the purchase is saved and PurchasePostedEvent published before the
     * extra-cost expenses and stock adjustments are written, since both reference the generated
     * id; supplier credit is applied last so it sees the saved debt. Item costs in the DTO are per
     * packaging, and every total is kept in base currency.
     */
    @Override
    @Transactional
    public PurchaseDto createPurchase(CreatePurchaseDto dto) {
        Purchase purchase = new Purchase();

        // A null date leaves whatever default the entity sets.
        if (dto.getPurchaseDate() != null) {
            purchase.setPurchaseDate(dto.getPurchaseDate());
        }

        // Stays null when there is no supplier, and that null later skips the whole balance
        // snapshot.
        BigDecimal supplierBalanceBefore = null;
        if (dto.getSupplierId() != null) {
            Supplier supplier = supplierRepository.findByIdAndDeletedFalse(dto.getSupplierId())
                    .orElseThrow(() -> new ResourceNotFoundException("Supplier not found"));
            purchase.setSupplier(supplier);

            // Live supplier balance before this purchase applies.
            supplierBalanceBefore = supplierRepository.computeLiveBalanceForSupplier(supplier.getId());
        }

        purchase.setNotes(dto.getNotes());
        // New purchases are RECEIVED at once; their stock is posted in this same call.
        purchase.setStatus(Purchase.PurchaseStatus.RECEIVED);

        if (dto.getCurrencyMode() != null) {
            purchase.setCurrencyMode(dto.getCurrencyMode());
        }
        if (dto.getCurrencyRate() != null) {
            // The rate passes through doubleValue; BigDecimal.valueOf uses the double's shortest
            // decimal string, so 1.1 stays 1.1. editPurchase converts a submitted rate the same
            // way, so resubmitting an unchanged rate compares equal there.
            purchase.setCurrencyRate(BigDecimal.valueOf(dto.getCurrencyRate().doubleValue()));
        }

        // Totals are always tracked in BASE currency
        BigDecimal total = BigDecimal.ZERO;
        List<PurchaseItem> items = new ArrayList<>();
        // Native cost per base unit, keyed by product, for products that have a pricing currency.
        Map<Long, BigDecimal> nativeUnitCostMap = new java.util.HashMap<>();

        // A missing or deleted product throws ResourceNotFoundException; since the method is
        // transactional, price-list writes already made for earlier lines roll back with it.
        for (CreatePurchaseItemDto itemDto : dto.getItems()) {
            Product product = productRepository.findByIdAndDeletedFalse(itemDto.getProductId())
                    .orElseThrow(() -> new ResourceNotFoundException("Product not found: " + itemDto.getProductId()));

            // Resolve the packaging that was actually received — falling back to the product's
            // default (or first) packaging when the caller didn't specify one.
            ProductPackaging packaging = resolvePackaging(product, itemDto.getPackagingId());

            PurchaseItem pi = new PurchaseItem();
            pi.setPurchase(purchase);
            pi.setProduct(product);
            pi.setQuantity(itemDto.getQuantity());
            pi.setCostPerItem(itemDto.getCostPerItem());
            pi.setPackaging(packaging);
            pi.setExpiryDate(itemDto.getExpiryDate());

            items.add(pi);

            // Native cost per base unit (per-packaging native cost ÷ conversion factor).
            if (itemDto.getCostPerItemNative() != null && product.getPricingCurrency() != null) {
                // Example: a native cost of 12 for a box of 24 gives 0.5 per base unit. The map is
                // keyed by product id, so when two lines carry the same product only the later
                // line's native cost is kept.
                BigDecimal factor = (packaging != null && packaging.getConversionFactor() != null)
                        ? packaging.getConversionFactor() : BigDecimal.ONE;
                nativeUnitCostMap.put(product.getId(),
                        itemDto.getCostPerItemNative().divide(factor, 6, java.math.RoundingMode.HALF_UP));
            }

            // costPerItem is per-packaging, so the line total is costPerItem × quantity.
            total = total.add(itemDto.getCostPerItem().multiply(itemDto.getQuantity()));

            // If a selling price override was provided, save it to the default price list
            if (itemDto.getSellingPriceOverride() != null &&
                    itemDto.getSellingPriceOverride().compareTo(java.math.BigDecimal.ZERO) > 0) {

                // The selling price applies to the packaging that was received (not the base unit).
                final java.math.BigDecimal perPackagingPrice = itemDto.getSellingPriceOverride();
                // Without a received packaging the product's base packaging is priced; if none
                // exists the override is dropped without error.
                ProductPackaging targetPkg = packaging != null ? packaging
                        : packagingRepository.findBasePackagingByProductId(product.getId()).orElse(null);

                if (targetPkg != null) {
                    final ProductPackaging finalPkg = targetPkg;
                    // Nothing is written when no default price list exists; an existing price row
                    // for that list and packaging is updated in place, otherwise a new one is
                    // created. The price is stamped with the base currency whatever the purchase
                    // currency is.
                    priceListRepository.findByIsDefaultTrue().ifPresent(defaultList -> {
                        var pp = packagingPriceRepository
                                .findByPriceListIdAndPackagingId(defaultList.getId(), finalPkg.getId())
                                .orElseGet(com.landabex.backend.entity.PackagingPrice::new);
                        pp.setPriceList(defaultList);
                        pp.setPackaging(finalPkg);
                        pp.setPrice(perPackagingPrice);
                        pp.setCurrency(clientFeatures.getBaseCurrency());
                        packagingPriceRepository.save(pp);
                    });
                }
            }
        }

        purchase.setItems(items);

        // ── Discount on the purchase total ────────────────────────────────────────────────────
        // PERCENTAGE is of the gross subtotal, FIXED is in the purchase currency (converted to
        // base at the purchase rate); the result is capped to [0, subtotal]. Applied before the
        // rounding adjustment below.
        BigDecimal grossSubtotal = total;
        BigDecimal discountAmount = BigDecimal.ZERO;
        String discountType = dto.getDiscountType();
        BigDecimal discountValue = dto.getDiscountValue();
        if (discountValue != null && discountValue.compareTo(BigDecimal.ZERO) > 0
                && discountType != null && !"NONE".equalsIgnoreCase(discountType)) {
            // Example: a gross subtotal of 200 with a 10 percent discount gives 20.000000.
            if ("PERCENTAGE".equalsIgnoreCase(discountType)) {
                discountAmount = grossSubtotal.multiply(discountValue)
                        .divide(BigDecimal.valueOf(100), 6, java.math.RoundingMode.HALF_UP);
            } else if ("FIXED".equalsIgnoreCase(discountType)) {
                // The FIXED value is in the purchase currency and converted to base here; the
                // clamps below then keep it within the subtotal.
                discountAmount = com.landabex.backend.util.CurrencyConverter.displayToBase(
                        discountValue,
                        clientFeatures.getBaseCurrency(),
                        purchase.getCurrencyMode(),
                        purchase.getCurrencyRate());
            }
            // Example: a FIXED discount worth 250 on a gross subtotal of 200 is cut to 200,
            // leaving a net total of zero.
            if (discountAmount.compareTo(grossSubtotal) > 0) discountAmount = grossSubtotal;
            if (discountAmount.compareTo(BigDecimal.ZERO) < 0) discountAmount = BigDecimal.ZERO;
        }
        // With no discount this is just the gross subtotal at scale 6.
        total = grossSubtotal.subtract(discountAmount).setScale(6, java.math.RoundingMode.HALF_UP);
        // The stored type is upper-cased, and a null or blank type becomes NONE; an unrecognised
        // type with a positive value still stores a zero discount amount under that type.
        purchase.setDiscountType(discountType != null && !discountType.isBlank()
                ? discountType.toUpperCase() : "NONE");
        purchase.setDiscountValue(discountValue != null ? discountValue : BigDecimal.ZERO);
        purchase.setDiscountAmount(discountAmount);

        // ── Extra costs (PURCHASE_COST expenses, created after save) ──────────────────────────
        // Normalized to base at the purchase rate. They raise each line's landed cost below, but
        // are NOT part of baseAmount/totalAmount.
        List<PurchaseExtraCostDto> extraCosts = validExtraCosts(dto.getExtraCosts());
        // Each amount is converted at the purchase rate; a foreign currency without a rate above 1
        // throws ExchangeRateNotSetException from extraCostToBase.
        BigDecimal extraCostsBase = BigDecimal.ZERO;
        for (PurchaseExtraCostDto c : extraCosts) {
            extraCostsBase = extraCostsBase.add(extraCostToBase(c.getAmount(), purchase));
        }
        // Extra costs are spread in proportion to line costs, so they need a positive net total to
        // spread over, e.g. lines that are all zero-cost or fully discounted are refused.
        if (extraCostsBase.signum() > 0 && total.signum() <= 0) {
            throw new IllegalArgumentException(
                    "Extra costs need items with a cost to be spread over.");
        }
        purchase.setExtraCostsAmount(extraCostsBase);

        // (net of discount + extra costs) ÷ gross: the landed-cost multiplier applied to each
        // line's WAC inflow. The rounding adjustment is not part of it.
        BigDecimal netRatio = grossSubtotal.compareTo(BigDecimal.ZERO) > 0
                ? total.add(extraCostsBase).divide(grossSubtotal, 8, java.math.RoundingMode.HALF_UP)
                : BigDecimal.ONE;

        // Reconciliation rounding: when an amount to pay is given, the difference from the
        // calculated total is recorded as a rounding adjustment (tracked in the invoice currency,
        // stored in base) and added to the total. Line items are never touched.
        BigDecimal roundingAmountBase = BigDecimal.ZERO;
        BigDecimal roundingAmountDisplayVal = BigDecimal.ZERO;
        boolean payInFull = false;
        // Only when an amount to pay is given is the purchase treated as paid in full in the
        // non-ledger branch below.
        if (dto.getAmountToPay() != null) {
            if (dto.getAmountToPay().signum() < 0) {
                throw new IllegalArgumentException("Amount to pay cannot be negative");
            }
            BigDecimal calculatedDisplay = com.landabex.backend.util.CurrencyConverter
                    .baseToDisplay(total, clientFeatures.getBaseCurrency(),
                            purchase.getCurrencyMode(), purchase.getCurrencyRate());
            // Example: a calculated display total of 99.70 and an amount to pay of 100 give a
            // delta of 0.30, which is stored as the rounding adjustment.
            BigDecimal delta = dto.getAmountToPay().subtract(calculatedDisplay);

            // Per-currency cap from the rounding settings; a cap of zero disables the check.
            String capCurrencyMode = purchase.getCurrencyMode() != null
                    ? purchase.getCurrencyMode() : clientFeatures.getBaseCurrency();
            // The cap is looked up for the purchase currency, or the base currency when none is
            // set; with a cap of 0.50 a delta of 0.30 passes and a delta of 0.60 throws.
            BigDecimal cap = roundingSettingsService.resolveCap(capCurrencyMode);
            if (cap.signum() > 0 && delta.abs().compareTo(cap) > 0) {
                throw new IllegalArgumentException(
                        "Amount to pay is outside the allowed rounding range (±" + cap + " " + capCurrencyMode + ")");
            }

            // The display copy is kept at scale 4, the base copy at scale 6.
            roundingAmountDisplayVal = delta.setScale(4, java.math.RoundingMode.HALF_UP);
            roundingAmountBase = com.landabex.backend.util.CurrencyConverter
                    .displayToBase(delta, clientFeatures.getBaseCurrency(),
                            purchase.getCurrencyMode(), purchase.getCurrencyRate())
                    .setScale(6, java.math.RoundingMode.HALF_UP);

            total = total.add(roundingAmountBase).setScale(6, java.math.RoundingMode.HALF_UP);
            // Example: a net total of 0.20 with an amount to pay of 0 makes the total negative and
            // is refused.
            if (total.signum() <= 0) {
                throw new IllegalArgumentException("Rounding cannot reduce the invoice total to zero or below");
            }
            payInFull = true;
        }

        purchase.setRoundingAmount(roundingAmountBase);
        purchase.setRoundingAmountDisplay(roundingAmountDisplayVal);
        // From here baseAmount includes rounding but not extra costs; later ratio helpers subtract
        // the rounding back out of it.
        purchase.setBaseAmount(total);
        // Re-derived AFTER any rounding adjustment.
        purchase.setTotalAmount(com.landabex.backend.util.CurrencyConverter
                .baseToDisplay(total, clientFeatures.getBaseCurrency(),
                        purchase.getCurrencyMode(), purchase.getCurrencyRate()));

        // Shift linking happens only with shifts enabled; otherwise the purchase has no shift and
        // its extra-cost expenses get none either.
        if (clientFeatures.isShiftsEnabled()) {
            resolveAndLinkShift(purchase, dto.getShiftId());
        }

        if (clientFeatures.isClientLedgerEnabled() && purchase.getSupplier() != null) {
            // With no paid amount given, the purchase is paid in full — unless the supplier has
            // spendable credit, in which case it starts at 0 paid so that credit can settle it
            // below. An explicit paidAmount is used as-is.
            java.math.BigDecimal effectivePaidAmount = dto.getPaidAmount();
            if (effectivePaidAmount == null
                    && hasSpendableSupplierCredit(purchase.getSupplier().getId())) {
                effectivePaidAmount = java.math.BigDecimal.ZERO;
            }
            // applySupplierLedger clamps the paid amount to [0, base] and sets PAID, PARTIAL or
            // UNPAID.
            applySupplierLedger(purchase, effectivePaidAmount);
        } else {
            // Ledger disabled (or no supplier): the purchase is simply fully paid.
            purchase.setPaidAmount(total);
            // Display amount matches the pay-in-full figure when one was given.
            purchase.setPaidAmountDisplay(payInFull ? dto.getAmountToPay() : purchase.getTotalAmount());
            purchase.setPaymentStatus(Purchase.PaymentStatus.PAID);
        }

        // Any failure reading the authenticated name is swallowed, so the purchase may be saved
        // without a user; in that case createExtraCostExpense throws IllegalStateException if
        // extra costs were submitted.
        try {
            String username = org.springframework.security.core.context.SecurityContextHolder.getContext()
                    .getAuthentication().getName();
            userRepository.findByUsername(username)
                    .ifPresent(purchase::setUser);
        } catch (Exception e) {
            // Proceed without user if authentication fails
        }

        // Supplier balance before and after this purchase — only when a supplier is set.
        if (supplierBalanceBefore != null) {
            // A null paid amount is read as fully paid, so it adds no debt.
            BigDecimal base = purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO;
            BigDecimal paid = purchase.getPaidAmount() != null ? purchase.getPaidAmount() : base;
            purchase.setSupplierBalanceBefore(supplierBalanceBefore);
            // Example: a balance of 500 before, a base amount of 200 and 50 paid give 500 + (200 −
            // 50) = 650 after.
            purchase.setSupplierBalanceAfter(supplierBalanceBefore.add(base.subtract(paid)));
            purchase.setBalanceSnapshotSource("CAPTURED");
        }

        Purchase saved = purchaseRepository.save(purchase);

        // Published after save so listeners can read the generated purchase id.
        eventPublisher.publishEvent(new PurchasePostedEvent(this, saved.getId()));

        // Extra-cost expenses: dated to the purchase, on its shift, under its user.
        for (PurchaseExtraCostDto c : extraCosts) {
            // Each extra cost becomes a PURCHASE_COST expense dated to the purchase and carrying
            // its shift and user.
            createExtraCostExpense(saved, c, saved.getPurchaseDate(), saved.getShift(), saved.getUser());
        }

        // Update stock and WAC for each item
        for (PurchaseItem pi : saved.getItems()) {
            Product product = pi.getProduct();
            // Lines without a product post neither stock nor WAC.
            if (product == null) continue;

            // Convert the received quantity to base units (qty × conversionFactor). A null
            // packaging means conversion 1 (base units received directly).
            java.math.BigDecimal factor = (pi.getPackaging() != null && pi.getPackaging().getConversionFactor() != null)
                    ? pi.getPackaging().getConversionFactor()
                    : java.math.BigDecimal.ONE;
            // Example: 3 boxes with a factor of 24 add 72 base units.
            java.math.BigDecimal baseUnitsToAdd = pi.getQuantity().multiply(factor);

            // WAC runs in BASE units: the per-packaging cost is converted to a per-base-unit
            // cost (÷ factor) before blending with stock held in base units.
            if (pi.getCostPerItem() != null
                    && pi.getCostPerItem().compareTo(java.math.BigDecimal.ZERO) > 0
                    && netRatio.compareTo(BigDecimal.ZERO) > 0) {

                // A native cost, when present, replaces costPerItem ÷ factor as the gross cost per
                // base unit.
                BigDecimal nativeUnitCost = nativeUnitCostMap.get(product.getId());
                BigDecimal grossCostPerBase = nativeUnitCost != null
                        ? nativeUnitCost   // the entered native cost, already per base unit
                        : pi.getCostPerItem().divide(factor, 6, java.math.RoundingMode.HALF_UP);

                // Landed cost per base unit (discount and extra costs spread proportionally).
                java.math.BigDecimal newCostPerBase = grossCostPerBase.multiply(netRatio);

                // WAC = totalInventoryCost ÷ totalInventoryUnits (all in base units)
                java.math.BigDecimal currentStock = product.getQuantityInStock();
                java.math.BigDecimal currentWac   = product.getCostPrice();

                java.math.BigDecimal newWac;
                // With zero or negative stock, or no positive WAC yet, there is nothing to blend
                // with, so the inbound landed cost becomes the WAC outright.
                if (currentStock.compareTo(java.math.BigDecimal.ZERO) <= 0 || currentWac == null
                        || currentWac.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                    // No stock or no prior cost to blend against: use the inbound cost.
                    newWac = newCostPerBase;
                } else {
                    // Example: 100 units held at 2.00 plus 72 units at 2.625 (2.5 × 1.05) give
                    // (200 + 189) ÷ 172 = 2.261628.
                    java.math.BigDecimal totalValue = (currentStock.multiply(currentWac))
                            .add(baseUnitsToAdd.multiply(newCostPerBase));
                    newWac = totalValue.divide(currentStock.add(baseUnitsToAdd),
                            6, java.math.RoundingMode.HALF_UP);
                }

                // The WAC is worked out before the stock adjustment below is posted, so it blends
                // against the stock held before this receipt.
                product.setCostPrice(newWac);
            }

            // Stock in base units, journaled in base units.
            stockAdjustmentService.recordSystemAdjustment(product, baseUnitsToAdd,
                    AdjustmentReason.PURCHASE,
                    "Purchase #" + saved.getId(), saved.getId(), effectiveRateService.getEffectiveRate());

            // The line's expiry date applies to the whole received quantity.
            if (pi.getExpiryDate() != null) {
                // A batch gets the whole base quantity of the line; zero or negative quantities
                // are ignored by upsertProductBatch.
                upsertProductBatch(product, pi.getExpiryDate(), baseUnitsToAdd);
            }
        }

        // If the supplier holds spendable credit, apply it to this purchase.
        java.math.BigDecimal creditApplied = java.math.BigDecimal.ZERO;
        // Credit is applied only with the ledger enabled and a supplier set; the amount applied is
        // reported on the response DTO, not stored by this method.
        if (clientFeatures.isClientLedgerEnabled() && saved.getSupplier() != null) {
            creditApplied = paymentService.applyAvailableCreditToPurchase(saved.getId());
        }

        // Re-read so the response reflects any applied credit.
        PurchaseDto resultDto = toDto(
                purchaseRepository.findById(saved.getId()).orElse(saved));
        resultDto.setCreditApplied(creditApplied);
        return resultDto;
    }

    @Override
    @Transactional(readOnly = true)
    public PurchaseDto getPurchaseById(Long id) {
        // Only the single-purchase view carries write-offs; list results from toDto leave them
        // unset.
        PurchaseDto dto = toDto(purchaseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + id)));
        // Balance write-offs recorded against this purchase, oldest first.
        dto.setWriteOffs(supplierBalanceAdjustmentRepository
                .findByPurchaseIdOrderByEffectiveDateAscIdAsc(id).stream()
                .map(a -> {
                    PurchaseWriteOffDto w = new PurchaseWriteOffDto();
                    w.setAmount(a.getAmount());
                    w.setEffectiveDate(a.getEffectiveDate());
                    w.setNote(a.getNote());
                    return w;
                })
                .collect(Collectors.toList()));
        return dto;
    }

    /**
     * Open purchases (UNPAID or PARTIAL) for a supplier.
     */
    @Override
    @Transactional(readOnly = true)
    public List<PurchaseDto> getUnpaidPurchasesForSupplier(Long supplierId) {
        // Status filtering is passed to the repository as the UNPAID and PARTIAL pair; RETURN
        // purchases posted here are PAID, so they never appear.
        return purchaseRepository.findOpenPurchasesForSupplier(
                        supplierId, List.of(Purchase.PaymentStatus.UNPAID, Purchase.PaymentStatus.PARTIAL))
                .stream().map(this::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<PurchaseDto> getAllPurchases(int page, int size, Long supplierId, java.time.LocalDate startDate, java.time.LocalDate endDate, boolean includeCancelReversals) {
        // Unless includeCancelReversals is set, returns whose original purchase was cancelled
        // are left out.
        Pageable pageable = PageRequest.of(page, size, Sort.by("purchaseDate", "id").descending());

        Specification<Purchase> spec = (root, query, cb) -> {
            java.util.List<Predicate> predicates = new java.util.ArrayList<>();
            if (!includeCancelReversals) {
                // A left join keeps purchases with no original; a row passes when it is not a
                // RETURN, has no original, or its original is not CANCELLED, so the RETURNs a
                // cancellation posts are hidden by default.
                jakarta.persistence.criteria.Join<Purchase, Purchase> originalJoin = root.join("originalPurchase", JoinType.LEFT);
                predicates.add(cb.or(
                        cb.notEqual(root.get("type"), Purchase.PurchaseType.RETURN),
                        cb.isNull(originalJoin.get("id")),
                        cb.notEqual(originalJoin.get("status"), Purchase.PurchaseStatus.CANCELLED)
                ));
            }
            if (supplierId != null) {
                predicates.add(cb.equal(root.get("supplier").get("id"), supplierId));
            }
            if (startDate != null) {
                // The start date is inclusive from midnight.
                predicates.add(cb.greaterThanOrEqualTo(root.get("purchaseDate"), startDate.atStartOfDay()));
            }
            if (endDate != null) {
                // The end date is inclusive: with endDate on the 10th the bound is before midnight
                // starting the 11th.
                predicates.add(cb.lessThan(root.get("purchaseDate"), endDate.plusDays(1).atStartOfDay()));
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };

        Page<Purchase> pageResult = purchaseRepository.findAll(spec, pageable);
        List<PurchaseDto> dtos = pageResult.getContent().stream()
                .map(this::toDto)
                .collect(Collectors.toList());

        PaginatedResponse<PurchaseDto> response = new PaginatedResponse<>();
        response.setContent(dtos);
        response.setTotalElements(pageResult.getTotalElements());
        response.setTotalPages(pageResult.getTotalPages());
        response.setPage(pageResult.getNumber());
        response.setSize(pageResult.getSize());
        response.setFirst(pageResult.isFirst());
        response.setLast(pageResult.isLast());

        return response;
    }

    /**
     * All-time purchase total in the display currency: amounts already in the display currency
     * are taken as-is, the rest are converted from base at the given rate.
     */
    @Override
    @Transactional(readOnly = true)
    public BigDecimal getTotalPurchasesAmount(Long supplierId, String displayCurrency, BigDecimal todaysRate) {
        String base = clientFeatures.getBaseCurrency();
        // A missing display currency falls back to the base currency, and a missing rate to 1.
        final String display = displayCurrency != null ? displayCurrency : base;
        final BigDecimal rate = todaysRate != null ? todaysRate : BigDecimal.ONE;

        Object[] row = com.landabex.backend.util.CurrencyReportAggregator.firstRow(
                (supplierId != null)
                        ? purchaseRepository.findPurchaseBreakdownAllTimeBySupplier(display, base, supplierId)
                        : purchaseRepository.findPurchaseBreakdownAllTime(display, base));
        // The first column holds amounts combined as already in the display currency and the
        // second amounts converted from base at the given rate, as the method's own description
        // states.
        return com.landabex.backend.util.CurrencyReportAggregator.combineNativeMatchAndBase(
                com.landabex.backend.util.DbUtil.toDecimalOrZero(row[0]),
                com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]),
                base, display, rate);
    }

    @Override
    @Transactional
    public void cancelPurchase(Long id) {
        // Default: reversal dated today.
        cancelPurchase(id, false);
    }

    /**
     * Cancels a purchase by reversing it: linked payments are unlinked and cancelled, the
     * remaining stock goes out via PURCHASE_CANCEL adjustments, extra costs are cancelled, and a
     * RETURN purchase is posted for the remaining goods plus one refunding the paid amount.
     */
    @Override
    @Transactional
    public void cancelPurchase(Long id, boolean backdateToOriginal) {
        // Runs in a fixed order: guards, payment reversal, per-line stock, batch and WAC reversal,
        // status change, extra-cost cancellation, then the RETURN for goods and the RETURN
        // refunding the paid amount.
        Purchase purchase = purchaseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + id));
        if (purchase.getStatus() == Purchase.PurchaseStatus.CANCELLED) {
            throw new RuntimeException("Purchase is already cancelled");
        }
        if (purchase.getType() == com.landabex.backend.entity.Purchase.PurchaseType.RETURN) {
            throw new RuntimeException("Cannot cancel a return — returns are corrections to a purchase, not purchases themselves.");
        }
        // Full cancel reverses what's still in the books (original minus prior returns);
        // a purchase already emptied by returns has nothing left to cancel.
        List<com.landabex.backend.entity.Purchase> linkedReturns =
                purchaseRepository.findActiveReturnsByOriginalPurchase(id);
        // Only refuses when returns exist and every line is already fully returned; a purchase
        // with no returns always proceeds past this check.
        if (!linkedReturns.isEmpty()
                && purchase.getItems().stream().noneMatch(
                        item -> remainingQuantity(item, linkedReturns).compareTo(BigDecimal.ZERO) > 0)) {
            throw new RuntimeException(
                    "This purchase has already been fully returned — nothing left to cancel.");
        }
        // Payments are handled first, so the ledger no longer counts them against the purchase
        // before the reversing documents are posted.
        BigDecimal linkedPayments = paymentRepository.sumLinkedPaymentsForPurchase(id);
        if (linkedPayments != null && linkedPayments.compareTo(BigDecimal.ZERO) > 0) {
            resolveLinkedPaymentsOnCancel(purchase);
        }
        for (PurchaseItem item : purchase.getItems()) {
            Product product = item.getProduct();
            // Deleted products get no stock, batch or WAC reversal here, though
            // postFullCancelReturnPurchase still lists them since it only skips null products.
            if (product == null || product.isDeleted()) continue;

            // Only what hasn't already been returned is reversed.
            BigDecimal remainingQty = remainingQuantity(item, linkedReturns);
            if (remainingQty.compareTo(BigDecimal.ZERO) <= 0) continue;

            java.math.BigDecimal factor = factorFor(item);
            // Example: 7 boxes still in the books at a factor of 24 remove 168 base units.
            java.math.BigDecimal baseUnitsRemoved = remainingQty.multiply(factor);

            if (item.getExpiryDate() != null) {
                reverseProductBatch(product, item.getExpiryDate(), baseUnitsRemoved);
            }

            // Revert the WAC only when no other stock activity happened since this purchase.
            if (!otherActivitySince(product.getId(), id)) {
                // The line cost is scaled by the landed ratio, discount and extra costs included,
                // matching how the WAC was raised on receipt; revertWacContribution divides it by
                // the factor.
                revertWacContribution(product, baseUnitsRemoved,
                        item.getCostPerItem().multiply(landedRatioFor(purchase)), factor);
            } else {
                log.warn("Skipped WAC revert for product {} on cancel of purchase #{} — other stock activity happened since this purchase; cost may need a manual Adjust Cost.", product.getId(), id);
            }

            // Posted after the WAC revert, which reads the stock before this removal.
            stockAdjustmentService.recordSystemAdjustment(product, baseUnitsRemoved.negate(),
                    AdjustmentReason.PURCHASE_CANCEL,
                    "Purchase cancelled #" + id, id, effectiveRateService.getEffectiveRate());
        }

        // The CANCELLED status is set before the RETURN documents are posted, which is also what
        // hides them from the default purchase list.
        purchase.setStatus(Purchase.PurchaseStatus.CANCELLED);
        purchaseRepository.save(purchase);

        // Extra-cost expenses are cancelled (kept, not deleted).
        for (com.landabex.backend.entity.Expense extra : activeExtraCosts(purchase.getId())) {
            cancelExtraCostExpense(extra);
        }

        // null = today.
        java.time.LocalDateTime reversalDate = resolveReversalDate(purchase, backdateToOriginal);

        // Return the goods still in the books, then refund what was paid.
        postFullCancelReturnPurchase(purchase, linkedReturns, reversalDate);

        // A null paid amount is read as the full base amount having been paid, so the whole base
        // is refunded.
        BigDecimal retainedCash = purchase.getPaidAmount() != null
                ? purchase.getPaidAmount() : purchase.getBaseAmount();
        if (retainedCash != null && retainedCash.compareTo(BigDecimal.ZERO) > 0) {
            refundRetainedPaymentOnFullCancel(purchase, retainedCash, reversalDate);
        }
    }

    /** The item's quantity minus what the linked returns already returned of the same product. */
    private java.math.BigDecimal remainingQuantity(PurchaseItem item,
                                                   List<com.landabex.backend.entity.Purchase> linkedReturns) {
        // Lines without a product have nothing to reverse, so their remaining quantity is zero.
        Product product = item.getProduct();
        if (product == null) {
            return java.math.BigDecimal.ZERO;
        }
        // Returns are matched by product alone, not packaging. Example: a line of 10 with returns
        // of 3 and 2 of that product leaves 5.
        java.math.BigDecimal alreadyReturned = linkedReturns.stream()
                .flatMap(r -> r.getItems() != null ? r.getItems().stream() : Stream.<PurchaseItem>empty())
                .filter(ri -> ri.getProduct() != null && ri.getProduct().getId().equals(product.getId()))
                .map(PurchaseItem::getQuantity)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        return item.getQuantity().subtract(alreadyReturned);
    }

    /**
     * Active payments linked to the purchase are unlinked and then cancelled, together with any
     * FX-settlement sibling of each.
     */
    private void resolveLinkedPaymentsOnCancel(Purchase purchase) {
        // The authenticated name is read with no fallback here; a missing authentication fails the
        // cancel instead of being swallowed.
        String username = org.springframework.security.core.context.SecurityContextHolder.getContext()
                .getAuthentication().getName();
        for (Payment payment : paymentRepository.findByPurchase_IdOrderByPaymentDateAsc(purchase.getId())) {
            // Only ACTIVE payments are reversed; already cancelled ones are skipped.
            if (payment.getStatus() != Payment.PaymentStatus.ACTIVE) {
                continue;
            }
            java.time.LocalDateTime paymentDate = payment.getPaymentDate(); // captured before unlink
            // The payment is unlinked before it is cancelled, which is why its date is captured
            // first.
            paymentService.unlink(payment.getId());
            paymentService.cancel(payment.getId(),
                    "Purchase #" + purchase.getId() + " cancelled — refunded", username);

            // Runs once for each reversed payment, looking up siblings by that payment's date.
            reverseFxSettlementSiblingOnCancel(purchase, paymentDate, username);
        }
    }

    /**
     * Cancels the active FX-settlement siblings found for the supplier at the payment's date and
     * reverses the FX difference each one booked. The sibling is cancelled before the difference
     * is reversed.
     */
    private void reverseFxSettlementSiblingOnCancel(Purchase purchase,
                                                    LocalDateTime paymentDate, String username) {
        // Without a supplier or payment date there is nothing to look up.
        if (purchase.getSupplier() == null || paymentDate == null) return;

        for (Payment sibling : paymentRepository
                .findActiveFxSettlementSiblingForSupplier(purchase.getSupplier().getId(), paymentDate)) {
            paymentService.cancel(sibling.getId(),
                    "Purchase #" + purchase.getId() + " cancelled — FX settlement reversed", username);

            // Reverses the sibling's base amount as a DEBIT in base currency, after the sibling
            // itself is cancelled.
            supplierBalanceAdjustmentService.postPlainFxDifferenceReversal(
                    purchase.getSupplier().getId(), sibling.getBaseAmount(),
                    SupplierBalanceAdjustment.Direction.DEBIT, clientFeatures.getBaseCurrency(),
                    "Purchase #" + purchase.getId() + " cancelled — FX settlement reversed");
        }
    }

    /** True when the incoming lines leave every existing line's quantity, cost and expiry as they are. */
    private boolean itemsUnchanged(Purchase purchase, List<UpdatePurchaseItemDto> incoming) {
        // Used by editPurchase both to decide whether linked payments block an edit and whether
        // extra costs force a re-spread.
        if (incoming == null) {
            return true; // header-only edit — the items aren't being touched at all
        }
        // Ids of saved lines are the keys; an incoming id not found here marks a change.
        java.util.Map<Long, PurchaseItem> currentById = purchase.getItems().stream()
                .collect(Collectors.toMap(PurchaseItem::getId, java.util.function.Function.identity()));
        // A count mismatch means lines were added or removed, so the check stops before comparing
        // values.
        if (incoming.size() != currentById.size()) {
            return false;
        }
        for (UpdatePurchaseItemDto item : incoming) {
            if (item.getId() == null) {
                return false; // a new row
            }
            // Removing each match means a repeated incoming id misses the second time and counts
            // as a change.
            PurchaseItem existing = currentById.remove(item.getId());
            if (existing == null) {
                return false; // a foreign id
            }
            // A null quantity or cost in the DTO means unchanged; values are compared exactly
            // here, while editLines ignores differences up to 0.0001.
            if (item.getQuantity() != null && existing.getQuantity().compareTo(item.getQuantity()) != 0) {
                return false;
            }
            if (item.getCostPerItem() != null && existing.getCostPerItem().compareTo(item.getCostPerItem()) != 0) {
                return false;
            }
            // Expiry is compared exactly, so a null expiry sent for a line that has one counts as
            // a change.
            if (!java.util.Objects.equals(existing.getExpiryDate(), item.getExpiryDate())) {
                return false;
            }
        }
        // Any line not mentioned in the incoming list counts as a removal.
        return currentById.isEmpty(); // nothing was left out
    }

    /**
     * Points this purchase's active linked payments at the purchase's current supplier (which may
     * be null) and publishes a PaymentSupplierChangedEvent for each.
     */
    private void resyncLinkedPaymentsSupplier(Purchase purchase) {
        // The purchase's supplier must already be updated before this runs; each payment is saved
        // and an event published per payment.
        for (Payment payment : paymentRepository.findByPurchase_IdOrderByPaymentDateAsc(purchase.getId())) {
            if (payment.getStatus() != Payment.PaymentStatus.ACTIVE) {
                continue;
            }
            payment.setSupplier(purchase.getSupplier());
            paymentRepository.save(payment);
            eventPublisher.publishEvent(
                    new PaymentSupplierChangedEvent(this, payment.getId()));
        }
    }

    /**
     * The original purchase date when a back-dated reversal was asked for and that fiscal year is
     * still open; null (today) otherwise, with a warning when a closed year forced the fallback.
     */
    private java.time.LocalDateTime resolveReversalDate(Purchase purchase, boolean backdateToOriginal) {
        // Example: a purchase dated in a fiscal year that periodCloseRepository reports closed
        // gets a reversal dated today, with a warning, while the cancellation itself still
        // succeeds.
        if (!backdateToOriginal) return null;
        java.time.LocalDateTime originalDate = purchase.getPurchaseDate();
        if (originalDate == null) return null;
        if (periodCloseRepository.existsByFiscalYear(originalDate.getYear())) {
            log.warn("Cancellation of purchase {} asked to be dated {} but fiscal year {} is closed — dating the reversal today instead so the cancellation itself still goes through", purchase.getId(), originalDate, originalDate.getYear());
            return null;
        }
        return originalDate;
    }

    /**
     * Posts a RETURN purchase for everything still in the books at cancel time (original quantity
     * minus active returns), carrying the original's prorated discount and rounding. Nothing is
     * posted when nothing remains.
     */
    private void postFullCancelReturnPurchase(Purchase purchase,
                                              List<com.landabex.backend.entity.Purchase> linkedReturns,
                                              java.time.LocalDateTime reversalDate) {
        com.landabex.backend.entity.Purchase returnPurchase = new com.landabex.backend.entity.Purchase();
        // The same date is used for the goods return and the refund posted after it.
        returnPurchase.setPurchaseDate(reversalDate); // null = today; back-dated = the original's date
        returnPurchase.setType(com.landabex.backend.entity.Purchase.PurchaseType.RETURN);
        returnPurchase.setStatus(com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED);
        returnPurchase.setOriginalPurchase(purchase);
        returnPurchase.setSupplier(purchase.getSupplier());
        returnPurchase.setCurrencyMode(purchase.getCurrencyMode());
        returnPurchase.setCurrencyRate(purchase.getCurrencyRate());
        returnPurchase.setItems(new java.util.ArrayList<>());

        BigDecimal returnTotal = BigDecimal.ZERO;
        // Uses the same remainingQuantity as the stock reversal, so the document matches what left
        // stock, apart from deleted products.
        for (PurchaseItem item : purchase.getItems()) {
            Product product = item.getProduct();
            if (product == null) continue;
            BigDecimal remaining = remainingQuantity(item, linkedReturns);
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) continue;

            PurchaseItem returnItemEntity = new PurchaseItem();
            returnItemEntity.setPurchase(returnPurchase);
            returnItemEntity.setProduct(product);
            returnItemEntity.setQuantity(remaining);
            returnItemEntity.setCostPerItem(item.getCostPerItem());
            returnItemEntity.setPackaging(item.getPackaging());
            returnItemEntity.setExpiryDate(item.getExpiryDate());
            returnPurchase.getItems().add(returnItemEntity);

            // Gross goods value in base currency: per-packaging cost times remaining packagings.
            returnTotal = returnTotal.add(item.getCostPerItem().multiply(remaining));
        }
        // A purchase already fully returned ends here with nothing saved.
        if (returnPurchase.getItems().isEmpty()) {
            return; // nothing left in the books
        }

        // Net return total = goods − prorated discount + prorated rounding.
        BigDecimal originalSubtotalBase = originalSubtotalBase(purchase);
        // Example: original gross 200 with a FIXED discount of 20 and rounding 0.3, returning
        // goods worth 50, gives a discount of 5, rounding 0.075 and a net return of 45.075.
        BigDecimal returnDiscount = prorateDiscountForReturn(purchase, returnTotal, originalSubtotalBase);
        BigDecimal returnRounding = prorateFixedAmountForReturn(
                purchase.getRoundingAmount(), returnTotal, originalSubtotalBase);
        BigDecimal netReturnTotal = returnTotal.subtract(returnDiscount).add(returnRounding)
                .setScale(6, java.math.RoundingMode.HALF_UP);
        // The net return is floored at zero.
        if (netReturnTotal.compareTo(BigDecimal.ZERO) < 0) netReturnTotal = BigDecimal.ZERO;

        returnPurchase.setDiscountType(purchase.getDiscountType() != null ? purchase.getDiscountType() : "NONE");
        returnPurchase.setDiscountValue(purchase.getDiscountValue() != null
                ? purchase.getDiscountValue() : BigDecimal.ZERO);
        returnPurchase.setDiscountAmount(returnDiscount);
        returnPurchase.setRoundingAmount(returnRounding);
        returnPurchase.setRoundingAmountDisplay(com.landabex.backend.util.CurrencyConverter
                .baseToDisplay(returnRounding, clientFeatures.getBaseCurrency(),
                        purchase.getCurrencyMode(), purchase.getCurrencyRate()));
        returnPurchase.setBaseAmount(netReturnTotal);
        returnPurchase.setTotalAmount(com.landabex.backend.util.CurrencyConverter
                .baseToDisplay(netReturnTotal, clientFeatures.getBaseCurrency(),
                        returnPurchase.getCurrencyMode(), returnPurchase.getCurrencyRate()));
        // Paid zero with status PAID keeps the return out of the open-purchase list.
        returnPurchase.setPaidAmount(BigDecimal.ZERO);
        returnPurchase.setPaymentStatus(com.landabex.backend.entity.Purchase.PaymentStatus.PAID);

        com.landabex.backend.entity.Purchase savedReturn = purchaseRepository.save(returnPurchase);
        // Published after save so listeners get the return's id.
        eventPublisher.publishEvent(new PurchasePostedEvent(this, savedReturn.getId()));
    }

    /** Refunds the cancelled purchase's paid base amount by posting an item-less, fully paid RETURN purchase. */
    private void refundRetainedPaymentOnFullCancel(Purchase purchase, BigDecimal refundAmount,
                                                   java.time.LocalDateTime reversalDate) {
        // Callers already skip non-positive amounts; the check repeats that rule here.
        if (refundAmount.compareTo(BigDecimal.ZERO) <= 0) return;
        com.landabex.backend.entity.Purchase refund = new com.landabex.backend.entity.Purchase();
        refund.setPurchaseDate(reversalDate);
        refund.setType(com.landabex.backend.entity.Purchase.PurchaseType.RETURN);
        refund.setStatus(com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED);
        refund.setOriginalPurchase(purchase);
        refund.setSupplier(purchase.getSupplier());
        // Never-null, empty item collection.
        refund.setItems(new java.util.ArrayList<>());
        refund.setCurrencyMode(purchase.getCurrencyMode());
        refund.setCurrencyRate(purchase.getCurrencyRate());
        // The refund carries the base amount with no goods lines; the display total converts it at
        // the original rate.
        refund.setBaseAmount(refundAmount);
        BigDecimal nativeAmount = com.landabex.backend.util.CurrencyConverter
                .baseToDisplay(refundAmount, clientFeatures.getBaseCurrency(),
                        purchase.getCurrencyMode(), purchase.getCurrencyRate());
        refund.setTotalAmount(nativeAmount);
        // Marked fully paid in both base and display.
        refund.setPaidAmount(refundAmount);
        refund.setPaidAmountDisplay(nativeAmount);
        refund.setPaymentStatus(com.landabex.backend.entity.Purchase.PaymentStatus.PAID);

        com.landabex.backend.entity.Purchase savedRefund = purchaseRepository.save(refund);
        eventPublisher.publishEvent(new PurchasePostedEvent(this, savedRefund.getId()));
    }

    @Override
    @Transactional(readOnly = true)
    public List<PurchaseReturnableItemDto> getReturnablePurchaseItems(Long purchaseId) {
        Purchase purchase = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + purchaseId));

        if (purchase.getStatus() == Purchase.PurchaseStatus.CANCELLED) {
            throw new RuntimeException("Cannot return items from a cancelled purchase");
        }
        // Only PURCHASE type documents have returnable lines; RETURN documents are refused.
        if (purchase.getType() != Purchase.PurchaseType.PURCHASE) {
            throw new RuntimeException("Can only return items from original purchases");
        }

        List<com.landabex.backend.entity.Purchase> linkedReturns = purchaseRepository.findActiveReturnsByOriginalPurchase(purchaseId);

        return purchase.getItems().stream().map(item -> {
            // Returns are matched by product and packaging together, so a line in boxes is not
            // reduced by returns made in single units.
            java.math.BigDecimal alreadyReturned = linkedReturns.stream()
                    .flatMap(r -> r.getItems().stream())
                    .filter(ri -> ri.getProduct().getId().equals(item.getProduct().getId()) &&
                            java.util.Objects.equals(
                                    ri.getPackaging() != null ? ri.getPackaging().getId() : null,
                                    item.getPackaging() != null ? item.getPackaging().getId() : null))
                    .map(PurchaseItem::getQuantity)
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);

            java.math.BigDecimal availableToReturn = item.getQuantity().subtract(alreadyReturned);

            PurchaseReturnableItemDto dto = new PurchaseReturnableItemDto();
            dto.setPurchaseItemId(item.getId());
            dto.setProductName(item.getProduct().getName());
            dto.setOriginalQuantity(item.getQuantity());
            dto.setAlreadyReturned(alreadyReturned);
            // Available quantity is floored at zero for display, while alreadyReturned is reported
            // as summed.
            dto.setAvailableToReturn(availableToReturn.max(java.math.BigDecimal.ZERO));
            dto.setCostPerItem(item.getCostPerItem());
            dto.setPackaging(ProductMapper.toPackagingDto(item.getPackaging()));
            return dto;
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public PurchaseDto returnPurchaseItems(Long purchaseId, PurchaseReturnRequest request) {
        Purchase original = purchaseRepository.findById(purchaseId)
                .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + purchaseId));

        if (original.getStatus() == Purchase.PurchaseStatus.CANCELLED) {
            throw new RuntimeException("Cannot return items from a cancelled purchase");
        }
        if (original.getType() != Purchase.PurchaseType.PURCHASE) {
            throw new RuntimeException("Can only return items from original purchases");
        }
        // An empty request is refused before any document is built.
        if (request.getItems() == null || request.getItems().isEmpty()) {
            throw new RuntimeException("No items specified for return");
        }

        List<com.landabex.backend.entity.Purchase> linkedReturns = purchaseRepository.findActiveReturnsByOriginalPurchase(purchaseId);

        // No date is set, so the return takes the entity's default date.
        Purchase returnPurchase = new Purchase();
        returnPurchase.setType(Purchase.PurchaseType.RETURN);
        returnPurchase.setStatus(Purchase.PurchaseStatus.RECEIVED);
        returnPurchase.setOriginalPurchase(original);
        returnPurchase.setSupplier(original.getSupplier());
        returnPurchase.setCurrencyMode(original.getCurrencyMode());
        returnPurchase.setCurrencyRate(original.getCurrencyRate());
        returnPurchase.setNotes(request.getReason());

        List<PurchaseItem> returnItems = new java.util.ArrayList<>();
        BigDecimal returnTotal = BigDecimal.ZERO;
        java.util.Map<Long, BigDecimal> requestedByLine = new java.util.HashMap<>();

        for (PurchaseReturnItemRequest returnItemReq : request.getItems()) {
            // Each requested id must belong to this purchase, or ResourceNotFoundException is
            // thrown.
            PurchaseItem originalItem = original.getItems().stream()
                    .filter(i -> i.getId().equals(returnItemReq.getPurchaseItemId()))
                    .findFirst()
                    .orElseThrow(() -> new ResourceNotFoundException("Purchase item not found: " + returnItemReq.getPurchaseItemId()));

            java.math.BigDecimal retQty = returnItemReq.getQuantity();
            if (retQty.compareTo(BigDecimal.ZERO) <= 0) {
                throw new RuntimeException("Return quantity must be greater than 0");
            }
            // The first bound is the original line quantity, before prior returns are counted.
            if (retQty.compareTo(originalItem.getQuantity()) > 0) {
                throw new RuntimeException("Return quantity cannot exceed original quantity");
            }

            java.math.BigDecimal alreadyReturned = linkedReturns.stream()
                    .flatMap(r -> r.getItems().stream())
                    .filter(ri -> ri.getProduct().getId().equals(originalItem.getProduct().getId()) &&
                            java.util.Objects.equals(
                                    ri.getPackaging() != null ? ri.getPackaging().getId() : null,
                                    originalItem.getPackaging() != null ? originalItem.getPackaging().getId() : null))
                    .map(PurchaseItem::getQuantity)
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add)
                    // Entries of this request for the same line count as well.
                    .add(requestedByLine.getOrDefault(originalItem.getId(), BigDecimal.ZERO));

            // Example: a line of 10 with 4 already returned leaves 6; a request for 7 throws with
            // that figure in the message.
            java.math.BigDecimal availableToReturn = originalItem.getQuantity().subtract(alreadyReturned);
            if (retQty.compareTo(availableToReturn) > 0) {
                throw new RuntimeException("Cannot return more than available quantity. Available: " + availableToReturn);
            }
            requestedByLine.merge(originalItem.getId(), retQty, BigDecimal::add);

            PurchaseItem returnItemEntity = new PurchaseItem();
            returnItemEntity.setPurchase(returnPurchase);
            returnItemEntity.setProduct(originalItem.getProduct());
            returnItemEntity.setQuantity(retQty);
            returnItemEntity.setCostPerItem(originalItem.getCostPerItem());
            returnItemEntity.setPackaging(originalItem.getPackaging());
            returnItemEntity.setExpiryDate(originalItem.getExpiryDate());
            returnItems.add(returnItemEntity);

            // Gross goods value in base: the original per-packaging cost times the returned
            // quantity.
            returnTotal = returnTotal.add(originalItem.getCostPerItem().multiply(retQty));
        }

        // Net return total = goods − prorated discount + prorated rounding.
        BigDecimal originalSubtotalBase = originalSubtotalBase(original);
        BigDecimal returnDiscount = prorateDiscountForReturn(original, returnTotal, originalSubtotalBase);
        BigDecimal returnRounding = prorateFixedAmountForReturn(original.getRoundingAmount(), returnTotal, originalSubtotalBase);
        BigDecimal netReturnTotal = returnTotal.subtract(returnDiscount).add(returnRounding)
                .setScale(6, java.math.RoundingMode.HALF_UP);
        if (netReturnTotal.compareTo(BigDecimal.ZERO) < 0) netReturnTotal = BigDecimal.ZERO;

        returnPurchase.setDiscountType(original.getDiscountType() != null ? original.getDiscountType() : "NONE");
        returnPurchase.setDiscountValue(original.getDiscountValue() != null ? original.getDiscountValue() : BigDecimal.ZERO);
        returnPurchase.setDiscountAmount(returnDiscount);
        returnPurchase.setRoundingAmount(returnRounding);
        returnPurchase.setRoundingAmountDisplay(com.landabex.backend.util.CurrencyConverter
                .baseToDisplay(returnRounding, clientFeatures.getBaseCurrency(),
                        returnPurchase.getCurrencyMode(), returnPurchase.getCurrencyRate()));
        // Lines are attached before saving so they are saved with the return.
        returnPurchase.setItems(returnItems);
        returnPurchase.setBaseAmount(netReturnTotal);
        returnPurchase.setTotalAmount(com.landabex.backend.util.CurrencyConverter
                .baseToDisplay(netReturnTotal, clientFeatures.getBaseCurrency(),
                        returnPurchase.getCurrencyMode(), returnPurchase.getCurrencyRate()));
        returnPurchase.setPaidAmount(java.math.BigDecimal.ZERO);
        returnPurchase.setPaymentStatus(Purchase.PaymentStatus.PAID);

        Purchase savedReturn = purchaseRepository.save(returnPurchase);

        // Reverse stock, batches and WAC for the returned lines
        for (PurchaseItem item : savedReturn.getItems()) {
            Product product = item.getProduct();
            if (product == null) continue;

            java.math.BigDecimal factor = factorFor(item);
            java.math.BigDecimal baseUnitsReturned = item.getBaseUnitsAdded();

            if (item.getExpiryDate() != null) {
                reverseProductBatch(product, item.getExpiryDate(), baseUnitsReturned);
            }

            // Revert the WAC only when no other stock activity happened since the original purchase.
            if (!otherActivitySince(product.getId(), purchaseId)) {
                revertWacContribution(product, baseUnitsReturned,
                        item.getCostPerItem().multiply(netRatioFor(original)), factor);
            } else {
                log.warn("Skipped WAC revert for product {} on return against purchase #{} — other stock activity happened since this purchase; cost may need a manual Adjust Cost.", product.getId(), purchaseId);
            }

            // This adjustment is journaled under the return's id, while the note names the
            // original purchase.
            stockAdjustmentService.recordSystemAdjustment(product, baseUnitsReturned.negate(),
                    AdjustmentReason.PURCHASE_RETURN,
                    "Return for purchase #" + purchaseId, savedReturn.getId(), effectiveRateService.getEffectiveRate());
        }

        eventPublisher.publishEvent(new PurchasePostedEvent(this, savedReturn.getId()));
        // Read back from the repository, falling back to the saved instance.
        return toDto(purchaseRepository.findById(savedReturn.getId()).orElse(savedReturn));
    }

    /**
     * Recomputes the balance-after snapshot for the current money after an edit:
     * after = before + (base − paid). No-op when no snapshot was captured.
     */
    private void refreshFrozenBalanceAfterEdit(Purchase purchase) {
        // Purchases without a captured snapshot keep both fields null.
        if (purchase.getSupplierBalanceBefore() == null || purchase.getSupplierBalanceAfter() == null) {
            return;
        }
        BigDecimal base = purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal paid = purchase.getPaidAmount() != null ? purchase.getPaidAmount() : base;
        // Example: before 500, a new base of 180 and 100 paid give 580 after.
        purchase.setSupplierBalanceAfter(purchase.getSupplierBalanceBefore().add(base.subtract(paid)));
    }

    @Override
    @Transactional
    public PurchaseDto editPurchase(Long id, UpdatePurchaseDto dto) {
        // Validation, the safety gate in editLines and every write run in one transaction, so a
        // rejected line leaves nothing changed.
        Purchase purchase = purchaseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Purchase not found: " + id));

        if (purchase.getStatus() == Purchase.PurchaseStatus.CANCELLED) {
            throw new RuntimeException("Cannot edit a cancelled purchase.");
        }
        if (purchase.getType() == com.landabex.backend.entity.Purchase.PurchaseType.RETURN) {
            throw new RuntimeException("Cannot edit a return — returns are corrections to a purchase, not purchases themselves.");
        }

        // Any active return blocks the edit.
        if (!purchaseRepository.findActiveReturnsByOriginalPurchase(id).isEmpty()) {
            throw new RuntimeException(
                    "Cannot edit this purchase — it has one or more linked returns. Reverse those first.");
        }

        // With linked payments, only edits that leave the total untouched (supplier, notes, date)
        // are allowed, and the payment state is not re-derived.
        BigDecimal linkedPayments = paymentRepository.sumLinkedPaymentsForPurchase(id);
        boolean hasLinkedPayments = linkedPayments != null
                && linkedPayments.compareTo(BigDecimal.ZERO) > 0;
        boolean headerOnlySupplierNotesEdit = false;
        if (hasLinkedPayments) {
            // The DTO discount is normalised the same way it will be stored, so an unchanged
            // discount compares equal.
            String normalizedDtoDiscountType = dto.getDiscountType() != null
                    && !dto.getDiscountType().isBlank() ? dto.getDiscountType().toUpperCase() : "NONE";
            BigDecimal normalizedDtoDiscountValue = dto.getDiscountValue() != null
                    ? dto.getDiscountValue() : BigDecimal.ZERO;
            // The total counts as touched when lines, discount type or value, currency mode, or
            // rate differ from what is stored.
            boolean touchesTotal = !itemsUnchanged(purchase, dto.getItems())
                    || !normalizedDtoDiscountType.equals(purchase.getDiscountType())
                    || normalizedDtoDiscountValue.compareTo(purchase.getDiscountValue() != null
                            ? purchase.getDiscountValue() : BigDecimal.ZERO) != 0
                    || (dto.getCurrencyMode() != null
                            && !dto.getCurrencyMode().equals(purchase.getCurrencyMode()))
                    || (dto.getCurrencyRate() != null
                            && (purchase.getCurrencyRate() == null
                                || java.math.BigDecimal.valueOf(dto.getCurrencyRate().doubleValue())
                                        .compareTo(purchase.getCurrencyRate()) != 0));
            if (touchesTotal) {
                // The exception carries the paid sum so the caller can show it.
                throw new com.landabex.backend.exception.LinkedPaymentBlocksCancellationException(
                        "Cannot edit this purchase — " + linkedPayments
                        + " has already been paid to the supplier against it. "
                        + "Reverse or reallocate that payment first, then edit.", linkedPayments);
            }
            // Past this point the edit may change only supplier, notes and date, and the payment
            // state is left as it is.
            headerOnlySupplierNotesEdit = true;
        }

        // Extra costs: the submitted rate (if any) is used to normalize them to base.
        java.math.BigDecimal editRate = dto.getCurrencyRate() != null
                ? java.math.BigDecimal.valueOf(dto.getCurrencyRate().doubleValue())
                : purchase.getCurrencyRate();
        List<Expense> currentExtras = activeExtraCosts(id);
        // A null list keeps the current active extra costs; an empty list cancels all of them in
        // syncExtraCosts.
        List<PurchaseExtraCostDto> targetExtras = dto.getExtraCosts() != null
                ? validExtraCosts(dto.getExtraCosts())
                : currentExtras.stream().map(this::toExtraCostDto).collect(java.util.stream.Collectors.toList());
        // The stored base amount of the current extra costs, compared with the recomputed total to
        // detect a change.
        BigDecimal oldExtrasBase = purchase.getExtraCostsAmount() != null
                ? purchase.getExtraCostsAmount() : BigDecimal.ZERO;
        BigDecimal newExtrasBase = BigDecimal.ZERO;
        for (PurchaseExtraCostDto c : targetExtras) {
            newExtrasBase = newExtrasBase.add(
                    extraCostToBase(c.getAmount(), purchase.getCurrencyMode(), editRate));
        }

        // When extra costs are involved, a change to the lines, the discount, the rate or the
        // extra costs changes every line's landed cost, so every line is re-spread.
        String normalizedDiscountType = dto.getDiscountType() != null && !dto.getDiscountType().isBlank()
                ? dto.getDiscountType().toUpperCase() : "NONE";
        BigDecimal normalizedDiscountValue = dto.getDiscountValue() != null
                ? dto.getDiscountValue() : BigDecimal.ZERO;
        boolean discountChanged = !normalizedDiscountType.equals(purchase.getDiscountType())
                || normalizedDiscountValue.compareTo(purchase.getDiscountValue() != null
                        ? purchase.getDiscountValue() : BigDecimal.ZERO) != 0;
        boolean rateChanged = dto.getCurrencyRate() != null
                && (purchase.getCurrencyRate() == null
                        || editRate.compareTo(purchase.getCurrencyRate()) != 0);
        boolean extrasInvolved = oldExtrasBase.signum() > 0 || newExtrasBase.signum() > 0;
        // Example: extra costs going from 30 to 40 with identical lines still re-spread every
        // line, because the landed ratio of every line changes.
        boolean respreadAllLines = extrasInvolved && (!itemsUnchanged(purchase, dto.getItems())
                || discountChanged || rateChanged
                || newExtrasBase.compareTo(oldExtrasBase) != 0);

        // --- Snapshot BEFORE for audit diff ---
        Map<String, Object> before = new HashMap<>();
        before.put("extraCostsAmount", oldExtrasBase);
        before.put("supplierId", purchase.getSupplier() != null ? purchase.getSupplier().getId() : null);
        before.put("notes", purchase.getNotes());
        before.put("currencyMode", purchase.getCurrencyMode());
        before.put("currencyRate", purchase.getCurrencyRate());
        before.put("discountType", purchase.getDiscountType());
        before.put("discountValue", purchase.getDiscountValue());
        before.put("baseAmount", purchase.getBaseAmount());
        before.put("itemCount", purchase.getItems().size());

        // A re-spread with no lines submitted resubmits the existing lines unchanged.
        List<UpdatePurchaseItemDto> incomingLines = dto.getItems();
        // A re-spread needs every line reversed and reapplied, so unchanged lines are resubmitted
        // to editLines.
        if (incomingLines == null && respreadAllLines) {
            incomingLines = purchase.getItems().stream()
                    .map(this::asUnchangedLine).collect(java.util.stream.Collectors.toList());
        }
        // editLines reverses at the ratio from the stored amounts, so it must run before base,
        // discount and extras are updated below.
        LineEditResult lineEdit = incomingLines != null
                ? editLines(purchase, incomingLines, respreadAllLines)
                : new LineEditResult(List.of(), Map.of());

        // A null supplier clears the attachment.
        if (dto.getSupplierId() != null) {
            Supplier supplier = supplierRepository.findByIdAndDeletedFalse(dto.getSupplierId())
                    .orElseThrow(() -> new ResourceNotFoundException("Supplier not found"));
            purchase.setSupplier(supplier);
        } else {
            // A null supplier id detaches the purchase from any supplier.
            purchase.setSupplier(null);
        }
        purchase.setNotes(dto.getNotes());
        if (dto.getPurchaseDate() != null) {
            purchase.setPurchaseDate(dto.getPurchaseDate());
        }
        if (dto.getCurrencyRate() != null) {
            // The rate is updated before the discount is recomputed, so a FIXED discount converts
            // at the new rate.
            purchase.setCurrencyRate(java.math.BigDecimal.valueOf(dto.getCurrencyRate().doubleValue()));
        }

        // --- Recompute the purchase net total (base) from the FINAL items ---
        BigDecimal grossSubtotal = purchase.getItems().stream()
                .map(PurchaseItem::getTotalCost)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Discount (same semantics as create: PERCENTAGE of subtotal, FIXED in native → base,
        // capped at the subtotal, floored at zero).
        BigDecimal discountAmount = BigDecimal.ZERO;
        String discountType = dto.getDiscountType();
        BigDecimal discountValue = dto.getDiscountValue();
        if (discountValue != null && discountValue.compareTo(BigDecimal.ZERO) > 0
                && discountType != null && !"NONE".equalsIgnoreCase(discountType)) {
            if ("PERCENTAGE".equalsIgnoreCase(discountType)) {
                discountAmount = grossSubtotal.multiply(discountValue)
                        .divide(BigDecimal.valueOf(100), 6, java.math.RoundingMode.HALF_UP);
            } else if ("FIXED".equalsIgnoreCase(discountType)) {
                discountAmount = com.landabex.backend.util.CurrencyConverter.displayToBase(
                        discountValue, clientFeatures.getBaseCurrency(),
                        purchase.getCurrencyMode(), purchase.getCurrencyRate());
            }
            // The clamps match create: e.g. a FIXED discount worth 250 on a subtotal of 200 is cut
            // to 200.
            if (discountAmount.compareTo(grossSubtotal) > 0) discountAmount = grossSubtotal;
            if (discountAmount.compareTo(BigDecimal.ZERO) < 0) discountAmount = BigDecimal.ZERO;
        }
        purchase.setDiscountType(discountType != null && !discountType.isBlank() ? discountType.toUpperCase() : "NONE");
        purchase.setDiscountValue(discountValue != null ? discountValue : BigDecimal.ZERO);
        purchase.setDiscountAmount(discountAmount);

        // The existing rounding adjustment is kept unchanged.
        BigDecimal existingRounding = purchase.getRoundingAmount() != null ? purchase.getRoundingAmount() : BigDecimal.ZERO;
        BigDecimal netOfDiscount = grossSubtotal.subtract(discountAmount)
                .setScale(6, java.math.RoundingMode.HALF_UP);
        // Example: gross 200, discount 20 and stored rounding 0.3 give a new base of 180.3.
        BigDecimal newBaseAmount = netOfDiscount.add(existingRounding)
                .setScale(6, java.math.RoundingMode.HALF_UP);
        // Same rule as create: extra costs need a positive net total to spread over.
        if (newExtrasBase.signum() > 0 && netOfDiscount.signum() <= 0) {
            throw new IllegalArgumentException("Extra costs need items with a cost to be spread over.");
        }
        // The expense rows are synced before the purchase's extras total is set, so both reflect
        // the target list.
        syncExtraCosts(purchase, currentExtras, targetExtras, editRate);
        purchase.setExtraCostsAmount(newExtrasBase);
        // Example: net 180 with extra costs 40 over gross 200 gives 1.1 for the forward pass.
        BigDecimal netRatio = grossSubtotal.compareTo(BigDecimal.ZERO) > 0
                ? netOfDiscount.add(newExtrasBase).divide(grossSubtotal, 8, java.math.RoundingMode.HALF_UP)
                : BigDecimal.ONE;
        purchase.setBaseAmount(newBaseAmount);
        purchase.setTotalAmount(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                newBaseAmount, clientFeatures.getBaseCurrency(),
                purchase.getCurrencyMode(), purchase.getCurrencyRate()));

        // Forward stock + WAC for the edited and added lines, at the new landed ratio.
        if (!lineEdit.forwardItems.isEmpty()) {
            applyForwardWac(purchase, netRatio, lineEdit.forwardItems, lineEdit.nativeUnitCostMap);
        }

        // Re-derive the payment state unless this is a header-only edit of a paid purchase.
        if (!headerOnlySupplierNotesEdit) {
            if (clientFeatures.isClientLedgerEnabled() && purchase.getSupplier() != null) {
                // The paid amount is re-derived from the DTO, so a null value makes the purchase
                // fully paid again unless the supplier has spendable credit.
                java.math.BigDecimal effectivePaidAmount = dto.getPaidAmount();
                if (effectivePaidAmount == null
                        && hasSpendableSupplierCredit(purchase.getSupplier().getId())) {
                    effectivePaidAmount = java.math.BigDecimal.ZERO;
                }
                applySupplierLedger(purchase, effectivePaidAmount);
            } else {
                purchase.setPaidAmount(newBaseAmount);
                purchase.setPaidAmountDisplay(purchase.getTotalAmount());
                purchase.setPaymentStatus(Purchase.PaymentStatus.PAID);
            }
        }

        // Run after the payment state is set, since it reads base and paid amounts.
        refreshFrozenBalanceAfterEdit(purchase);

        // A missing count is treated as zero, so the first edit records 1.
        purchase.setRevisionCount((purchase.getRevisionCount() != null ? purchase.getRevisionCount() : 0) + 1);
        purchase.setLastRevisedAt(java.time.LocalDateTime.now());

        Purchase saved = purchaseRepository.save(purchase);

        // Header-only supplier change with linked payments: a paid amount of exactly zero detaches
        // the active payments; otherwise they move to the new supplier. Available credit is then
        // applied to the purchase.
        if (headerOnlySupplierNotesEdit) {
            // The before snapshot holds the old supplier id.
            Long oldSupplierId = (Long) before.get("supplierId");
            Long newSupplierId = saved.getSupplier() != null ? saved.getSupplier().getId() : null;
            if (!java.util.Objects.equals(oldSupplierId, newSupplierId)) {
                // A paid amount of exactly zero detaches the active payments; any other value,
                // including null, moves them to the new supplier.
                boolean detachInsteadOfCarry = dto.getPaidAmount() != null
                        && dto.getPaidAmount().compareTo(BigDecimal.ZERO) == 0;
                if (detachInsteadOfCarry) {
                    for (Payment payment : paymentRepository
                            .findByPurchase_IdOrderByPaymentDateAsc(saved.getId())) {
                        if (payment.getStatus() != Payment.PaymentStatus.ACTIVE) {
                            continue;
                        }
                        paymentService.unlink(payment.getId());
                    }
                } else {
                    resyncLinkedPaymentsSupplier(saved);
                }
                // Credit is applied only after a supplier change; the returned amount is not
                // reported here.
                paymentService.applyAvailableCreditToPurchase(saved.getId());
            }
        }

        // --- Snapshot AFTER + diff log ---
        Map<String, Object> after = new HashMap<>();
        after.put("supplierId", saved.getSupplier() != null ? saved.getSupplier().getId() : null);
        after.put("notes", saved.getNotes());
        after.put("currencyMode", saved.getCurrencyMode());
        after.put("currencyRate", saved.getCurrencyRate());
        after.put("discountType", saved.getDiscountType());
        after.put("discountValue", saved.getDiscountValue());
        after.put("baseAmount", saved.getBaseAmount());
        after.put("itemCount", saved.getItems().size());
        after.put("extraCostsAmount", saved.getExtraCostsAmount());

        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("before", before);
        snapshot.put("after", after);

        // The before and after maps are recorded as one snapshot.
        auditService.recordWithSnapshot("Purchase", saved.getId(), "PURCHASE_EDIT", snapshot);

        // Published after the save and any payment changes.
        eventPublisher.publishEvent(new PurchaseEditedEvent(this, saved.getId()));

        return toDto(purchaseRepository.findById(saved.getId()).orElse(saved));
    }

    /** Lines whose forward stock + WAC still has to be applied, with their native unit costs. */
    private record LineEditResult(List<PurchaseItem> forwardItems,
                                  Map<Long, BigDecimal> nativeUnitCostMap) {}

    /**
     * Applies a multi-line edit: every removed or changed line is safety-checked before anything
     * mutates, then reversed at the old landed ratio; changed values are written and new lines
     * added. The forward stock + WAC pass is left to the caller.
     */
    private LineEditResult editLines(Purchase purchase, List<UpdatePurchaseItemDto> incoming,
                                     boolean respreadAll) {
        // Runs in three phases: classify lines, check all of them, then reverse and write; a
        // failed check throws before anything changes.
        Long purchaseId = purchase.getId();
        // Match by ID, not positionally
        Map<Long, PurchaseItem> existingById = purchase.getItems().stream()
                .filter(i -> i.getId() != null)
                .collect(Collectors.toMap(PurchaseItem::getId, i -> i));

        Set<Long> incomingIds = incoming.stream()
                .map(UpdatePurchaseItemDto::getId).filter(java.util.Objects::nonNull)
                .collect(java.util.stream.Collectors.toSet());

        // Removed: existing items whose id is absent from incoming
        List<PurchaseItem> removedItems = purchase.getItems().stream()
                .filter(i -> i.getId() != null && !incomingIds.contains(i.getId()))
                .collect(Collectors.toList());

        List<UpdatePurchaseItemDto> newItemDtos = new ArrayList<>();
        // Pairs an existing line with the values it should take.
        record ChangedLine(PurchaseItem existing, UpdatePurchaseItemDto dto) {}
        List<ChangedLine> changedLines = new ArrayList<>();

        for (UpdatePurchaseItemDto itemDto : incoming) {
            if (itemDto.getId() == null) {
                newItemDtos.add(itemDto);
                continue;
            }
            PurchaseItem existing = existingById.get(itemDto.getId());
            // An id that is not one of this purchase's lines is refused.
            if (existing == null) throw new ResourceNotFoundException(
                    "Purchase item not found: " + itemDto.getId());
            // Differences up to 0.0001 are ignored: 10.00005 against 10 is unchanged, 10.001 is a
            // change.
            boolean qtyChanged = itemDto.getQuantity() != null
                    && existing.getQuantity().subtract(itemDto.getQuantity()).abs().compareTo(new BigDecimal("0.0001")) > 0;
            boolean costChanged = itemDto.getCostPerItem() != null
                    && existing.getCostPerItem().subtract(itemDto.getCostPerItem()).abs().compareTo(new BigDecimal("0.0001")) > 0;
            boolean expiryChanged = !java.util.Objects.equals(existing.getExpiryDate(), itemDto.getExpiryDate());
            if (!qtyChanged && !costChanged && !expiryChanged) {
                // On a re-spread, an unchanged line is still reversed and reapplied with its
                // current values.
                if (respreadAll) {
                    changedLines.add(new ChangedLine(existing, asUnchangedLine(existing)));
                }
                continue;
            }
            changedLines.add(new ChangedLine(existing, itemDto));
        }

        // Nothing to do, so callers skip the forward pass.
        if (removedItems.isEmpty() && changedLines.isEmpty() && newItemDtos.isEmpty()) {
            return new LineEditResult(List.of(), Map.of());
        }

        // --- Safety gate for ALL lines, before anything mutates ---
        List<com.landabex.backend.dto.PurchaseEditIssueDto> issues = new ArrayList<>();
        // Removed and changed lines are checked together so every problem is reported in one
        // exception.
        for (PurchaseItem removed : removedItems) checkLineSafety(removed, purchaseId, issues);
        for (ChangedLine cl : changedLines)       checkLineSafety(cl.existing, purchaseId, issues);
        if (!issues.isEmpty()) {
            throw new com.landabex.backend.exception.PurchaseEditRejectedException(
                    "This edit can't be applied safely — see the affected lines.", issues);
        }

        // --- REVERSE everything at the old landed ratio ---
        BigDecimal oldNetRatio = landedRatioFor(purchase);
        for (PurchaseItem removed : removedItems) {
            reverseLineContribution(purchase, removed, removed.getQuantity(),
                    removed.getCostPerItem(), oldNetRatio, "removed");
        }
        for (ChangedLine cl : changedLines) {
            reverseLineContribution(purchase, cl.existing, cl.existing.getQuantity(),
                    cl.existing.getCostPerItem(), oldNetRatio, "edited");
        }
        // Removed lines leave the collection only after their contribution has been reversed.
        purchase.getItems().removeAll(removedItems);

        // --- Apply quantity / cost / expiry writes ---
        Map<Long, BigDecimal> nativeUnitCostMap = new HashMap<>();
        List<PurchaseItem> forwardItems = new ArrayList<>();

        for (ChangedLine cl : changedLines) {
            PurchaseItem existing = cl.existing;
            // Null quantity or cost keeps the old value, but expiry is always overwritten.
            if (cl.dto.getQuantity() != null)    existing.setQuantity(cl.dto.getQuantity());
            if (cl.dto.getCostPerItem() != null) existing.setCostPerItem(cl.dto.getCostPerItem());
            existing.setExpiryDate(cl.dto.getExpiryDate());   // null clears an expiry
            // The native cost is kept per base unit, keyed by product id, as in create.
            if (cl.dto.getCostPerItemNative() != null && existing.getProduct().getPricingCurrency() != null) {
                java.math.BigDecimal factor = factorFor(existing);
                nativeUnitCostMap.put(existing.getProduct().getId(),
                        cl.dto.getCostPerItemNative().divide(factor, 6, java.math.RoundingMode.HALF_UP));
            }
            forwardItems.add(existing);
        }
        // New lines
        for (UpdatePurchaseItemDto itemDto : newItemDtos) {
            // New lines resolve product and packaging exactly as in create, and deleted products
            // are refused.
            Product product = productRepository.findByIdAndDeletedFalse(itemDto.getProductId())
                    .orElseThrow(() -> new ResourceNotFoundException("Product not found: " + itemDto.getProductId()));
            ProductPackaging packaging = resolvePackaging(product, itemDto.getPackagingId());
            PurchaseItem pi = new PurchaseItem();
            pi.setPurchase(purchase);
            pi.setProduct(product);
            pi.setQuantity(itemDto.getQuantity());
            pi.setCostPerItem(itemDto.getCostPerItem());
            pi.setPackaging(packaging);
            pi.setExpiryDate(itemDto.getExpiryDate());
            // Added to the collection so the subtotal recomputed by the caller includes them.
            purchase.getItems().add(pi);
            if (itemDto.getCostPerItemNative() != null && product.getPricingCurrency() != null) {
                java.math.BigDecimal factor = packaging != null && packaging.getConversionFactor() != null
                        ? packaging.getConversionFactor() : java.math.BigDecimal.ONE;
                nativeUnitCostMap.put(product.getId(),
                        itemDto.getCostPerItemNative().divide(factor, 6, java.math.RoundingMode.HALF_UP));
            }
            forwardItems.add(pi);
        }

        return new LineEditResult(forwardItems, nativeUnitCostMap);
    }

    /** Forward stock + WAC for the edited lines at the given landed ratio. */
    private void applyForwardWac(Purchase purchase, BigDecimal netRatio,
                                 List<PurchaseItem> forwardItems,
                                 Map<Long, BigDecimal> nativeUnitCostMap) {
        // Mirrors the receipt loop of createPurchase, but journals under PURCHASE_EDIT.
        for (PurchaseItem pi : forwardItems) {
            Product product = pi.getProduct();
            if (product == null) continue;

            java.math.BigDecimal factor = factorFor(pi);
            java.math.BigDecimal baseUnitsToAdd = pi.getQuantity().multiply(factor);

            if (pi.getCostPerItem() != null
                    && pi.getCostPerItem().compareTo(BigDecimal.ZERO) > 0
                    && netRatio.compareTo(BigDecimal.ZERO) > 0) {

                BigDecimal nativeUnitCost = nativeUnitCostMap.get(product.getId());
                BigDecimal grossCostPerBase = nativeUnitCost != null
                        ? nativeUnitCost
                        : pi.getCostPerItem().divide(factor, 6, java.math.RoundingMode.HALF_UP);

                // Landed cost per base unit (discount and extra costs spread proportionally).
                java.math.BigDecimal newCostPerBase = grossCostPerBase.multiply(netRatio);

                // WAC = totalInventoryCost ÷ totalInventoryUnits (all in base units)
                java.math.BigDecimal currentStock = product.getQuantityInStock();
                java.math.BigDecimal currentWac   = product.getCostPrice();

                java.math.BigDecimal newWac;
                // With no stock or no prior positive WAC, the landed cost becomes the WAC
                // outright.
                if (currentStock.compareTo(java.math.BigDecimal.ZERO) <= 0 || currentWac == null
                        || currentWac.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                    newWac = newCostPerBase;
                } else {
                    java.math.BigDecimal totalValue = (currentStock.multiply(currentWac))
                            .add(baseUnitsToAdd.multiply(newCostPerBase));
                    newWac = totalValue.divide(currentStock.add(baseUnitsToAdd),
                            6, java.math.RoundingMode.HALF_UP);
                }

                product.setCostPrice(newWac);
            }

            // The purchase id is the reference, so this adjustment becomes the new baseline for
            // later safety checks on the purchase.
            stockAdjustmentService.recordSystemAdjustment(product,
                    baseUnitsToAdd, AdjustmentReason.PURCHASE_EDIT,
                    "Purchase edited #" + purchase.getId(), purchase.getId(), effectiveRateService.getEffectiveRate());

            if (pi.getExpiryDate() != null) {
                // The line's full base quantity goes into its expiry batch.
                upsertProductBatch(product, pi.getExpiryDate(), baseUnitsToAdd);
            }
        }
    }

    /** Reverses one line: stock out, expiry batch drained, WAC contribution reverted. */
    private void reverseLineContribution(Purchase purchase, PurchaseItem item, BigDecimal oldQuantity,
                                          BigDecimal oldCostPerItem, BigDecimal netRatio, String label) {
        Product product = item.getProduct();
        // Deleted products are left untouched.
        if (product == null || product.isDeleted()) return;
        java.math.BigDecimal factor = factorFor(item);
        java.math.BigDecimal unitsRemoved = oldQuantity.multiply(factor);
        if (item.getExpiryDate() != null) {
            reverseProductBatch(product, item.getExpiryDate(), unitsRemoved);
        }
        // The old cost is scaled by the ratio it was received at; the WAC revert runs before the
        // stock adjustment that removes the units.
        revertWacContribution(product, unitsRemoved, oldCostPerItem.multiply(netRatio), factor);
        stockAdjustmentService.recordSystemAdjustment(product, unitsRemoved.negate(),
                AdjustmentReason.PURCHASE_EDIT,
                "Purchase edited #" + purchase.getId() + " — line " + label, purchase.getId(), effectiveRateService.getEffectiveRate());
    }

    /** Per-line safety check: enough stock left to reverse it, and no other stock activity since the purchase. */
    private void checkLineSafety(PurchaseItem item, Long purchaseId,
                                   List<com.landabex.backend.dto.PurchaseEditIssueDto> issues) {
        // Lines without a product raise no issue.
        Product product = item.getProduct();
        if (product == null) return;
        java.math.BigDecimal factor = factorFor(item);
        java.math.BigDecimal unitsToReverse = item.getQuantity().multiply(factor);
        // Example: 50 units in stock against a line of 3 boxes of 24 (72 units) is
        // INSUFFICIENT_STOCK, and no other check runs for that line.
        if (product.getQuantityInStock().subtract(unitsToReverse).compareTo(BigDecimal.ZERO) < 0) {
            issues.add(new com.landabex.backend.dto.PurchaseEditIssueDto(item.getId(), product.getName(),
                    "INSUFFICIENT_STOCK",
                    "Not enough " + product.getName() + " left in stock — some of this line has already been sold or used elsewhere."));
            return;
        }
        // The latest adjustment this purchase made for the product marks when its own contribution
        // ended.
        StockAdjustment baseline = stockAdjustmentRepository
                .findFirstByProduct_IdAndReferenceIdOrderByCreatedAtDesc(product.getId(), purchaseId)
                .orElse(null);
        if (baseline == null) {
            issues.add(new com.landabex.backend.dto.PurchaseEditIssueDto(item.getId(), product.getName(),
                    "NO_STOCK_HISTORY",
                    "No stock history found for " + product.getName() + " on this purchase — can't safely edit this line."));
            return;
        }
        // Any adjustment of the product after that baseline under another reference means the
        // stock moved, so reversing this line could misstate WAC.
        long laterCount = stockAdjustmentRepository.countAdjustmentsAfterExcludingReference(
                product.getId(), baseline.getCreatedAt(), purchaseId);
        if (laterCount > 0) {
            issues.add(new com.landabex.backend.dto.PurchaseEditIssueDto(item.getId(), product.getName(),
                    "STOCK_TOUCHED_SINCE",
                    "Stock for " + product.getName() + " has changed since this purchase (another sale, purchase, or adjustment) — can't safely edit this line."));
        }
    }

    /** True when the product has stock adjustments from other references after this purchase's latest one. */
    private boolean otherActivitySince(Long productId, Long purchaseId) {
        // Unlike checkLineSafety, a missing baseline is not a problem here: it returns false and
        // the revert proceeds.
        return stockAdjustmentRepository
                .findFirstByProduct_IdAndReferenceIdOrderByCreatedAtDesc(productId, purchaseId)
                .map(baseline -> stockAdjustmentRepository
                        .countAdjustmentsAfterExcludingReference(productId, baseline.getCreatedAt(), purchaseId) > 0)
                .orElse(false); // no stock history → nothing to protect
    }

    /** Packaging conversion factor to base units — 1 when there is no packaging. */
    private java.math.BigDecimal factorFor(PurchaseItem item) {
        // A packaging with a null factor also counts as 1.
        return (item.getPackaging() != null && item.getPackaging().getConversionFactor() != null)
                ? item.getPackaging().getConversionFactor()
                : java.math.BigDecimal.ONE;
    }

    /**
     * Pre-discount goods subtotal in BASE currency, read off the purchase's stored amounts:
     * base − rounding + discount.
     */
    private BigDecimal originalSubtotalBase(Purchase originalPurchase) {
        // Example: base 180.3, rounding 0.3 and discount 20 give a subtotal of 200.
        BigDecimal base = originalPurchase.getBaseAmount() != null ? originalPurchase.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal rounding = originalPurchase.getRoundingAmount() != null ? originalPurchase.getRoundingAmount() : BigDecimal.ZERO;
        BigDecimal discount = originalPurchase.getDiscountAmount() != null ? originalPurchase.getDiscountAmount() : BigDecimal.ZERO;
        return base.subtract(rounding).add(discount);
    }

    /**
     * Prorated discount for a return, in BASE currency.
     * <ul>
     *   <li>PERCENTAGE → the same rate over the return's own goods.</li>
     *   <li>FIXED → the original's discount amount × (returnGoods ÷ original subtotal).</li>
     * </ul>
     * Capped to [0, returnGoods].
     */
    private BigDecimal prorateDiscountForReturn(Purchase originalPurchase, BigDecimal returnSubtotalBase,
                                                BigDecimal originalSubtotalBase) {
        String type = originalPurchase.getDiscountType();
        BigDecimal value = originalPurchase.getDiscountValue() != null ? originalPurchase.getDiscountValue() : BigDecimal.ZERO;
        BigDecimal originalDiscount = originalPurchase.getDiscountAmount() != null
                ? originalPurchase.getDiscountAmount() : BigDecimal.ZERO;
        // A stored zero discount or a NONE type gives no discount, whatever the value field holds.
        if (originalDiscount.compareTo(BigDecimal.ZERO) <= 0 || type == null || "NONE".equalsIgnoreCase(type)) {
            return BigDecimal.ZERO;
        }
        BigDecimal newDiscount;
        if ("PERCENTAGE".equalsIgnoreCase(type)) {
            // Example: a 10 percent discount over returned goods of 50 gives 5.
            newDiscount = returnSubtotalBase.multiply(value)
                    .divide(BigDecimal.valueOf(100), 6, java.math.RoundingMode.HALF_UP);
        } else {
            // Any other type, including FIXED, is prorated by the return's share of the original
            // subtotal.
            newDiscount = prorateFixedAmountForReturn(originalDiscount, returnSubtotalBase, originalSubtotalBase);
        }
        if (newDiscount.compareTo(returnSubtotalBase) > 0) newDiscount = returnSubtotalBase;
        if (newDiscount.compareTo(BigDecimal.ZERO) < 0) newDiscount = BigDecimal.ZERO;
        return newDiscount;
    }

    /** A purchase-level amount prorated by the return's share of the original subtotal. */
    private BigDecimal prorateFixedAmountForReturn(BigDecimal originalAmount, BigDecimal returnSubtotalBase,
                                                   BigDecimal originalSubtotalBase) {
        BigDecimal amount = originalAmount != null ? originalAmount : BigDecimal.ZERO;
        // Zero amount or zero original subtotal yields zero, which also avoids dividing by zero.
        if (amount.compareTo(BigDecimal.ZERO) == 0 || originalSubtotalBase.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        // Example: a rounding of 0.3 over a subtotal of 200 gives 0.075 for goods worth 50.
        return amount.multiply(returnSubtotalBase)
                .divide(originalSubtotalBase, 6, java.math.RoundingMode.HALF_UP);
    }

    /**
     * Landed-cost ratio of a purchase: (net of discount + extra costs) ÷ gross subtotal, from
     * the stored amounts. 1 when there is no gross subtotal.
     */
    private BigDecimal landedRatioFor(Purchase purchase) {
        // Rebuilds the ratio create used from stored amounts. Example: base 180.3, rounding 0.3,
        // discount 20 and extras 30 give net 180, gross 200 and (180 + 30) ÷ 200 = 1.05.
        BigDecimal base = purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal rounding = purchase.getRoundingAmount() != null ? purchase.getRoundingAmount() : BigDecimal.ZERO;
        BigDecimal discount = purchase.getDiscountAmount() != null ? purchase.getDiscountAmount() : BigDecimal.ZERO;
        BigDecimal extras = purchase.getExtraCostsAmount() != null ? purchase.getExtraCostsAmount() : BigDecimal.ZERO;
        BigDecimal netOfDiscount = base.subtract(rounding);
        BigDecimal grossSubtotal = netOfDiscount.add(discount);
        return grossSubtotal.compareTo(BigDecimal.ZERO) > 0
                ? netOfDiscount.add(extras).divide(grossSubtotal, 8, java.math.RoundingMode.HALF_UP)
                : BigDecimal.ONE;
    }

    /**
     * Validates the extra costs: at most MAX_EXTRA_COSTS, each with a name (trimmed, cut to
     * MAX_EXTRA_COST_LABEL characters) and an amount above zero. Null entries are skipped; the
     * id is kept as the match key for edits.
     */
    private List<PurchaseExtraCostDto> validExtraCosts(List<PurchaseExtraCostDto> in) {
        // A null or empty list means no extra costs.
        if (in == null || in.isEmpty()) return List.of();
        if (in.size() > MAX_EXTRA_COSTS) {
            throw new IllegalArgumentException("A purchase can have at most " + MAX_EXTRA_COSTS + " extra costs.");
        }
        List<PurchaseExtraCostDto> out = new ArrayList<>();
        for (PurchaseExtraCostDto c : in) {
            // Null entries are dropped silently, though they still count toward the size limit
            // above.
            if (c == null) continue;
            String label = c.getLabel() != null ? c.getLabel().trim() : "";
            if (label.isEmpty()) {
                throw new IllegalArgumentException("Each extra cost needs a name (shipping, customs...).");
            }
            // Example: a 120-character label keeps only its first 100.
            if (label.length() > MAX_EXTRA_COST_LABEL) label = label.substring(0, MAX_EXTRA_COST_LABEL);
            if (c.getAmount() == null || c.getAmount().signum() <= 0) {
                throw new IllegalArgumentException("Each extra cost needs an amount above zero.");
            }
            PurchaseExtraCostDto clean = new PurchaseExtraCostDto();
            clean.setId(c.getId());
            clean.setLabel(label);
            // Amounts are normalised to scale 4, so edits compare against the same scale that was
            // stored.
            clean.setAmount(c.getAmount().setScale(4, java.math.RoundingMode.HALF_UP));
            out.add(clean);
        }
        return out;
    }

    /** An amount in the purchase's currency → BASE at the purchase rate. */
    private BigDecimal extraCostToBase(BigDecimal amount, Purchase purchase) {
        // Uses the purchase's own mode and stored rate.
        return extraCostToBase(amount, purchase.getCurrencyMode(), purchase.getCurrencyRate());
    }

    /** An amount in the given currency → BASE at the given rate; a foreign currency needs a rate above 1. */
    private BigDecimal extraCostToBase(BigDecimal amount, String currencyMode, BigDecimal rate) {
        String base = clientFeatures.getBaseCurrency();
        // Only a foreign currency needs a rate; a null mode or the base currency converts without
        // one.
        if (currencyMode != null && !currencyMode.equalsIgnoreCase(base)
                && (rate == null || rate.compareTo(BigDecimal.ONE) <= 0)) {
            throw new com.landabex.backend.exception.ExchangeRateNotSetException();
        }
        return com.landabex.backend.util.CurrencyConverter.displayToBase(
                amount, base, currencyMode, rate);
    }

    /** Active extra-cost expenses of a purchase, ordered by id. */
    private List<Expense> activeExtraCosts(Long purchaseId) {
        // Cancelled extra costs are excluded, so they no longer count in edits or the DTO.
        return expenseRepository.findByPurchaseIdAndStatusOrderByIdAsc(
                purchaseId, Expense.ExpenseStatus.ACTIVE);
    }

    /** Creates one extra-cost expense (PURCHASE_COST) linked to the purchase and publishes ExpensePostedEvent. */
    private Expense createExtraCostExpense(Purchase purchase, PurchaseExtraCostDto c,
                                           LocalDateTime paidAt, Shift shift, User user) {
        // An expense needs a user; create may reach here without one when authentication lookup
        // failed.
        if (user == null) {
            throw new IllegalStateException("No user to record the extra cost under.");
        }
        Expense e = new Expense();
        e.setUser(user);
        e.setCategory("PurchaseCost");
        e.setExpenseType(Expense.ExpenseType.PURCHASE_COST);
        e.setPurchaseId(purchase.getId());
        e.setNotes(c.getLabel());
        e.setAmount(c.getAmount());
        // A null purchase currency is stored as the base currency.
        e.setCurrencyMode(purchase.getCurrencyMode() != null
                ? purchase.getCurrencyMode() : clientFeatures.getBaseCurrency());
        e.setCurrencyRate(purchase.getCurrencyRate());
        // Converted with the purchase's current rate, which syncExtraCosts sets temporarily for
        // new costs.
        e.setBaseAmount(extraCostToBase(c.getAmount(), purchase));
        // A null date falls back to now.
        e.setExpenseDate(paidAt != null ? paidAt : LocalDateTime.now());
        e.setShift(shift);
        Expense saved = expenseRepository.save(e);
        // Published after save so listeners get the expense id.
        eventPublisher.publishEvent(new ExpensePostedEvent(this, saved.getId()));
        return saved;
    }

    /** Marks an extra-cost expense CANCELLED and publishes ExpenseCancelledEvent. */
    private void cancelExtraCostExpense(Expense e) {
        // Kept as a row rather than deleted, so the cancelled purchase's DTO can still list it.
        e.setStatus(Expense.ExpenseStatus.CANCELLED);
        expenseRepository.save(e);
        eventPublisher.publishEvent(new ExpenseCancelledEvent(this, e.getId()));
    }

    /**
     * Synchronizes the active extra-cost expenses with the target list on edit: rows with an id
     * are updated when changed, rows without one are created (dated now, on the payer's open
     * shift), and active rows no longer present are cancelled.
     */
    private void syncExtraCosts(Purchase purchase, List<Expense> current,
                                List<PurchaseExtraCostDto> target, BigDecimal rate) {
        // A LinkedHashMap keeps the id order of the current rows, so leftovers are cancelled in
        // that order.
        java.util.Map<Long, Expense> byId = new java.util.LinkedHashMap<>();
        for (Expense e : current) byId.put(e.getId(), e);

        User currentUser = currentUser();
        for (PurchaseExtraCostDto c : target) {
            if (c.getId() != null) {
                // Matched rows are removed, so what remains afterwards is exactly the set to
                // cancel.
                Expense e = byId.remove(c.getId());
                if (e == null) {
                    throw new ResourceNotFoundException("Extra cost not found on this purchase: " + c.getId());
                }
                BigDecimal newBase = extraCostToBase(c.getAmount(), purchase.getCurrencyMode(), rate);
                // A label, native amount or converted base change all count; an unchanged row
                // publishes nothing.
                boolean changed = !java.util.Objects.equals(e.getNotes(), c.getLabel())
                        || e.getAmount().compareTo(c.getAmount()) != 0
                        || e.getBaseAmount().compareTo(newBase) != 0;
                if (changed) {
                    e.setNotes(c.getLabel());
                    e.setAmount(c.getAmount());
                    e.setCurrencyRate(rate);
                    e.setBaseAmount(newBase);
                    expenseRepository.save(e);
                    eventPublisher.publishEvent(new ExpenseEditedEvent(this, e.getId()));
                }
                continue;
            }
            // New cost: recorded under the current user (falling back to the purchase's user),
            // on that user's open shift when shifts are enabled.
            User payer = currentUser != null ? currentUser : purchase.getUser();
            Shift shift = null;
            if (clientFeatures.isShiftsEnabled() && payer != null) {
                shift = shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(
                        payer.getId(), Shift.ShiftStatus.OPEN).orElse(null);
            }
            // The new cost is normalized at the edit rate; the purchase's rate is restored after.
            PurchaseExtraCostDto withRate = c;
            // createExtraCostExpense reads the rate from the purchase, so it is swapped to the
            // edit rate and restored in finally even if creation throws.
            java.math.BigDecimal savedRate = purchase.getCurrencyRate();
            purchase.setCurrencyRate(rate);
            try {
                createExtraCostExpense(purchase, withRate, LocalDateTime.now(), shift, payer);
            } finally {
                purchase.setCurrencyRate(savedRate);
            }
        }

        // Removed: active rows the payload no longer carries.
        for (Expense removed : byId.values()) {
            // Each is cancelled with its own ExpenseCancelledEvent.
            cancelExtraCostExpense(removed);
        }
    }

    /** The authenticated {@link User}, or null. */
    private User currentUser() {
        // Any failure, such as no authentication, is swallowed and yields null.
        try {
            String username = org.springframework.security.core.context.SecurityContextHolder
                    .getContext().getAuthentication().getName();
            return userRepository.findByUsername(username).orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Maps an extra-cost expense to its DTO. */
    private PurchaseExtraCostDto toExtraCostDto(Expense e) {
        // The label is stored in the expense's notes.
        PurchaseExtraCostDto d = new PurchaseExtraCostDto();
        d.setId(e.getId());
        d.setLabel(e.getNotes());
        d.setAmount(e.getAmount());
        d.setBaseAmount(e.getBaseAmount());
        d.setCurrencyMode(e.getCurrencyMode());
        d.setPaidAt(e.getExpenseDate());
        return d;
    }

    /** An existing line resubmitted unchanged, for re-spreading landed costs. */
    private UpdatePurchaseItemDto asUnchangedLine(PurchaseItem item) {
        UpdatePurchaseItemDto d = new UpdatePurchaseItemDto();
        d.setId(item.getId());
        d.setProductId(item.getProduct() != null ? item.getProduct().getId() : null);
        d.setQuantity(item.getQuantity());
        d.setCostPerItem(item.getCostPerItem());
        d.setPackagingId(item.getPackaging() != null ? item.getPackaging().getId() : null);
        d.setExpiryDate(item.getExpiryDate());
        // A line whose product prices in another currency also resubmits its native cost.
        Product product = item.getProduct();
        Purchase purchase = item.getPurchase();
        // Only for products with a pricing currency: the native cost is the base cost per
        // packaging converted to that currency at the purchase rate, so a re-spread keeps the
        // native path create used.
        if (product != null && product.getPricingCurrency() != null && item.getCostPerItem() != null
                && purchase != null) {
            d.setCostPerItemNative(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                    item.getCostPerItem(), clientFeatures.getBaseCurrency(),
                    product.getPricingCurrency(), purchase.getCurrencyRate()));
        }
        return d;
    }

    /** Net-of-discount ÷ gross subtotal (without extra costs), from the stored amounts. 1 when there is no gross subtotal. */
    private BigDecimal netRatioFor(Purchase purchase) {
        // Like landedRatioFor but without extra costs. Example: net 180 over gross 200 gives 0.9.
        BigDecimal base = purchase.getBaseAmount() != null ? purchase.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal rounding = purchase.getRoundingAmount() != null ? purchase.getRoundingAmount() : BigDecimal.ZERO;
        BigDecimal discount = purchase.getDiscountAmount() != null ? purchase.getDiscountAmount() : BigDecimal.ZERO;
        BigDecimal netOfDiscount = base.subtract(rounding);
        BigDecimal grossSubtotal = netOfDiscount.add(discount);
        return grossSubtotal.compareTo(BigDecimal.ZERO) > 0
                ? netOfDiscount.divide(grossSubtotal, 8, RoundingMode.HALF_UP)
                : BigDecimal.ONE;
    }

    /**
     * Removes a purchase's contribution from the product's WAC. Skipped when there is no cost,
     * no current WAC, no stock left afterwards, or the result would be negative.
     */
    private void revertWacContribution(Product product, BigDecimal unitsRemoved,
                                       BigDecimal costPerItem, BigDecimal factor) {
        // The cost passed in is per packaging, already scaled by a ratio; it is divided by the
        // factor before being removed from the blend.
        BigDecimal currentStock = product.getQuantityInStock();
        BigDecimal currentWac = product.getCostPrice();
        BigDecimal remainingStock = currentStock.subtract(unitsRemoved);
        // Removing all stock or more leaves nothing to average over, so the WAC is left as it was.
        if (costPerItem == null || costPerItem.compareTo(BigDecimal.ZERO) <= 0
                || currentWac == null || currentWac.compareTo(BigDecimal.ZERO) <= 0
                || remainingStock.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        BigDecimal thisPurchaseUnitCost = costPerItem.divide(factor, 6, java.math.RoundingMode.HALF_UP);
        BigDecimal totalValue = (currentStock.multiply(currentWac))
                .subtract(unitsRemoved.multiply(thisPurchaseUnitCost));
        // Example: 172 units at 2.261628 (389.000016), removing 72 at 63 per box of 24 (2.625
        // each, 189), gives 200.000016 ÷ 100 = 2.000000.
        BigDecimal revertedCost = totalValue.divide(remainingStock, 6, java.math.RoundingMode.HALF_UP);
        if (revertedCost.compareTo(BigDecimal.ZERO) < 0) {
            return;
        }
        product.setCostPrice(revertedCost);
        // Saved explicitly here.
        productRepository.save(product);
    }

    /** Adds base units to the product's batch for the expiry date, creating the batch if needed. */
    private void upsertProductBatch(Product product, LocalDate expiryDate, BigDecimal baseUnitsToAdd) {
        // Zero or negative quantities never create a batch.
        if (baseUnitsToAdd == null || baseUnitsToAdd.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        ProductBatch batch = productBatchRepository.findByProductIdAndExpiryDate(product.getId(), expiryDate)
                .orElseGet(() -> {
                    ProductBatch created = new ProductBatch();
                    created.setProduct(product);
                    created.setExpiryDate(expiryDate);
                    created.setQuantity(BigDecimal.ZERO);
                    return created;
                });
        batch.setQuantity(batch.getQuantity().add(baseUnitsToAdd));
        productBatchRepository.save(batch);
    }

    /** Removes base units from the product's batch for the expiry date, never below zero. */
    private void reverseProductBatch(Product product, LocalDate expiryDate, BigDecimal baseUnitsToRemove) {
        if (baseUnitsToRemove == null || baseUnitsToRemove.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        // A missing batch is ignored.
        productBatchRepository.findByProductIdAndExpiryDate(product.getId(), expiryDate).ifPresent(batch -> {
            BigDecimal newQty = batch.getQuantity().subtract(baseUnitsToRemove);
            // Example: a batch of 20 reduced by 30 ends at 0, not −10.
            if (newQty.compareTo(BigDecimal.ZERO) < 0) {
                newQty = BigDecimal.ZERO;
            }
            batch.setQuantity(newQty);
            productBatchRepository.save(batch);
        });
    }

    /** The given packaging, else the product's default packaging, else its first one (or null). */
    private ProductPackaging resolvePackaging(Product product, Long packagingId) {
        // An explicit packaging id that is not found throws; no default is tried.
        if (packagingId != null) {
            return packagingRepository.findById(packagingId)
                    .orElseThrow(() -> new ResourceNotFoundException("Packaging not found: " + packagingId));
        }
        // Without an explicit id the first default packaging wins, then the first listed one; a
        // product with no packaging gives null, which the callers treat as factor 1.
        return product.getPackagings().stream()
                .filter(ProductPackaging::isDefault)
                .findFirst()
                .orElseGet(() -> product.getPackagings().isEmpty() ? null : product.getPackagings().get(0));
    }

    /** Amount paid in the purchase's currency: paid at receipt plus later linked payments. */
    private BigDecimal paidInDisplayCurrency(Purchase purchase) {
        // Paid at receipt in the purchase currency; null counts as zero.
        BigDecimal atReceipt = purchase.getPaidAmountDisplay() != null
                ? purchase.getPaidAmountDisplay() : BigDecimal.ZERO;
        String baseCurrency = clientFeatures.getBaseCurrency();
        String mode = purchase.getCurrencyMode() != null ? purchase.getCurrencyMode() : baseCurrency;
        BigDecimal rate = purchase.getCurrencyRate() != null ? purchase.getCurrencyRate() : BigDecimal.ONE;
        // Later linked payments are summed by the repository in the purchase currency, using the
        // stored rate or 1.
        BigDecimal deferred = paymentRepository.sumLinkedPaymentsDisplayForPurchase(
                purchase.getId(), mode, baseCurrency, rate);
        return atReceipt.add(deferred != null ? deferred : BigDecimal.ZERO);
    }

    /**
     * Also runs several queries per purchase (extra costs, linked payments, returns), so list
     * pages cost a few lookups per row.
     */
    private PurchaseDto toDto(Purchase purchase) {
        PurchaseDto dto = new PurchaseDto();
        dto.setId(purchase.getId());
        dto.setPurchaseDate(purchase.getPurchaseDate());
        dto.setTotalAmount(purchase.getTotalAmount());
        dto.setStatus(purchase.getStatus().name());
        dto.setNotes(purchase.getNotes());
        dto.setCurrencyMode(purchase.getCurrencyMode());
        dto.setCurrencyRate(purchase.getCurrencyRate());
        dto.setBaseAmount(purchase.getBaseAmount());
        dto.setDiscountType(purchase.getDiscountType());
        dto.setDiscountValue(purchase.getDiscountValue());
        dto.setDiscountAmount(purchase.getDiscountAmount());
        dto.setRoundingAmount(purchase.getRoundingAmount() != null ? purchase.getRoundingAmount() : BigDecimal.ZERO);
        dto.setRoundingAmountDisplay(purchase.getRoundingAmountDisplay() != null
                ? purchase.getRoundingAmountDisplay() : BigDecimal.ZERO);
        dto.setPaidAmount(purchase.getPaidAmount());
        dto.setSupplierBalanceBefore(purchase.getSupplierBalanceBefore());
        dto.setSupplierBalanceAfter(purchase.getSupplierBalanceAfter());
        dto.setRevisionCount(purchase.getRevisionCount());
        dto.setLastRevisedAt(purchase.getLastRevisedAt());
        dto.setPaymentStatus(purchase.getPaymentStatus() != null ? purchase.getPaymentStatus().name() : null);
        // A null type is reported as PURCHASE.
        dto.setType(purchase.getType() != null ? purchase.getType().name() : Purchase.PurchaseType.PURCHASE.name());
        dto.setOriginalPurchaseId(purchase.getOriginalPurchase() != null ? purchase.getOriginalPurchase().getId() : null);
        dto.setOriginalPurchaseStatus(purchase.getOriginalPurchase() != null
                && purchase.getOriginalPurchase().getStatus() != null
                ? purchase.getOriginalPurchase().getStatus().name() : null);
        if (purchase.getSupplier() != null) {
            dto.setSupplierId(purchase.getSupplier().getId());
            dto.setSupplierName(purchase.getSupplier().getName());
        }
        if (purchase.getUser() != null) {
            dto.setUserId(purchase.getUser().getId());
            dto.setUsername(purchase.getUser().getUsername());
        }

        List<PurchaseItemDto> itemDtos = purchase.getItems().stream().map(item -> {
            PurchaseItemDto i = new PurchaseItemDto();
            i.setId(item.getId());
            i.setQuantity(item.getQuantity());
            i.setCostPerItem(item.getCostPerItem());
            i.setTotalCost(item.getTotalCost());
            i.setPackaging(ProductMapper.toPackagingDto(item.getPackaging()));
            i.setExpiryDate(item.getExpiryDate());
            if (item.getProduct() != null) {
                i.setProductId(item.getProduct().getId());
                i.setProductName(item.getProduct().getName());
                i.setBaseUnit(item.getProduct().getBaseUnit());
            }
            return i;
        }).collect(Collectors.toList());

        // Landed cost per item = cost × landed ratio.
        BigDecimal extrasBase = purchase.getExtraCostsAmount() != null
                ? purchase.getExtraCostsAmount() : BigDecimal.ZERO;
        // Example: a ratio of 1.05 turns a cost of 60 per packaging into a landed 63.000000.
        BigDecimal landedRatio = landedRatioFor(purchase);
        for (int k = 0; k < itemDtos.size(); k++) {
            BigDecimal cost = itemDtos.get(k).getCostPerItem();
            itemDtos.get(k).setLandedCostPerItem(cost != null
                    ? cost.multiply(landedRatio).setScale(6, RoundingMode.HALF_UP) : null);
        }
        dto.setExtraCostsAmount(extrasBase);
        // Expense rows are read only when the purchase carries extra costs.
        if (extrasBase.signum() > 0) {
            // A cancelled purchase still shows its (cancelled) extra costs.
            List<Expense> extras = purchase.getStatus() == Purchase.PurchaseStatus.CANCELLED
                    ? expenseRepository.findByPurchaseIdOrderByIdAsc(purchase.getId())
                    : activeExtraCosts(purchase.getId());
            List<PurchaseExtraCostDto> extraDtos = extras.stream()
                    .map(this::toExtraCostDto).collect(Collectors.toList());
            dto.setExtraCosts(extraDtos);
            // The display total adds the stored native amounts as they are.
            dto.setExtraCostsAmountDisplay(extraDtos.stream()
                    .map(PurchaseExtraCostDto::getAmount)
                    .reduce(BigDecimal.ZERO, BigDecimal::add));
        } else {
            dto.setExtraCosts(List.of());
            dto.setExtraCostsAmountDisplay(BigDecimal.ZERO);
        }

        dto.setItems(itemDtos);
        dto.setEditable(isEditable(purchase));
        dto.setPaidAmountDisplayTotal(paidInDisplayCurrency(purchase));
        if (purchase.getType() != Purchase.PurchaseType.RETURN) {
            // Returned debt reduction and returned amount are the same repository figure; RETURN
            // documents report zero and no return ids.
            BigDecimal returned = purchaseRepository.sumReturnedDebtReductionForPurchase(purchase.getId());
            returned = returned != null ? returned : BigDecimal.ZERO;
            dto.setReturnedDebtReduction(returned);
            dto.setReturnedAmount(returned);
            dto.setReturnIds(purchaseRepository.findActiveReturnIdsForPurchase(purchase.getId()));
        } else {
            dto.setReturnedDebtReduction(BigDecimal.ZERO);
            dto.setReturnedAmount(BigDecimal.ZERO);
            dto.setReturnIds(List.of());
        }
        return dto;
    }

    /** Editable unless cancelled, a return, or has active returns. */
    private boolean isEditable(Purchase purchase) {
        // Uses the same three conditions that editPurchase refuses on, so the flag matches what an
        // edit would allow.
        if (purchase.getStatus() == Purchase.PurchaseStatus.CANCELLED) {
            return false;
        }
        if (purchase.getType() == Purchase.PurchaseType.RETURN) {
            return false;
        }
        return purchaseRepository.findActiveReturnsByOriginalPurchase(purchase.getId()).isEmpty();
    }

    /** Links the given shift, or else the current user's open shift. */
    private void resolveAndLinkShift(Purchase purchase, Long shiftId) {
        // An explicit shift id that is not found links nothing and does not fall back to the
        // user's shift.
        if (shiftId != null) {
            shiftRepository.findById(shiftId).ifPresent(purchase::setShift);
            return;
        }
        // Otherwise the first OPEN shift whose user has the authenticated username is linked.
        String username = SecurityContextHolder.getContext().getAuthentication().getName();
        shiftRepository.findAll().stream()
                .filter(s -> s.getStatus() == Shift.ShiftStatus.OPEN && s.getUser().getUsername().equals(username))
                .findFirst()
                .ifPresent(purchase::setShift);
    }

    private boolean hasSpendableSupplierCredit(Long supplierId) {
        BigDecimal credit = paymentService.getAvailableCreditForSupplier(supplierId);
        // Credit at or below the fully-paid tolerance does not count as spendable.
        return credit != null && credit.compareTo(PaymentTolerance.FULLY_PAID_EPSILON) > 0;
    }

    /**
     * Sets paid amount and payment status from the amount paid (in the purchase's currency;
     * null means paid in full). The paid amount is clamped to [0, base].
     */
    private void applySupplierLedger(Purchase purchase, BigDecimal paidAmountDisplay) {
        BigDecimal base = purchase.getBaseAmount();
        BigDecimal paid;
        // A null paid amount means paid in full.
        if (paidAmountDisplay == null) {
            paid = base;
        } else {
            paid = CurrencyConverter.displayToBase(paidAmountDisplay, clientFeatures.getBaseCurrency(),
                    purchase.getCurrencyMode(), purchase.getCurrencyRate());
        }
        // Example: a paid amount worth 250 on a base of 200 is cut to 200; a negative amount
        // becomes 0.
        if (paid.compareTo(BigDecimal.ZERO) < 0) {
            paid = BigDecimal.ZERO;
        }
        if (paid.compareTo(base) > 0) {
            paid = base;
        }
        BigDecimal debt = base.subtract(paid);
        // Within the tolerance of PaymentTolerance the purchase is PAID, with both amounts set to
        // the full totals.
        if (PaymentTolerance.isFullyPaid(base, paid)) {
            purchase.setPaidAmount(base);
            purchase.setPaidAmountDisplay(purchase.getTotalAmount());
            purchase.setPaymentStatus(Purchase.PaymentStatus.PAID);
            debt = BigDecimal.ZERO;
        } else {
            purchase.setPaidAmount(paid);
            // Otherwise the display amount is stored as given, and a null becomes zero.
            purchase.setPaidAmountDisplay(paidAmountDisplay != null ? paidAmountDisplay : BigDecimal.ZERO);
            // Any positive paid amount below the total is PARTIAL; zero is UNPAID.
            if (paid.compareTo(BigDecimal.ZERO) > 0) {
                purchase.setPaymentStatus(Purchase.PaymentStatus.PARTIAL);
            } else {
                purchase.setPaymentStatus(Purchase.PaymentStatus.UNPAID);
            }
        }
    }
}
