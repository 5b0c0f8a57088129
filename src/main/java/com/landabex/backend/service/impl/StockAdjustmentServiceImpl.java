/*
 * Records every change to a product's on-hand quantity as a StockAdjustment row and keeps
 * Product.quantityInStock in step with it. The public writers are manual adjustments, owner
 * withdrawals and their undo, opening-stock corrections, batch and per-session stocktakes, and the
 * system writers other services call. Each validates its input, converts packaged quantities to
 * base units through toBaseUnits, and then calls the nine-argument apply, the only place that
 * changes stock and saves a row. Most writers then publish a StockAdjustmentPostedEvent carrying
 * the saved row's id; the undo, the batch reconciliation and non-opening system writes do not. The
 * read methods map rows through toDto.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.event.StockAdjustmentPostedEvent;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.BatchReconciliationDto;
import com.landabex.backend.dto.CreateStockAdjustmentRequest;
import com.landabex.backend.dto.OpeningStockCorrectionRequest;
import com.landabex.backend.dto.OwnerWithdrawalRequest;
import com.landabex.backend.dto.StockAdjustmentDto;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.StockAdjustment;
import com.landabex.backend.entity.StocktakeSession;
import com.landabex.backend.exception.OpeningStockCorrectionRejectedException;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.service.StockAdjustmentService;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Spring builds one shared instance with every final field injected through the Lombok-generated
 * constructor; the class keeps no mutable state of its own, so each call works only on its
 * arguments and the repositories.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class StockAdjustmentServiceImpl implements StockAdjustmentService {

    /**
     * Saves adjustment rows, and is also queried for a product's earlier rows by reason (opening
     * correction) and by reason plus reference id (the double-undo guard).
     */
    private final StockAdjustmentRepository adjustmentRepository;
    /**
     * Lookups go through findByIdAndDeletedFalse, so a deleted product is reported as not found;
     * apply saves the new quantity through it.
     */
    private final ProductRepository productRepository;
    /**
     * Read only by toBaseUnits, for a packaging's conversion factor.
     */
    private final ProductPackagingRepository packagingRepository;
    /**
     * Gates the batch stocktake and supplies the base currency that apply compares against each
     * product's pricing currency.
     */
    private final PackagedClientFeatures clientFeatures;
    /**
     * Publishes StockAdjustmentPostedEvent with the saved row id after a successful write.
     */
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Supplies the conversion rate in apply when a foreign-priced product is adjusted and the
     * caller gave no rate.
     */
    private final EffectiveRateService effectiveRateService;
    // Looks up the partner named on an owner withdrawal.
    private final ShareholderRepository shareholderRepository;
    // Reverses the ledger side of an owner withdrawal when it is undone.
    private final AccountingService accountingService;

    /**
     * The reasons included in the stock health report.
     */
    static final List<String> REPORT_REASONS = List.of(
            AdjustmentReason.DAMAGED.name(),
            AdjustmentReason.LOSS.name(),
            AdjustmentReason.FOUND.name(),
            AdjustmentReason.MANUAL_CORRECTION.name(),
            AdjustmentReason.OTHER.name(),
            AdjustmentReason.MONTHLY_RECONCILIATION.name());

    // ── Manual stock adjustments ─────────────────────────────────────────────

    @Override
    @Transactional
    public StockAdjustmentDto createManualAdjustment(CreateStockAdjustmentRequest request) {
        // The product lookup and the packaging conversion run before the reason checks, so a
        // missing product or packaging is reported even when the reason is also invalid.
        Product product = requireProduct(request.getProductId());
        // Example: a change of -2 in a packaging whose factor is 12 becomes -24 base units; a null
        // quantity becomes zero.
        BigDecimal change = toBaseUnits(request.getQuantityChange(), request.getPackagingId());

        // Reject an adjustment that would take stock below zero, before anything
        // is written.
        BigDecimal newStock = product.getQuantityInStock().add(change);
        // Example: 10 on hand and a change of -24 gives -14, so the request is refused here with a
        // plain RuntimeException rather than reaching apply, which would clamp it to zero.
        if (newStock.compareTo(BigDecimal.ZERO) < 0) {
            throw new RuntimeException(
                    "Adjustment would result in negative stock (" + newStock + " base units)");
        }

        // A manual adjustment must name why. A reason is required and
        // must be a real AdjustmentReason.
        String reasonName = request.getReason();
        // The null check must come first, because Enum.valueOf throws NullPointerException, not
        // IllegalArgumentException, for a null name.
        if (reasonName == null || reasonName.isBlank()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "REASON_REQUIRED: every manual stock adjustment must name why");
        }
        AdjustmentReason reason;
        try {
            // valueOf matches the constant name exactly and case-sensitively, so "damaged" is
            // rejected as invalid.
            reason = AdjustmentReason.valueOf(reasonName);
        } catch (IllegalArgumentException e) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Invalid adjustment reason: " + reasonName);
        }

        // OWNER_WITHDRAWAL goes through its own path, which is the only place
        // that records WHO took the goods.
        if (reason == AdjustmentReason.OWNER_WITHDRAWAL) {
            // Checked before isManual so the caller gets a message that names the dedicated
            // withdrawal endpoint, whatever isManual returns for this reason.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Owner withdrawals must be posted to /api/stock-adjustments/owner-withdrawal");
        }

        // System reasons are reserved for system operations.
        if (!reason.isManual()) {
            // Rejects reasons whose isManual is false, before the user-selectable test.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Reason '" + reason + "' is reserved for system operations");
        }
        // A reason that is no longer user-selectable cannot be chosen for a NEW
        // adjustment.
        if (!reason.isUserSelectable()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "REASON_NOT_SELECTABLE: '" + reason + "' can no longer be chosen for a new adjustment");
        }

        // A stock DECREASE must carry a note; an increase need not.
        if (change.signum() < 0 && (request.getNote() == null || request.getNote().isBlank())) {
            // The sign tested is that of the converted base-unit change; a zero change counts as
            // no decrease and passes without a note.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "NOTE_REQUIRED: a stock decrease must carry a note");
        }

        // No reference id and no cost override, so apply values the row at the product's current
        // cost price; the negative-stock check above means apply does not clamp here.
        StockAdjustmentDto result = apply(product, change, reason,
                request.getNote(), null, request.getCurrencyRate(), null);
        // Published after apply returns so the event carries the id assigned when the row was
        // saved.
        eventPublisher.publishEvent(new StockAdjustmentPostedEvent(this, result.getId()));
        return result;
    }

    @Override
    @Transactional
    public List<StockAdjustmentDto> createOwnerWithdrawal(OwnerWithdrawalRequest request) {
        // Request, item list, partner id and partner status are all checked before any product is
        // loaded.
        if (request == null || request.getItems() == null || request.getItems().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "An owner withdrawal must list at least one product");
        }
        // A withdrawal must name the partner who took the goods.
        if (request.getShareholderId() == null) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "An owner withdrawal must name which partner took the goods");
        }
        // The partner must exist and still be active; both checks run before
        // any stock is touched.
        Shareholder partner = shareholderRepository
                .findById(request.getShareholderId())
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Shareholder not found: " + request.getShareholderId()));
        // An inactive partner is refused even though the record exists.
        if (!partner.isActive()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Partner '" + partner.getName() + "' is no longer active — an "
                            + "inactive partner's equity must not be reopened by a "
                            + "new withdrawal");
        }
        // Every line must name a product, and no product may appear twice.
        Set<Long> seen = new HashSet<>();
        // First pass: every line is validated before any stock changes, so a bad or duplicated
        // line anywhere rejects the whole request without writes.
        for (OwnerWithdrawalRequest.Item item : request.getItems()) {
            if (item == null || item.getProductId() == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Every withdrawal line must name a product");
            }
            // Set.add returns false when the id is already present, which is how a repeated
            // product is detected.
            if (!seen.add(item.getProductId())) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "The same product is listed more than once — combine it into a single line");
            }
        }

        // An owner withdrawal is a pure decrease; the sign is checked per line.
        List<StockAdjustmentDto> written = new ArrayList<>(request.getItems().size());
        // Second pass: each line is converted, checked and written in request order.
        for (OwnerWithdrawalRequest.Item item : request.getItems()) {
            Product product = requireProduct(item.getProductId());
            BigDecimal change = toBaseUnits(item.getQuantityChange(), item.getPackagingId());
            // The test uses the base-unit change, so a zero quantity is rejected as well as a
            // positive one.
            if (change.compareTo(BigDecimal.ZERO) >= 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "An owner withdrawal must reduce stock — the quantity for '"
                                + product.getName() + "' must be negative");
            }
            BigDecimal available = product.getQuantityInStock();
            // Example: 5 on hand and a change of -8 gives -3, so the request is refused instead of
            // reaching apply's clamp.
            if (available.add(change).compareTo(BigDecimal.ZERO) < 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Not enough stock of '" + product.getName() + "' — on hand "
                                + available + " base units, withdrawal needs " + change.abs());
            }
            // Without a cost price there is no amount to deduct from the
            // partner's capital.
            BigDecimal cost = product.getCostPrice();
            // compareTo treats 0 and 0.00 alike, which BigDecimal.equals would not.
            if (cost == null || cost.compareTo(BigDecimal.ZERO) == 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "'" + product.getName() + "' has no cost price recorded, so "
                                + "there is no amount to deduct from the partner's "
                                + "capital. Set its cost first (Products → cost price, "
                                + "or record a purchase), then withdraw.");
            }
            // The partner id is stored on the row; no cost override is passed, so the row carries
            // the product's cost price, and every line shares the request's note and currency
            // rate.
            written.add(apply(product, change, AdjustmentReason.OWNER_WITHDRAWAL,
                    request.getNote(), null, request.getCurrencyRate(), null, null,
                    partner.getId()));
        }
        // Published only once the whole list has been written.
        for (StockAdjustmentDto row : written) {
            // Events are sent only after every line is written; a ResponseStatusException on a
            // later line is unchecked, so the transaction rolls back the earlier lines and no
            // event leaves this method.
            eventPublisher.publishEvent(new StockAdjustmentPostedEvent(this, row.getId()));
        }
        // The rows come back in the order of the request's items.
        return written;
    }

    @Override
    @Transactional
    public StockAdjustmentDto createOpeningStockCorrection(
            OpeningStockCorrectionRequest request) {
        // Corrects a product whose opening stock was seeded at the wrong number.
        if (request == null || request.getProductId() == null) {
            // A product id is required before anything is loaded.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "An opening-stock correction must name a product");
        }
        // Zero is allowed, so a product can be corrected to an empty count; only a null or
        // negative count is refused.
        if (request.getCountedQuantity() == null
                || request.getCountedQuantity().compareTo(BigDecimal.ZERO) < 0) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "The counted quantity must be zero or more");
        }

        // A deleted or missing product fails here before any opening rows are read.
        Product product = requireProduct(request.getProductId());

        // Only a product that was actually seeded has anything to correct.
        List<StockAdjustment> openingRows =
                adjustmentRepository.findByProductIdAndReasonOrderByCreatedAtAsc(
                        product.getId(), AdjustmentReason.OPENING_STOCK);
        // The rows come oldest first; with none, the product was never seeded and the request is
        // refused.
        if (openingRows.isEmpty()) {
            throw OpeningStockCorrectionRejectedException.noOpeningStock(product.getName());
        }

        // The counted figure goes through the same packaging conversion as other quantities, so it
        // is compared in base units.
        BigDecimal counted = toBaseUnits(request.getCountedQuantity(), request.getPackagingId());
        BigDecimal onHand = product.getQuantityInStock();
        // The change is the gap between the count and the stock now held. Example: 50 on hand and
        // a count of 0 gives -50; a count equal to stock gives zero and is refused.
        BigDecimal change = counted.subtract(onHand);
        if (change.compareTo(BigDecimal.ZERO) == 0) {
            throw OpeningStockCorrectionRejectedException.noChange(product.getName(), onHand);
        }

        // The test is on the IMPLIED opening: the seeded quantity plus all
        // earlier corrections plus this one. It may not go below zero, so
        // several small corrections cannot together take back more than was seeded.
        BigDecimal openingQty = openingRows.stream()
                .map(StockAdjustment::getQuantityChange)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Sums every earlier OPENING_STOCK_CORRECTION change for the product, so repeated
        // corrections are judged together.
        BigDecimal alreadyCorrected = adjustmentRepository
                .findByProductIdAndReasonOrderByCreatedAtAsc(
                        product.getId(), AdjustmentReason.OPENING_STOCK_CORRECTION)
                .stream()
                .map(StockAdjustment::getQuantityChange)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Example: seeded 20, earlier corrections -15, this change -10 gives -5, so it is refused;
        // seeded 100, earlier -30, change -50 gives 20 and is accepted.
        BigDecimal impliedOpening = openingQty.add(alreadyCorrected).add(change);
        if (impliedOpening.compareTo(BigDecimal.ZERO) < 0) {
            throw OpeningStockCorrectionRejectedException.negativeImpliedOpening(
                    product.getName(), openingQty, impliedOpening);
        }

        // Value the correction at the opening rows' cost, falling back to the
        // live cost price only when no opening row carries one.
        BigDecimal unitCost = openingRows.stream()
                .map(StockAdjustment::getUnitCost)
                .filter(c -> c != null && c.compareTo(BigDecimal.ZERO) != 0)
                .findFirst()
                .orElse(product.getCostPrice());
        // The first opening row with a non-zero cost wins; only when none has one is the product's
        // cost price used, and a null or zero result is refused.
        if (unitCost == null || unitCost.compareTo(BigDecimal.ZERO) == 0) {
            throw OpeningStockCorrectionRejectedException.noCostBasis(product.getName());
        }

        // The chosen cost is passed as the override, so apply stores it instead of the product's
        // current cost price.
        StockAdjustmentDto result = apply(product, change,
                AdjustmentReason.OPENING_STOCK_CORRECTION,
                request.getNote(),
                null, request.getCurrencyRate(), unitCost);
        eventPublisher.publishEvent(new StockAdjustmentPostedEvent(this, result.getId()));
        return result;
    }

    @Override
    @Transactional
    public StockAdjustmentDto undoOwnerWithdrawal(Long adjustmentId) {
        // An unknown id fails before any check on reason or prior undo.
        StockAdjustment original = adjustmentRepository.findById(adjustmentId)
                .orElseThrow(() -> new ResourceNotFoundException(
                        "Stock adjustment not found: " + adjustmentId));

        // Only a row with the OWNER_WITHDRAWAL reason is reversed here.
        if (original.getReason() != AdjustmentReason.OWNER_WITHDRAWAL) {
            // Any other reason, including an earlier undo row, is refused.
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Only an owner withdrawal of goods can be undone here "
                            + "(this row is " + original.getReason() + ")");
        }
        // One withdrawal cannot be unwound twice and put stock back twice.
        if (adjustmentRepository.existsByReasonAndReferenceId(
                AdjustmentReason.OWNER_WITHDRAWAL_UNDO, adjustmentId)) {
            // The guard works because the undo row is written with this withdrawal's id as its
            // reference id.
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "This withdrawal has already been undone");
        }

        // The ledger is reversed first, then the stock is put back.
        accountingService.reverseStockAdjustment(adjustmentId);

        // The ledger reversal has already run; if it throws, the transaction fails before stock is
        // returned. The withdrawal's negative change becomes positive here, for example -6 becomes
        // 6.
        BigDecimal putBack = original.getQuantityChange().abs();
        // Reuses the original note, rate and unit cost so the returned goods are valued as they
        // left; OWNER_WITHDRAWAL_UNDO is not OPENING_STOCK, so recordSystemAdjustment publishes no
        // event for it.
        return recordSystemAdjustment(original.getProduct(), putBack,
                AdjustmentReason.OWNER_WITHDRAWAL_UNDO,
                original.getNote(), adjustmentId,
                original.getCurrencyRate(), original.getUnitCost());
    }

    @Override
    @Transactional(readOnly = true)
    public List<StockAdjustmentDto> getOwnerWithdrawals(LocalDate from, LocalDate to) {
        // A missing start defaults to the first day of the current month.
        LocalDate start = from != null ? from : LocalDate.now().withDayOfMonth(1);
        // One day is added so the range is half-open at midnight after the end day, which keeps
        // every time on the end day inside it; a missing end defaults to today.
        LocalDate endExclusive = (to != null ? to : LocalDate.now()).plusDays(1);

        // Both bounds are turned into midnight timestamps before the query.
        List<StockAdjustment> rows =
                adjustmentRepository.findOwnerWithdrawals(start.atStartOfDay(), endExclusive.atStartOfDay());

        // The stock rows carry only the partner id, so the names are looked up
        // in one query.
        Set<Long> partnerIds = rows.stream()
                .map(StockAdjustment::getShareholderId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        // With no partner ids the lookup is skipped and an empty immutable map is used.
        Map<Long, String> partnerNames = partnerIds.isEmpty() ? Map.of()
                : shareholderRepository.findAllById(partnerIds).stream()
                .collect(Collectors.toMap(
                        Shareholder::getId,
                        Shareholder::getName));

        // Each row is mapped through toDto, then given a partner name when it carries a partner
        // id.
        return rows.stream().map(adj -> {
            StockAdjustmentDto dto = toDto(adj);
            if (adj.getShareholderId() != null) {
                // A partner id with no matching shareholder leaves the name null, because Map.get
                // returns null.
                dto.setShareholderName(partnerNames.get(adj.getShareholderId()));
            }
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * Shared product lookup: only products not flagged deleted are found, otherwise
     * ResourceNotFoundException.
     */
    private Product requireProduct(Long productId) {
        return productRepository.findByIdAndDeletedFalse(productId)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found: " + productId));
    }

    /**
     * Converts a quantity in a packaging into base units by multiplying by the packaging's
     * conversion factor.
     */
    private BigDecimal toBaseUnits(BigDecimal quantity, Long packagingId) {
        // A null quantity becomes zero, which the callers then treat as no change or no decrease.
        BigDecimal change = quantity != null ? quantity : BigDecimal.ZERO;
        if (packagingId != null) {
            ProductPackaging pkg = packagingRepository.findById(packagingId)
                    .orElseThrow(() -> new ResourceNotFoundException("Packaging not found: " + packagingId));
            // A packaging with no factor is treated as one base unit per package.
            BigDecimal factor = pkg.getConversionFactor() != null ? pkg.getConversionFactor() : BigDecimal.ONE;
            change = change.multiply(factor);
        }
        return change;
    }

    // ── System adjustments (atomic writers) ──────────────────────────────────

    @Override
    @Transactional
    public StockAdjustmentDto recordSystemAdjustment(Product product,
                                                     BigDecimal quantityChangeBaseUnits,
                                                     AdjustmentReason reason,
                                                     String note,
                                                     Long referenceId,
                                                     BigDecimal currencyRate) {
        // Same as the seven-argument form with no cost override, so the product's cost price is
        // stored.
        return recordSystemAdjustment(product, quantityChangeBaseUnits, reason, note,
                referenceId, currencyRate, null);
    }

    @Override
    @Transactional
    public StockAdjustmentDto recordSystemAdjustment(Product product,
                                                     BigDecimal quantityChangeBaseUnits,
                                                     AdjustmentReason reason,
                                                     String note,
                                                     Long referenceId,
                                                     BigDecimal currencyRate,
                                                     BigDecimal unitCostOverride) {
        // The caller passes base units; apply clamps a change that would go below zero rather than
        // refusing it.
        StockAdjustmentDto result = apply(product, quantityChangeBaseUnits, reason, note,
                referenceId, currencyRate, unitCostOverride);

        // Of the system reasons, only an opening-stock row publishes a posting event.
        if (reason == AdjustmentReason.OPENING_STOCK) {
            // Other system reasons save their row without an event.
            eventPublisher.publishEvent(new StockAdjustmentPostedEvent(this, result.getId()));
        }

        return result;
    }

    @Override
    @Transactional
    public StockAdjustmentDto recordSystemAdjustmentForSession(Product product,
                                                               BigDecimal quantityChangeBaseUnits,
                                                               String note,
                                                               Long referenceId,
                                                               BigDecimal currencyRate,
                                                               StocktakeSession session) {
        // The stocktake door: the one caller that hands in a session, so the
        // MONTHLY_RECONCILIATION row is stamped with its count.
        StockAdjustmentDto result = apply(product, quantityChangeBaseUnits,
                AdjustmentReason.MONTHLY_RECONCILIATION, note, referenceId, currencyRate,
                null, session);
        // Unlike the batch reconciliation, this stocktake path publishes an event for its row.
        eventPublisher.publishEvent(new StockAdjustmentPostedEvent(this, result.getId()));
        return result;
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<StockAdjustmentDto> getHistoryByProduct(Long productId) {
        // Returns every reason for the product, newest first; the product id is not checked for
        // existence or deletion, so an unknown id gives an empty list.
        return adjustmentRepository.findByProductIdOrderByCreatedAtDesc(productId).stream()
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    /**
     * Both dates must be non-null, since toString is called on them; they go to the query as ISO
     * date strings, with the end moved one day on as an exclusive bound.
     */
    @Override
    @Transactional(readOnly = true)
    public List<StockAdjustmentDto> getAdjustmentsInRange(LocalDate start, LocalDate end) {
        // Built for the stock health report: only the report reasons, in range.
        List<StockAdjustment> rows = adjustmentRepository
                .findInRangeForReportOrderByCreatedAtDesc(
                        start.toString(), end.plusDays(1).toString(), REPORT_REASONS);

        // One query for the products the rows point at, instead of one lazy
        // load per row when toDto() reads the product name.
        Set<Long> productIds = rows.stream()
                .map(StockAdjustment::getProduct).filter(Objects::nonNull)
                .map(Product::getId).collect(Collectors.toSet());
        // The returned list is discarded; the query loads the products into the transaction's
        // persistence context, where toDto then finds them when it reads each product name.
        if (!productIds.isEmpty()) productRepository.findAllById(productIds);

        // Rows keep the newest-first order of the query.
        return rows.stream().map(this::toDto).collect(Collectors.toList());
    }

    // ── Batch reconciliation ─────────────────────────────────────────────────

    @Override
    @Transactional
    public List<StockAdjustmentDto> processBatchReconciliation(BatchReconciliationDto payload) {
        // Refused with 403 before the payload is looked at when the client has batch stocktake
        // switched off.
        if (!clientFeatures.isBatchStocktakeEnabled()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Batch stocktake feature is not enabled for this client");
        }
        // An empty or missing item list is refused.
        if (payload == null || payload.getItems() == null || payload.getItems().isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Reconciliation payload must contain at least one item");
        }

        // A blank note is replaced by the default text, which every row of the batch then shares.
        String batchNote = payload.getNote() != null && !payload.getNote().isBlank()
                ? payload.getNote() : "Batch stocktake / inventory reconciliation";
        List<StockAdjustmentDto> written = new ArrayList<>();
        // Items are checked one at a time inside the loop, so an invalid later item throws after
        // earlier rows were written, and the unchecked exception rolls the whole transaction back.
        for (BatchReconciliationDto.ReconciliationItemDto item : payload.getItems()) {
            if (item == null || item.getProductId() == null || item.getActualQuantity() == null) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Each reconciliation item must have a productId and actualQuantity");
            }
            // Actual quantities are taken as base units; there is no packaging conversion in this
            // path.
            if (item.getActualQuantity().compareTo(BigDecimal.ZERO) < 0) {
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                        "Actual quantity cannot be negative (productId=" + item.getProductId() + ")");
            }

            Product product = productRepository.findByIdAndDeletedFalse(item.getProductId())
                    .orElseThrow(() -> new ResourceNotFoundException(
                            "Product not found: " + item.getProductId()));

            // Example: 10 on hand and an actual count of 7 gives -3; a count of 12 gives +2.
            BigDecimal difference = item.getActualQuantity().subtract(product.getQuantityInStock());
            if (difference.compareTo(BigDecimal.ZERO) == 0) {
                // Unchanged products produce no row and are absent from the result.
                continue; // No change needed for this item
            }

            // No session is passed, so these rows carry a null session and, unlike the per-session
            // path, no event follows.
            written.add(apply(product, difference, AdjustmentReason.MONTHLY_RECONCILIATION,
                    batchNote, null, payload.getCurrencyRate(), null));
        }
        // Only the products whose stock changed appear here.
        return written;
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    private StockAdjustmentDto apply(Product product, BigDecimal change, AdjustmentReason reason,
                                     String note, Long referenceId, BigDecimal currencyRate) {
        // Overloads chain down to the nine-argument form, filling the missing cost override,
        // session and partner id with null.
        return apply(product, change, reason, note, referenceId, currencyRate, null, null);
    }

    private StockAdjustmentDto apply(Product product, BigDecimal change, AdjustmentReason reason,
                                     String note, Long referenceId, BigDecimal currencyRate,
                                     BigDecimal unitCostOverride) {
        // Adds the cost override while passing no session and no partner id.
        return apply(product, change, reason, note, referenceId, currencyRate,
                unitCostOverride, null);
    }

    private StockAdjustmentDto apply(Product product, BigDecimal change, AdjustmentReason reason,
                                     String note, Long referenceId, BigDecimal currencyRate,
                                     BigDecimal unitCostOverride,
                                     StocktakeSession session) {
        // Adds the stocktake session while passing no partner id.
        return apply(product, change, reason, note, referenceId, currencyRate,
                unitCostOverride, session, null);
    }

    private StockAdjustmentDto apply(Product product, BigDecimal change, AdjustmentReason reason,
                                     String note, Long referenceId, BigDecimal currencyRate,
                                     BigDecimal unitCostOverride,
                                     StocktakeSession session,
                                     Long shareholderId) {
        // Reads the stock on the passed product object, so the caller's product must hold its
        // current quantity.
        BigDecimal before = product.getQuantityInStock();
        // The change is already in base units.
        BigDecimal after = before.add(change);

        if (after.compareTo(BigDecimal.ZERO) < 0) {
            // Stock never goes below zero here: instead of refusing, the change
            // is clamped so the row is written with change = -before and the
            // stock and the row agree.
            log.warn("Stock adjustment would result in negative stock for product {} "
                    + "(before={} change={}) — clamping to zero", product.getId(), before, change);
            // Example: 5 on hand and a change of -8 becomes a change of -5 and stock 0, so
            // stockBefore plus quantityChange still equals stockAfter.
            change = BigDecimal.ZERO.subtract(before);
            after = BigDecimal.ZERO;
        }

        // The product's quantity is saved before the row, and both writes share the caller's
        // transaction.
        product.setQuantityInStock(after);
        productRepository.save(product);

        // A fresh row is built for every call; rows are only added, never updated.
        StockAdjustment adj = new StockAdjustment();
        adj.setProduct(product);
        adj.setQuantityChange(change);
        adj.setStockBefore(before);
        adj.setStockAfter(after);
        adj.setReason(reason);
        adj.setNote(note);
        // Null for user-entered and batch changes; the undo stores the id of the withdrawal it
        // reverses here.
        adj.setReferenceId(referenceId);
        // Null for every call that is not a stocktake, including the batch
        // reconciliation.
        adj.setSession(session);
        // Which partner took the goods. Set only for OWNER_WITHDRAWAL; null for
        // every other reason.
        adj.setShareholderId(shareholderId);

        // Persist the cost that moved: the caller's override when given, the
        // product's cost price otherwise, together with the product's pricing currency.
        BigDecimal unitCost = unitCostOverride != null ? unitCostOverride : product.getCostPrice();
        // The row records the product's pricing currency as it is now, alongside the cost.
        String pricingCurrency = product.getPricingCurrency();
        adj.setUnitCost(unitCost);
        adj.setPricingCurrency(pricingCurrency);
        // A cost already in the base currency is stored unconverted and carries
        // no rate; a foreign cost is converted at the given rate, or the
        // effective rate when none is given.
        boolean needsConversion = pricingCurrency != null
                && !pricingCurrency.equalsIgnoreCase(clientFeatures.getBaseCurrency());
        if (needsConversion) {
            // A rate given by the caller wins over the effective rate.
            BigDecimal rateForConversion = currencyRate != null
                    ? currencyRate
                    : effectiveRateService.getEffectiveRate();
            // The converted cost and the rate used are stored together, so the row can be revalued
            // from its own fields.
            BigDecimal converted = CurrencyConverter.displayToBase(
                    unitCost, clientFeatures.getBaseCurrency(), pricingCurrency, rateForConversion);
            adj.setUnitCostBase(converted);
            adj.setCurrencyRate(rateForConversion);
        } else {
            // In the base currency the cost is copied as-is and the rate is cleared.
            adj.setUnitCostBase(unitCost);
            adj.setCurrencyRate(null);
        }

        // The saved entity is mapped, so the returned DTO carries the generated id and creation
        // time.
        return toDto(adjustmentRepository.save(adj));
    }

    /** Map an entity to its DTO. */
    private StockAdjustmentDto toDto(StockAdjustment adj) {
        // Copies fields one by one; the reason becomes its enum name, or null.
        StockAdjustmentDto dto = new StockAdjustmentDto();
        dto.setId(adj.getId());
        dto.setQuantityChange(adj.getQuantityChange());
        dto.setStockBefore(adj.getStockBefore());
        dto.setStockAfter(adj.getStockAfter());
        dto.setReason(adj.getReason() != null ? adj.getReason().name() : null);
        dto.setNote(adj.getNote());
        dto.setReferenceId(adj.getReferenceId());
        dto.setUnitCost(adj.getUnitCost());
        dto.setPricingCurrency(adj.getPricingCurrency());
        dto.setCurrencyRate(adj.getCurrencyRate());
        dto.setUnitCostBase(adj.getUnitCostBase());
        // createdAt is read from the saved entity rather than set here.
        dto.setCreatedAt(adj.getCreatedAt());
        // Null for every non-stocktake change.
        dto.setSessionId(adj.getSession() != null ? adj.getSession().getId() : null);
        // Set for owner withdrawals; the partner's name is filled in separately by
        // getOwnerWithdrawals.
        dto.setShareholderId(adj.getShareholderId());
        // A row without a product leaves the product id and name null instead of failing.
        if (adj.getProduct() != null) {
            dto.setProductId(adj.getProduct().getId());
            dto.setProductName(adj.getProduct().getName());
        }
        // The DTO carries no shareholder name unless the caller sets one.
        return dto;
    }
}
