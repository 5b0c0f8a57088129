/*
 * Runs the sale lifecycle: posting a new sale with its stock deductions, listing and reading
 * sales, editing a posted sale in place, cancelling it fully or by line, and recording returns as
 * separate RETURN sales linked to the original. Each money figure is kept twice, as a base amount
 * in the base currency and as a display amount in the sale's currency mode, converted by
 * CurrencyConverter with the sale's rate. Stock moves go through deductFromBatchesFefo for batch
 * quantities and StockAdjustmentService for the ledger. Recipe products exploded at sale move
 * their raw ingredients instead, through the BOM walkers. PackagedClientFeatures flags switch
 * commissions, shifts, consignment, recipes and the client ledger on each call. Every mutation
 * ends by publishing an accounting event and returning a DTO built by toEditableDto.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.SaleCancelledEvent;
import com.landabex.accounting.event.SaleEditedEvent;
import com.landabex.accounting.event.SalePostedEvent;
import com.landabex.accounting.repository.PeriodCloseRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CancelSaleRequest;
import com.landabex.backend.dto.CreateSaleItemDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ReturnableItemDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.SaleEditIssueDto;
import com.landabex.backend.dto.SaleItemDto;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductBatch;
import com.landabex.backend.entity.ProductIngredient;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.SaleItem;
import com.landabex.backend.entity.Shift;
import com.landabex.backend.exception.InsufficientStockException;
import com.landabex.backend.exception.LinkedPaymentBlocksCancellationException;
import com.landabex.backend.exception.SaleEditBlockedException;
import com.landabex.backend.exception.SaleEditRejectedException;
import com.landabex.backend.mapper.SaleMapper;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.ProductBatchRepository;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.ShiftRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.repository.WorkerRepository;
import com.landabex.backend.service.AuditService;
import com.landabex.backend.service.ConsignmentService;
import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.service.InvoiceService;
import com.landabex.backend.service.MoneyConversionService;
import com.landabex.backend.service.PaymentService;
import com.landabex.backend.service.RoundingSettingsService;
import com.landabex.backend.service.SaleInvoiceAsyncService;
import com.landabex.backend.service.SaleService;
import com.landabex.backend.service.StockAdjustmentService;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.PaymentTolerance;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
@Slf4j
public class SaleServiceImpl implements SaleService {

    private final SaleRepository saleRepository;
    private final ClientBalanceAdjustmentRepository clientBalanceAdjustmentRepository;
    private final ProductRepository productRepository;
    private final ProductBatchRepository productBatchRepository;
    private final ProductPackagingRepository packagingRepository;
    private final PackagingPriceRepository packagingPriceRepository;
    private final ClientRepository clientRepository;
    private final ShiftRepository shiftRepository;
    private final InvoiceService invoiceService;
    private final SaleInvoiceAsyncService saleInvoiceAsyncService;
    private final StockAdjustmentService stockAdjustmentService;
    /**
     * Feature switches read on every call, not cached: commissions, shifts, client ledger,
     * consignment and product recipes, plus the base currency that every CurrencyConverter call in
     * this class needs.
     */
    private final PackagedClientFeatures clientFeatures;
    private final UserRepository userRepository;
    private final AuditService auditService;
    private final ApplicationEventPublisher eventPublisher;
    private final PaymentRepository paymentRepository;
    private final RoundingSettingsService roundingSettingsService;
    /**
     * Asked for the current rate at each stock posting and costing step, so one sale may make many
     * calls; every posting in a single request passes the rate it returns.
     */
    private final EffectiveRateService effectiveRateService;
    private final ConsignmentService consignmentService;
    private final MoneyConversionService moneyConversionService;
    /**
     * Held as the concrete implementation type; in this class it is only used to post the credit
     * reversal when an FX settlement paired with a cancelled sale's payment is undone.
     */
    private final ClientBalanceAdjustmentServiceImpl clientBalanceAdjustmentService;
    private final PaymentService paymentService;
    private final PeriodCloseRepository periodCloseRepository;
    private final WorkerRepository workerRepository;

    // Smallest display-currency amount treated as a real overpayment.
    private static final BigDecimal DISPLAY_MINOR_UNIT = new BigDecimal("0.01");

    /**
     * Builds the sale in memory, checks stock and prices each line, applies totals and payment
     * status, saves once, then posts stock, publishes SalePostedEvent, queues the invoice and
     * applies stored client credit. A RuntimeException thrown before the save leaves nothing
     * saved, because the whole method runs in one transaction and Spring rolls back on unchecked
     * exceptions by default.
     */
    @Override
    @Transactional
    public SaleDto createSale(com.landabex.backend.dto.CreateSaleDto createSaleDto) {
        // Total starts at zero; computeSaleTotals later overwrites it, so this only covers the
        // window before totals are derived.
        Sale sale = new Sale();
        sale.setTotalAmount(BigDecimal.ZERO);
        // Start from an empty collection so the per-line addAll(...) below never hits a null list.
        sale.setSaleItems(new java.util.ArrayList<>());

        // A missing sale date is left unset here rather than defaulted to now.
        if (createSaleDto.getSaleDate() != null) {
            sale.setSaleDate(createSaleDto.getSaleDate());
        }

        // Runs before any lookup, so a note over 500 characters fails with 400 before any other
        // work is done.
        sale.setNotes(normaliseNote(createSaleDto.getNotes()));

        // Handle currency mode (only if provided)
        if (createSaleDto.getCurrencyMode() != null) {
            sale.setCurrencyMode(createSaleDto.getCurrencyMode());
        }
        if (createSaleDto.getCurrencyRate() != null) {
            // The rate passes through doubleValue(); BigDecimal.valueOf(double) builds the decimal
            // from the double's shortest string form, so 1.5 stays exactly 1.5.
            sale.setCurrencyRate(java.math.BigDecimal.valueOf(createSaleDto.getCurrencyRate().doubleValue()));
        }

        // Client's live balance before this sale posts; null when no client is attached.
        BigDecimal clientBalanceBefore = null;

        // A client id that is unknown or soft-deleted aborts the whole sale with a plain
        // RuntimeException.
        if (createSaleDto.getClientId() != null) {
            Client client = clientRepository.findByIdAndDeletedFalse(createSaleDto.getClientId())
                    .orElseThrow(() -> new RuntimeException("Client not found"));
            sale.setClient(client);
            // Read before anything is saved, so the figure cannot include this sale; it is frozen
            // into clientBalanceBefore further down.
            clientBalanceBefore = clientRepository.computeLiveBalanceForClient(client.getId());
        }

        BigDecimal totalAmount = BigDecimal.ZERO;

        // Prefetch the line products together with their recipes
        java.util.Set<Long> lineProductIds = createSaleDto.getItems().stream()
                .map(CreateSaleItemDto::getProductId)
                .collect(java.util.stream.Collectors.toCollection(HashSet::new));

        // One batched query for every product in the request, with recipes loaded, instead of one
        // lookup per line; the merge function keeps the first entry if a product ever came back
        // twice.
        java.util.Map<Long, Product> productsById = productRepository.findAllByIdInAndDeletedFalseWithRecipe(lineProductIds).stream()
                .collect(java.util.stream.Collectors.toMap(Product::getId, p -> p, (a, b) -> a));

        // Default worker for the sale's lines, resolved once: the requested worker, else the
        // signed-in user's own active worker. Only used when commissions are enabled.
        final Long defaultWorkerId = clientFeatures.isCommissionsEnabled()
                ? (createSaleDto.getWorkerId() != null ? createSaleDto.getWorkerId() : workerOfSignedInUser())
                : null;

        // Each request line is priced, costed and stock-checked on its own; one line may turn into
        // several SaleItem rows when consignment stock covers part of it.
        for (CreateSaleItemDto itemDto : createSaleDto.getItems()) {
            Product product = productsById.get(itemDto.getProductId());
            // Absent from the map means the product id is unknown or soft-deleted, since the
            // prefetch filtered out deleted products.
            if (product == null) {
                throw new RuntimeException("Product not found or is no longer available for sale");
            }

            // An explicit packaging id must exist or the call throws; without one, the product's
            // default or first packaging is used, and null means the line is in base units.
            ProductPackaging packaging = resolvePackaging(product, itemDto.getPackagingId());
            // A packaging without a conversion factor counts as the base unit.
            BigDecimal factor = (packaging != null
                    && packaging.getConversionFactor() != null)
                    ? packaging.getConversionFactor() : BigDecimal.ONE;

            // A missing or zero price falls back to the packaging's default price; any positive
            // price sent by the caller is used as is.
            BigDecimal lineUnitPrice;
            if (itemDto.getUnitPrice() != null && itemDto.getUnitPrice().compareTo(BigDecimal.ZERO) > 0) {
                lineUnitPrice = itemDto.getUnitPrice();
            } else if (packaging != null) {
                // The packaging's default price is rescaled to 6 decimals; with no default price
                // on record the line is sold at zero.
                lineUnitPrice = packagingPriceRepository.findDefaultPriceForPackaging(packaging.getId())
                        .map(pp -> pp.getPrice().setScale(6, RoundingMode.HALF_UP))
                        .orElse(java.math.BigDecimal.ZERO.setScale(6, RoundingMode.HALF_UP));
            } else {
                lineUnitPrice = java.math.BigDecimal.ZERO.setScale(6, RoundingMode.HALF_UP);
            }

            BigDecimal lineQty = itemDto.getQuantity();
            // Base units this line removes from stock: 2 boxes of a packaging with factor 12 give
            // 24 base units.
            BigDecimal rawInventoryToDeduct = lineQty.multiply(factor);

            // Cost: product cost converted to base × factor, unless a positive costOverride is given.
            BigDecimal lineCostPerBase;
            // Recipe products exploded at sale take their cost from their ingredients and check
            // ingredient stock, not their own; a costOverride from the caller is ignored on this
            // path.
            if (isExplodedAtSale(product)) {
                // Recipe-driven costing: ingredient costs scaled by the recipe yield.
                BigDecimal costPerBaseInBase = calculateRecipeCostPerBaseUnit(product, effectiveRateService.getEffectiveRate());
                // Example: a recipe cost of 0.5 per base unit sold in a packaging of factor 12
                // gives 6.000000 per line unit.
                lineCostPerBase = costPerBaseInBase.multiply(factor).setScale(6, RoundingMode.HALF_UP);
                // Pre-flight recipe ingredient stock check.
                validateRecipeIngredientStock(product, rawInventoryToDeduct);
            } else {
                // Products that don't track stock (services) carry zero cost.
                BigDecimal costPerBaseInBase = moneyConversionService.toBaseAmount(
                        product.getCostPrice(), product.getPricingCurrency(), effectiveRateService.getEffectiveRate());
                // Non-stock products default to zero cost, but a positive costOverride below still
                // replaces that zero.
                BigDecimal defaultLineCost = product.isTrackStock()
                        ? costPerBaseInBase.multiply(factor).setScale(6, RoundingMode.HALF_UP)
                        : java.math.BigDecimal.ZERO.setScale(6, RoundingMode.HALF_UP);
                lineCostPerBase = (itemDto.getCostOverride() != null
                        && itemDto.getCostOverride().compareTo(BigDecimal.ZERO) > 0)
                        ? itemDto.getCostOverride()
                        : defaultLineCost;
                // The whole line's base units are compared with the product's stored stock at this
                // moment; the exception carries the current stock and base unit for the error
                // message.
                if (product.isTrackStock()
                        && product.getQuantityInStock().compareTo(rawInventoryToDeduct) < 0) {
                    throw new com.landabex.backend.exception.InsufficientStockException(product.getId(), product.getName(),
                            product.getQuantityInStock(), product.getBaseUnit(), null);
                }
            }

            // Build the SaleItem rows for this line: consignment rows (zero cost) plus one
            // owned row for the remaining quantity.
            List<SaleItem> lineItems = buildLineItems(
                    sale, product, lineQty, factor, lineUnitPrice, lineCostPerBase,
                    packaging, itemDto.getCustomName(),
                    rawInventoryToDeduct, isExplodedAtSale(product));
            // Worker attribution and frozen commission rate, only when commissions are enabled.
            if (clientFeatures.isCommissionsEnabled()) {
                // A worker set on the line wins over the sale-level default; both may be null,
                // which clears the line's attribution.
                Long lineWorkerId = itemDto.getWorkerId() != null ? itemDto.getWorkerId() : defaultWorkerId;
                assignWorker(lineItems, product, lineWorkerId);
            }
            // Every row built for this line is added to the sale; the consignment rows and the
            // owned row all share the same unit price.
            sale.getSaleItems().addAll(lineItems);
            // The subtotal is unit price × quantity of the request line, not a sum over the built
            // rows, so splitting a line into consignment rows does not change it: 3 × 2.50 adds
            // 7.50.
            totalAmount = totalAmount.add(lineUnitPrice.multiply(lineQty));
        }

        BigDecimal subTotalBase = totalAmount;

        // Discount, settlement discount and rounding on top of the subtotal.
        computeSaleTotals(sale, subTotalBase,
                createSaleDto.getDiscountType(), createSaleDto.getDiscountValue(),
                createSaleDto.getSettleRemainderAsDiscount(),
                createSaleDto.getPaidAmount(), createSaleDto.getAmountToCharge());

        // Assign authenticated user
        try {
            // getAuthentication() may return null without a signed-in user; the resulting
            // exception is swallowed and the sale is saved with no user.
            String username = SecurityContextHolder.getContext().getAuthentication().getName();
            userRepository.findByUsername(username).ifPresent(sale::setUser);
        } catch (Exception ignored) {
            // Proceed without user if not authenticated
        }

        // Link to open shift — only if the shifts feature is enabled.
        if (clientFeatures.isShiftsEnabled()) {
            // Runs after totals are set but before saving, so the shift is stored with the sale's
            // first insert.
            resolveAndLinkShift(sale, createSaleDto.getShiftId());
        }

        // Client ledger on: the paid amount sent decides the status; when none was sent and the
        // client has spendable credit, post as unpaid so the credit is applied after saving.
        if (clientFeatures.isClientLedgerEnabled() && sale.getClient() != null) {
            // A null paid amount normally means fully paid; it is turned into zero only when the
            // client holds spendable credit, so applyAvailableCreditToSale after saving has an
            // unpaid balance to settle.
            BigDecimal effectivePaidAmount = createSaleDto.getPaidAmount();
            if (effectivePaidAmount == null && hasSpendableClientCredit(sale.getClient().getId())) {
                effectivePaidAmount = BigDecimal.ZERO;
            }
            applyClientLedger(sale, effectivePaidAmount);
        } else {
            // Otherwise every sale is paid in full at the till.
            sale.setPaidAmount(sale.getBaseAmount());
            sale.setPaidAmountDisplay(sale.getTotalAmount());
            sale.setPaymentStatus(Sale.PaymentStatus.PAID);
        }

        // Freeze the client's balance before and after this sale.
        if (clientBalanceBefore != null) {
            // A null paid amount counts as fully paid. Example: balance before 100, sale base 40,
            // paid 10 gives unpaid 30 and a balance after of 130.
            BigDecimal base = sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO;
            BigDecimal paid = sale.getPaidAmount() != null ? sale.getPaidAmount() : base;
            BigDecimal unpaid = base.subtract(paid);
            sale.setClientBalanceBefore(clientBalanceBefore);
            sale.setClientBalanceAfter(clientBalanceBefore.add(unpaid));
            sale.setBalanceSnapshotSource("CAPTURED");
        }

        // Saved before any stock posting because the postings and the event reference the
        // generated sale id.
        Sale savedSale = saleRepository.save(sale);

        // Inventory postings in base units. Recipe products exploded at sale deduct their
        // ingredients instead.
        java.util.Set<Long> soldProductIds = savedSale.getSaleItems().stream()
                .filter(i -> i.getProduct() != null)
                .map(i -> i.getProduct().getId())
                .collect(java.util.stream.Collectors.toCollection(HashSet::new));

        // Products are read again with their recipes for the saved rows, since the stock loop
        // needs the recipe to decide between backflush and a plain deduction.
        java.util.Map<Long, Product> soldProductsById = soldProductIds.isEmpty()
                ? new java.util.HashMap<>()
                : productRepository.findAllByIdInAndDeletedFalseWithRecipe(soldProductIds).stream()
                .collect(java.util.stream.Collectors.toMap(Product::getId, p -> p, (a, b) -> a));

        for (SaleItem item : savedSale.getSaleItems()) {
            if (item.getProduct() == null) continue;

            Long pId = item.getProduct().getId();
            // Falls back to the product instance already on the row when the batch query does not
            // return it.
            Product sold = soldProductsById.getOrDefault(pId, item.getProduct());

            if (isExplodedAtSale(sold)) {
                // Exploded recipe rows deduct their ingredients and skip the plain deduction of
                // the product itself.
                backflushRecipeIngredients(sold, item, savedSale);
                continue;
            }

            // Products that do not track stock post nothing; consignment rows of a stock-tracked
            // product also reach this branch.
            if (sold.isTrackStock()) {
                BigDecimal baseUnits = item.getBaseUnitsDeducted();
                // Consume batches first-expiring-first-out
                deductFromBatchesFefo(sold, baseUnits);
                // Record the stock movement with SALE reason
                stockAdjustmentService.recordSystemAdjustment(
                        sold,
                        baseUnits.negate(),
                        AdjustmentReason.SALE,
                        "Sale #" + savedSale.getId(),
                        savedSale.getId(),
                        effectiveRateService.getEffectiveRate()
                );
            }
        }

        // Published only after all stock postings, so a listener sees the sale with its inventory
        // already moved.
        eventPublisher.publishEvent(new SalePostedEvent(this, savedSale.getId()));

        // Handed off to SaleInvoiceAsyncService with the saved id, so the response does not wait
        // for the PDF.
        saleInvoiceAsyncService.generateAndAttachInvoice(savedSale.getId(), createSaleDto.getLanguage());

        // Apply any available client credit to the new sale; re-read the sale when credit was applied.
        java.math.BigDecimal creditApplied = java.math.BigDecimal.ZERO;
        if (clientFeatures.isClientLedgerEnabled() && savedSale.getClient() != null) {
            // Runs after the sale is saved; its return value is the amount of credit used, zero
            // when none was applied.
            creditApplied = paymentService.applyAvailableCreditToSale(savedSale.getId());
        }
        // Credit changes the stored paid fields, so the sale is read again to return current
        // figures; with no credit the in-memory entity is used as is.
        SaleDto resultDto = toEditableDto(creditApplied.signum() > 0
                ? saleRepository.findById(savedSale.getId()).orElse(savedSale)
                : savedSale);
        resultDto.setCreditApplied(creditApplied);
        return resultDto;
    }

    /**
     * Stamp each line with the worker and a frozen commission rate: the goods rate for a
     * stock-tracked product, the service rate otherwise. A null worker clears both fields; an id
     * that doesn't match an active worker throws IllegalArgumentException.
     */
    private void assignWorker(List<SaleItem> lines, Product product, Long speakingWorkerId) {
        if (speakingWorkerId == null) {
            lines.forEach(l -> { l.setWorkerId(null); l.setCommissionRate(null); });
            return;
        }
        com.landabex.backend.entity.Worker worker = workerRepository.findById(speakingWorkerId)
                .filter(com.landabex.backend.entity.Worker::isActive)
                .orElseThrow(() -> new IllegalArgumentException(
                        "WORKER_NOT_FOUND: worker #" + speakingWorkerId + " is not on the workers list"));
        // A stock-tracked product takes the worker's goods rate, anything else the service rate; a
        // null product also takes the service rate.
        java.math.BigDecimal rate = product != null && product.isTrackStock()
                ? worker.getGoodsRate() : worker.getServiceRate();
        // A worker with no rate set freezes zero, so every attributed line carries a number rather
        // than null.
        java.math.BigDecimal frozen = rate != null ? rate : java.math.BigDecimal.ZERO;
        lines.forEach(l -> { l.setWorkerId(worker.getId()); l.setCommissionRate(frozen); });
    }

    /**
     * Resolve the signed-in user's own active worker. Null when there is no security context or
     * the user has no active worker.
     */
    private Long workerOfSignedInUser() {
        try {
            String username = SecurityContextHolder.getContext().getAuthentication().getName();
            // Takes the first active worker linked to the user; a missing user or worker gives
            // null and the sale's lines carry no worker.
            return userRepository.findByUsername(username)
                    .flatMap(u -> workerRepository.findFirstByUserIdAndActiveTrue(u.getId()))
                    .map(com.landabex.backend.entity.Worker::getId)
                    .orElse(null);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Build one-or-more SaleItem rows for a sale line: one row per consignment allocation (zero
     * cost) when consignment is enabled, plus one owned row for any remaining quantity.
     */
    private List<SaleItem> buildLineItems(Sale sale, Product product, BigDecimal lineQty,
            BigDecimal factor, BigDecimal lineUnitPrice, BigDecimal lineCostPerBase,
            ProductPackaging packaging, String customName,
            BigDecimal rawInventoryToDeduct, boolean exploded) {
        // Rows share the sale, product, packaging, price and custom name; only quantity, cost and
        // consignment link differ between them.
        List<SaleItem> rows = new ArrayList<>();
        BigDecimal consumedFromLayers = BigDecimal.ZERO;

        // Recipe lines exploded at sale and non-stock products skip consignment.
        if (!exploded && product.isTrackStock()
                && clientFeatures.isConsignmentEnabled()) {
            // Asked in base units; each allocation returns the base units it covers and the lot
            // item it draws from.
            List<ConsignmentService.Allocation> allocs =
                    consignmentService.allocateForSale(product.getId(), rawInventoryToDeduct);
            for (ConsignmentService.Allocation a : allocs) {
                // Allocations come back in base units and are turned into line units: 30 base
                // units at factor 12 give 2.500, rounded to 3 decimals. A zero factor yields zero
                // and the allocation is skipped.
                BigDecimal rowQty = factor.signum() == 0
                        ? BigDecimal.ZERO
                        : a.baseUnits().divide(factor, 3, RoundingMode.HALF_UP);
                // Allocations that round to nothing produce no row and do not reduce the owned
                // quantity.
                if (rowQty.signum() <= 0) continue;
                SaleItem row = new SaleItem();
                row.setSale(sale);
                row.setProduct(product);
                row.setQuantity(rowQty);
                row.setPricePerItem(lineUnitPrice);
                // Consignment rows carry zero cost.
                row.setCostPerItem(BigDecimal.ZERO.setScale(6, RoundingMode.HALF_UP));
                row.setPackaging(packaging);
                row.setCustomName(customName);
                row.setConsignmentLotItem(a.lotItem());
                rows.add(row);
                // Tracked in line units so it can be subtracted from the request quantity below.
                consumedFromLayers = consumedFromLayers.add(rowQty);
            }
        }

        // Example: a line of 5 with 2.500 covered by consignment leaves an owned row of 2.500;
        // when consignment covers it all, no owned row is made.
        BigDecimal ownedQty = lineQty.subtract(consumedFromLayers);
        if (ownedQty.signum() > 0) {
            SaleItem row = new SaleItem();
            row.setSale(sale);
            row.setProduct(product);
            row.setQuantity(ownedQty);
            row.setPricePerItem(lineUnitPrice);
            row.setCostPerItem(lineCostPerBase);
            row.setPackaging(packaging);
            row.setCustomName(customName);
            rows.add(row);
        }
        return rows;
    }

    @Override
    @Transactional(readOnly = true)
    public SaleDto getSaleById(Long id) {
        // A missing id throws a plain RuntimeException rather than a not-found type.
        Sale sale = saleRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Sale not found"));
        return toEditableDto(sale);
    }

    @Override
    @Transactional
    public String ensureInvoicePath(Long saleId, String language,
            com.landabex.backend.dto.InvoiceContactSettings contact) {
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException("Sale not found"));

        // A blank or missing language falls back to "ar".
        String lang = (language == null || language.isBlank()) ? "ar" : language;
        // Contact settings count only when hasAny() reports at least one value, so an empty
        // settings object still allows reuse of the stored PDF.
        boolean hasContact = contact != null && contact.hasAny();

        // Reuse the stored PDF only when no contact settings are requested and the file exists;
        // a request with contact settings always regenerates.
        if (!hasContact && sale.getInvoicePath() != null && Files.exists(Paths.get(sale.getInvoicePath()))) {
            return sale.getInvoicePath();
        }

        // The new path is saved on the sale, so the next call without contact settings reuses this
        // file.
        String path = invoiceService.generateInvoice(sale, lang, contact);
        sale.setInvoicePath(path);
        saleRepository.save(sale);

        return path;
    }


    /**
     * Returns one page of sales as DTOs, each with its edit flags and write-off amount. A search
     * that parses as a record number pins that sale to the top of page 0 and counts it in the
     * totals.
     */
    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<SaleDto> getSales(int page, int size, String search, String startDate, String endDate,
                                               String sortBy, String sortOrder, Long clientId, String paymentStatus,
                                               boolean includeCancelReversals) {
        // The same filter is reused for the pinned lookup, so a record number outside the date,
        // client or status filters is not pinned.
        Specification<Sale> spec = buildSpecification(search, startDate, endDate, clientId, paymentStatus,
                includeCancelReversals);
        // Sorting falls back to sale date and id for unknown keys, see buildSort.
        org.springframework.data.domain.Sort sort = buildSort(sortBy, sortOrder);
        org.springframework.data.domain.Pageable pageable =
                org.springframework.data.domain.PageRequest.of(page, size, sort);

        // A record-number search pins the exact match first on page 0 and excludes it from the
        // main query.
        java.lang.Long searchId = com.landabex.backend.util.RecordNumberSearch.parse(search);
        org.springframework.data.jpa.domain.Specification<Sale> mainSpec = spec;
        Sale pinned = null;
        // A match is looked up with the page filter plus an id equality, limited to one row.
        if (searchId != null) {
            org.springframework.data.jpa.domain.Specification<Sale> idOnly =
                    (org.springframework.data.jpa.domain.Specification<Sale> & java.io.Serializable)
                            (root, q, cb) -> cb.equal(root.get("id"), searchId);
            java.util.List<Sale> hit = saleRepository.findAll(
                    spec.and(idOnly), org.springframework.data.domain.PageRequest.of(0, 1)).getContent();
            if (!hit.isEmpty()) {
                pinned = hit.get(0);
                // Once pinned, the sale is excluded from the main query so it does not appear
                // twice on the same page.
                mainSpec = spec.and((org.springframework.data.jpa.domain.Specification<Sale> & java.io.Serializable)
                        (root, q, cb) -> cb.notEqual(root.get("id"), searchId));
            }
        }
        // Paging applies to the main query only, so the pinned row does not take a slot from the
        // requested page size.
        Page<Sale> salePage = saleRepository.findAll(mainSpec, pageable);

        java.util.List<Sale> rows =
                new java.util.ArrayList<>(salePage.getContent());
        // Only page 0 shows the pinned row, so that page can hold size + 1 rows.
        if (pinned != null && page == 0) {
            rows.add(0, pinned);
        }
        java.util.List<SaleDto> saleDtos = rows.stream()
                .map(this::toEditableDto)
                .collect(Collectors.toList());
        attachWriteOffs(saleDtos);
        // The total count gains one for the pinned row and the page count is at least 1 when a pin
        // exists, even if the main query matched nothing.
        return new PaginatedResponse<>(saleDtos, salePage.getNumber(), salePage.getSize(),
                salePage.getTotalElements() + (pinned != null ? 1 : 0),
                Math.max(salePage.getTotalPages(), pinned != null ? 1 : 0),
                salePage.isFirst(), salePage.isLast());
    }

    /** Stamps each page DTO with its positive written-off amount, using one batched query for the page. */
    private void attachWriteOffs(java.util.List<SaleDto> dtos) {
        java.util.List<Long> ids = dtos.stream().map(SaleDto::getId)
                .filter(java.util.Objects::nonNull).toList();
        if (ids.isEmpty()) return;
        java.util.Map<Long, BigDecimal> byId = new java.util.HashMap<>();
        // Each row is [sale id, summed write-off]; the id is read through Number because the query
        // may return any numeric type for it.
        for (Object[] row : clientBalanceAdjustmentRepository.sumWriteOffsBySaleIds(ids)) {
            if (row[0] != null && row[1] != null) byId.put(((Number) row[0]).longValue(), (BigDecimal) row[1]);
        }
        for (var d : dtos) {
            BigDecimal w = byId.get(d.getId());
            // Zero or negative sums are left off, so the DTO field stays at its default for sales
            // without a write-off.
            if (w != null && w.signum() > 0) d.setWrittenOffAmount(w);
        }
    }

    /**
     * After an edit, recompute the frozen balance-after from the frozen balance-before and the
     * sale's new unpaid amount. Does nothing when no snapshot was captured.
     */
    private void refreshFrozenBalanceAfterEdit(Sale sale) {
        if (sale.getClientBalanceBefore() == null || sale.getClientBalanceAfter() == null) return;
        BigDecimal base = sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal paid = sale.getPaidAmount() != null ? sale.getPaidAmount() : base;
        // Example: balance before 200, new base 80, paid 50 gives a balance after of 230. A null
        // paid amount counts as fully paid and adds nothing.
        sale.setClientBalanceAfter(sale.getClientBalanceBefore().add(base.subtract(paid)));
    }

    /**
     * In-place edit of a sale. Blocked for cancelled sales, returns, sales with active returns and
     * sales with linked payments. Removed, changed and new lines are checked for stock safety
     * before anything is mutated, then stock is reversed/reposted, totals recomputed and an audit
     * snapshot recorded.
     */
    @Override
    @Transactional
    public SaleDto editSale(Long id, com.landabex.backend.dto.UpdateSaleDto dto) {
        Sale sale = saleRepository.findById(id)
                .orElseThrow(() -> new RuntimeException("Sale not found"));

        // These guards run in the same order as editableBlockedReason, so the code thrown matches
        // the reason the DTO already shows.
        if (sale.getStatus() == Sale.SaleStatus.CANCELLED) {
            throw new SaleEditBlockedException("SALE_ALREADY_CANCELLED", "Cannot edit a cancelled sale.");
        }
        if (sale.getType() == Sale.SaleType.RETURN) {
            throw new SaleEditBlockedException("CANNOT_EDIT_RETURN",
                    "Cannot edit a return — returns are corrections to a sale, not sales themselves.");
        }
        // Any active return linked to the sale blocks the edit, whatever products it holds.
        if (!saleRepository.findActiveReturnsByOriginalSale(id).isEmpty()) {
            throw new SaleEditBlockedException("HAS_LINKED_RETURN",
                    "Cannot edit this sale — it has one or more linked returns. Reverse those first.");
        }
        // Any payment already collected against this sale blocks the edit.
        BigDecimal linkedPayments = paymentRepository.sumLinkedPaymentsForSale(id);
        if (linkedPayments != null && linkedPayments.compareTo(BigDecimal.ZERO) > 0) {
            // The edit throws the cancellation-named exception and carries the collected amount so
            // the caller can show it.
            throw new LinkedPaymentBlocksCancellationException(
                    "Cannot edit this sale — " + linkedPayments
                            + " has already been collected from the client against it. Reverse or "
                            + "reallocate that payment first, then edit.",
                    linkedPayments);
        }

        // Normalised before any change, so a note over 500 characters fails while the sale is
        // still untouched.
        String newNote = normaliseNote(dto.getNotes());

        // Diff the submitted lines against the stored set and check the destructive actions
        // before anything mutates, so a rejection leaves the sale untouched.
        java.util.List<com.landabex.backend.dto.UpdateSaleItemDto> incoming =
                dto.getItems() != null ? dto.getItems() : java.util.List.of();
        // Pure classification; nothing on the sale changes until applySaleLineDiff further down.
        final SaleLineDiff diff = classifySaleLines(sale, incoming);

        java.util.List<SaleEditIssueDto> issues = new ArrayList<>();
        for (SaleItem removed : diff.removedItems) {
            // Removed lines and changed lines go through the same lock check, since both alter an
            // existing row.
            checkSaleLineSafety(removed, issues);
        }
        for (ChangedSaleLine cl : diff.changedLines) {
            checkSaleLineSafety(cl.existing, issues);
            // Only a quantity increase needs stock.
            if (cl.dto.getQuantity() != null) {
                checkQuantityIncreaseSafety(cl.existing, cl.dto.getQuantity(), issues);
            }
        }
        for (com.landabex.backend.dto.UpdateSaleItemDto newDto : diff.newItemDtos) {
            checkNewLineStockSafety(newDto, issues);
        }
        // All issues are gathered and thrown together, so the caller sees every failing line in
        // one response.
        if (!issues.isEmpty()) {
            throw new SaleEditRejectedException(
                    "This edit can't be applied safely — see the affected lines.", issues);
        }
        // An edit that would leave zero items must be a cancel instead.
        long finalLineCount = sale.getSaleItems().size()
                - diff.removedItems.size() + diff.newItemDtos.size();
        // Counts rows, not products: 3 stored rows with 3 removed and none added give 0 and the
        // edit is refused. An unchanged submitted line is neither removed nor added, so it still
        // counts.
        if (finalLineCount <= 0) {
            throw new SaleEditBlockedException(
                    "CANNOT_REMOVE_ALL_ITEMS", "An edit cannot remove every item — cancel the sale instead.");
        }

        // ── Before-snapshot for the audit row. ──
        java.util.Map<String, Object> before = new java.util.HashMap<>();
        // The before map reads the sale prior to any change; the same keys are filled from the
        // saved sale for the after map.
        before.put("clientName", sale.getClient() != null ? sale.getClient().getName() : null);
        before.put("currencyMode", sale.getCurrencyMode());
        before.put("currencyRate", sale.getCurrencyRate());
        before.put("discountType", sale.getDiscountType());
        before.put("discountValue", sale.getDiscountValue());
        before.put("totalAmount", sale.getTotalAmount());
        before.put("itemCount", sale.getSaleItems().size());
        // Kept outside the snapshot because the walk-in branch below compares it with the new
        // total when no paid amount is sent.
        BigDecimal originalPaidAmount = sale.getPaidAmount();
        before.put("paidAmountDisplay", sale.getPaidAmountDisplay());
        before.put("paymentStatus", sale.getPaymentStatus());
        before.put("notes", sale.getNotes());

        // Per-line before/after snapshot, captured before the lines are mutated.
        java.util.List<java.util.Map<String, Object>> changedItemsSnapshot = buildChangedItemSnapshot(diff.changedLines);
        // Must follow the snapshot, because it changes the stored quantities, prices and costs
        // that the snapshot reads as "before".
        applySaleLineDiff(sale, diff);

        // Subtotal (BASE) of the reshaped line set.
        BigDecimal subTotalBase = sale.getSaleItems().stream().map(SaleItem::getTotalPrice)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // ── Header fields. ──
        if (dto.getClientId() != null) {
            // An unknown or deleted client id aborts the edit with ResourceNotFoundException, and
            // the transaction rolls back the line changes already made.
            Client client = clientRepository.findByIdAndDeletedFalse(dto.getClientId())
                    .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException("Client not found"));
            sale.setClient(client);
        } else {
            // Sending no client id detaches the client, so an edit must resend it to keep it.
            sale.setClient(null);
        }
        sale.setNotes(newNote);

        // Clear the cached invoice path so the invoice is regenerated on next access.
        sale.setInvoicePath(null);

        // Currency mode is not editable; only the rate can be patched.
        if (dto.getCurrencyRate() != null) {
            // Same double-based conversion as createSale; the sale's currency mode itself never
            // changes here.
            sale.setCurrencyRate(java.math.BigDecimal.valueOf(dto.getCurrencyRate().doubleValue()));
        }
        if (dto.getSaleDate() != null) {
            sale.setSaleDate(dto.getSaleDate());
        }

        // ── Re-derive discount / settlement discount / rounding from the new subtotal. ──
        computeSaleTotals(sale, subTotalBase,
                dto.getDiscountType(), dto.getDiscountValue(),
                dto.getSettleRemainderAsDiscount(),
                dto.getPaidAmount(), dto.getAmountToCharge());

        // Totals were just recomputed, so the ledger sets paid amount and status against the new
        // base amount.
        if (clientFeatures.isClientLedgerEnabled() && sale.getClient() != null) {
            // Same paid-amount handling as createSale.
            BigDecimal effectivePaidAmount = dto.getPaidAmount();
            if (effectivePaidAmount == null
                    && hasSpendableClientCredit(sale.getClient().getId())) {
                effectivePaidAmount = BigDecimal.ZERO;
            }
            applyClientLedger(sale, effectivePaidAmount);
        } else {
            // Without a client ledger the sale must stay fully paid: a requested (or the
            // original) paid amount that no longer matches the new total is rejected, since no
            // client ledger can record the difference.
            BigDecimal requestedPaidBase = dto.getPaidAmount() != null
                    ? com.landabex.backend.util.CurrencyConverter.displayToBase(
                            dto.getPaidAmount(), clientFeatures.getBaseCurrency(),
                            sale.getCurrencyMode(), sale.getCurrencyRate())
                    : originalPaidAmount;
            // MoneyTolerance decides whether the two base amounts count as equal; if they differ
            // the edit is refused rather than leaving a walk-in sale part paid.
            if (requestedPaidBase != null
                    && !com.landabex.backend.util.MoneyTolerance.isUnchanged(requestedPaidBase, sale.getBaseAmount())) {
                throw new SaleEditBlockedException("OVERPAID_REDUCTION_NO_CLIENT",
                        "This edit would leave the paid amount (" + requestedPaidBase
                                + " " + clientFeatures.getBaseCurrency()
                                + ") not matching the new total (" + sale.getBaseAmount() + " "
                                + clientFeatures.getBaseCurrency()
                                + ") — a walk-in sale must stay fully paid. Attach a client "
                                + "first so a partial amount or the difference can be recorded.");
            }
            // A walk-in sale that passes the check is stamped fully paid at the new total.
            sale.setPaidAmount(sale.getBaseAmount());
            sale.setPaidAmountDisplay(sale.getTotalAmount());
            sale.setPaymentStatus(Sale.PaymentStatus.PAID);
        }


        // ── Balance snapshot refresh. ──
        refreshFrozenBalanceAfterEdit(sale);

        // ── Revision tracking ──
        sale.setRevisionCount((sale.getRevisionCount() != null ? sale.getRevisionCount() : 0) + 1);
        // Revision count starts from zero when null and grows by one per successful edit.
        sale.setLastRevisedAt(LocalDateTime.now());

        // The save happens before the after snapshot so it reflects stored values.
        Sale saved = saleRepository.save(sale);

        // ── After-snapshot + audit. ──
        java.util.Map<String, Object> after = new java.util.HashMap<>();
        after.put("clientName", saved.getClient() != null ? saved.getClient().getName() : null);
        after.put("currencyMode", saved.getCurrencyMode());
        after.put("currencyRate", saved.getCurrencyRate());
        after.put("discountType", saved.getDiscountType());
        after.put("discountValue", saved.getDiscountValue());
        after.put("totalAmount", saved.getTotalAmount());
        after.put("itemCount", saved.getSaleItems().size());
        after.put("paidAmountDisplay", saved.getPaidAmountDisplay());
        after.put("paymentStatus", saved.getPaymentStatus());
        after.put("notes", saved.getNotes());
        java.util.Map<String, Object> snapshot = new java.util.HashMap<>();
        snapshot.put("before", before);
        snapshot.put("after", after);
        // Removed and changed line lists are attached only when non-empty, keeping simple header
        // edits small in the audit log.
        if (!diff.removedItems.isEmpty()) snapshot.put("removedItems", buildRemovedItemSnapshot(diff.removedItems));
        if (!changedItemsSnapshot.isEmpty()) snapshot.put("changedItems", changedItemsSnapshot);
        auditService.recordWithSnapshot("Sale", saved.getId(), "SALE_EDIT", snapshot);

        // Published after the audit row, so listeners run after the saved sale and its audit entry
        // exist.
        eventPublisher.publishEvent(new SaleEditedEvent(this, saved.getId()));

        // The sale is read again so the DTO shows the saved state; the saved entity is used if the
        // read comes back empty.
        return toEditableDto(saleRepository.findById(saved.getId()).orElse(saved));
    }

    /** Trims a note; blank becomes null, over 500 characters is rejected with 400. */
    private static String normaliseNote(String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        // Length counts UTF-16 characters of the trimmed text, so surrounding whitespace does not
        // count toward the 500.
        if (trimmed.length() > 500) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST,
                    "Sale note must be 500 characters or fewer.");
        }
        return trimmed;
    }

    // ── edit helpers (diff machinery) ───────────────────────────────────────


    /** A changed line: the stored item paired with its submitted DTO. */
    private static final class ChangedSaleLine {
        /**
         * The stored row that will be changed in place; the dto holds the new values, any of which
         * may be null to keep the old one.
         */
        final SaleItem existing;
        final com.landabex.backend.dto.UpdateSaleItemDto dto;
        ChangedSaleLine(SaleItem existing, com.landabex.backend.dto.UpdateSaleItemDto dto) {
            this.existing = existing;
            this.dto = dto;
        }
    }

    /** Line-diff result: removed items, changed lines and net-new DTOs. */
    private static final class SaleLineDiff {
        /**
         * Rows whose ids are missing from the request; they lose their stock deduction and leave
         * the sale.
         */
        final java.util.List<SaleItem> removedItems;
        /**
         * Only lines whose quantity, price or cost moved beyond the tolerance; lines sent back
         * unchanged are not listed anywhere.
         */
        final java.util.List<ChangedSaleLine> changedLines;
        /**
         * Request lines with no id, built like createSale lines when the diff is applied.
         */
        final java.util.List<com.landabex.backend.dto.UpdateSaleItemDto> newItemDtos;
        SaleLineDiff(java.util.List<SaleItem> removedItems,
                     java.util.List<ChangedSaleLine> changedLines,
                     java.util.List<com.landabex.backend.dto.UpdateSaleItemDto> newItemDtos) {
            this.removedItems = removedItems;
            this.changedLines = changedLines;
            this.newItemDtos = newItemDtos;
        }
    }

    /**
     * Diff the submitted lines against the stored set. A line counts as changed when its
     * quantity, price or cost override differs by more than {@code 0.0001}.
     */
    private SaleLineDiff classifySaleLines(Sale sale,
            java.util.List<com.landabex.backend.dto.UpdateSaleItemDto> incoming) {
        // Stored rows without an id are ignored here, so they can never be classed as removed or
        // changed.
        java.util.Map<Long, SaleItem> existingById = sale.getSaleItems().stream()
                .filter(i -> i.getId() != null)
                .collect(java.util.stream.Collectors.toMap(SaleItem::getId, i -> i));
        // Ids the client sent back; every stored id not in this set counts as removed.
        java.util.Set<Long> incomingIds = incoming.stream()
                .map(com.landabex.backend.dto.UpdateSaleItemDto::getId)
                .filter(java.util.Objects::nonNull)
                .collect(java.util.stream.Collectors.toSet());

        java.util.List<SaleItem> removedItems = sale.getSaleItems().stream()
                .filter(i -> i.getId() != null && !incomingIds.contains(i.getId()))
                .collect(java.util.stream.Collectors.toList());

        java.util.List<com.landabex.backend.dto.UpdateSaleItemDto> newItemDtos = new java.util.ArrayList<>();
        java.util.List<ChangedSaleLine> changedLines = new java.util.ArrayList<>();
        for (com.landabex.backend.dto.UpdateSaleItemDto itemDto : incoming) {
            // A line without an id is always new, even if it names a product already on the sale.
            if (itemDto.getId() == null) {
                newItemDtos.add(itemDto);
                continue;
            }
            SaleItem existing = existingById.get(itemDto.getId());
            // An id that is not on this sale is rejected, so rows of another sale can't be edited
            // through this one.
            if (existing == null) {
                throw new com.landabex.backend.exception.ResourceNotFoundException(
                        "Sale item not found: " + itemDto.getId());
            }
            // A null field means "keep". The 0.0001 tolerance ignores tiny drift: 2 versus 2.00005
            // is unchanged, 2 versus 2.001 is changed.
            boolean qtyChanged = itemDto.getQuantity() != null
                    && existing.getQuantity().subtract(itemDto.getQuantity()).abs()
                    .compareTo(new BigDecimal("0.0001")) > 0;
            boolean priceChanged = itemDto.getUnitPrice() != null
                    && existing.getPricePerItem().subtract(itemDto.getUnitPrice()).abs()
                    .compareTo(new BigDecimal("0.0001")) > 0;
            boolean costChanged = itemDto.getCostOverride() != null
                    && existing.getCostPerItem().subtract(itemDto.getCostOverride()).abs()
                    .compareTo(new BigDecimal("0.0001")) > 0;
            if (qtyChanged || priceChanged || costChanged) {
                changedLines.add(new ChangedSaleLine(existing, itemDto));
            }
        }
        return new SaleLineDiff(removedItems, changedLines, newItemDtos);
    }

    /** True when the changed line's quantity actually differs (by more than 0.0001). */
    private boolean quantityActuallyChanged(ChangedSaleLine cl) {
        // Uses the same tolerance as the quantity test in classifySaleLines, so a line flagged for
        // a price change alone does not have its stock reversed and reposted.
        return cl.dto.getQuantity() != null
                && cl.existing.getQuantity().subtract(cl.dto.getQuantity()).abs()
                .compareTo(new BigDecimal("0.0001")) > 0;
    }

    /** Removing or changing an existing line: consignment and recipe lines are locked. */
    private void checkSaleLineSafety(SaleItem item, java.util.List<SaleEditIssueDto> issues) {
        // Rows without a product have no stock or recipe to protect and pass.
        com.landabex.backend.entity.Product product = item.getProduct();
        if (product == null) return;
        // The consignment check comes first, so a row that is both consignment and recipe reports
        // only the consignment lock.
        if (item.getConsignmentLotItem() != null) {
            issues.add(new SaleEditIssueDto(item.getId(), product.getName(), "CONSIGNMENT_LINE_LOCKED",
                    "This line was fulfilled from consignment stock — remove it and add it again to change it."));
            return;
        }
        if (isExplodedAtSale(product)) {
            issues.add(new SaleEditIssueDto(item.getId(), product.getName(), "BOM_LINE_LOCKED",
                    "This is a recipe/BOM item — remove it and add it again to change it."));
            return;
        }
    }

    /** Quantity increase on an existing stock-tracked line — needs the extra stock. */
    private void checkQuantityIncreaseSafety(SaleItem item, BigDecimal newQuantity,
            java.util.List<SaleEditIssueDto> issues) {
        com.landabex.backend.entity.Product product = item.getProduct();
        // Only stock-tracked products need extra stock; recipe products exploded at sale never
        // reach here because the line lock already flagged them.
        if (product != null && product.isTrackStock()) {
            BigDecimal factor = item.getPackaging() != null && item.getPackaging().getConversionFactor() != null
                    ? item.getPackaging().getConversionFactor() : BigDecimal.ONE;
            // Example: raising 2 boxes to 5 at factor 12 needs 36 more base units; a decrease
            // gives a negative figure and needs no check.
            BigDecimal additionalBaseUnits = newQuantity.subtract(item.getQuantity()).multiply(factor);
            if (additionalBaseUnits.compareTo(BigDecimal.ZERO) > 0
                    && product.getQuantityInStock().compareTo(additionalBaseUnits) < 0) {
                issues.add(new SaleEditIssueDto(item.getId(), product.getName(), "INSUFFICIENT_STOCK",
                        "Not enough " + product.getName() + " left in stock to increase this line's quantity."));
            }
        }
    }

    /** Net-new line — needs stock when the product tracks stock. */
    private void checkNewLineStockSafety(com.landabex.backend.dto.UpdateSaleItemDto itemDto,
            java.util.List<SaleEditIssueDto> issues) {
        // A missing or deleted product throws at once instead of being added as an issue.
        com.landabex.backend.entity.Product product = productRepository.findByIdAndDeletedFalse(itemDto.getProductId())
                .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException(
                        "Product not found: " + itemDto.getProductId()));
        if (!product.isTrackStock()) return;
        com.landabex.backend.entity.ProductPackaging packaging =
                resolvePackaging(product, itemDto.getPackagingId());
        BigDecimal factor = packaging != null && packaging.getConversionFactor() != null
                ? packaging.getConversionFactor() : BigDecimal.ONE;
        // The whole new line must fit in stored stock; other new lines for the same product are
        // checked against the same figure.
        BigDecimal baseUnitsToDeduct = itemDto.getQuantity().multiply(factor);
        if (product.getQuantityInStock().compareTo(baseUnitsToDeduct) < 0) {
            issues.add(new SaleEditIssueDto(null, product.getName(), "INSUFFICIENT_STOCK",
                    "Not enough " + product.getName() + " in stock to add this line."));
        }
    }

    /** Restore the base units a stock-tracked line deducted; other lines have no stock effect. */
    private void reverseSaleLineStock(SaleItem item, Long saleId) {
        com.landabex.backend.entity.Product product = item.getProduct();
        if (product == null) return;
        if (product.isTrackStock()) {
            // A positive adjustment of the row's base units under SALE_EDIT puts back what the
            // original sale took.
            stockAdjustmentService.recordSystemAdjustment(product, item.getBaseUnitsDeducted(),
                    AdjustmentReason.SALE_EDIT, "Sale edited #" + saleId, saleId,
                    effectiveRateService.getEffectiveRate());
        }
    }

    /**
     * Apply the classified diff to the sale: reverse stock for removed and quantity-changed lines,
     * mutate changed lines in place and repost their stock, and add new lines with their stock
     * postings. Returns the sale's resulting item list.
     */
    private java.util.List<SaleItem> applySaleLineDiff(Sale sale, SaleLineDiff diff) {
        Long saleId = sale.getId();
        // Reverse stock for removed and quantity-changed lines.
        for (SaleItem removed : diff.removedItems) {
            // Reversal runs before the rows leave the sale, while their product and base units can
            // still be read.
            reverseSaleLineStock(removed, saleId);
        }
        for (ChangedSaleLine cl : diff.changedLines) {
            // A quantity change reverses the whole old deduction here and reposts the whole new
            // one below, rather than posting the difference.
            if (quantityActuallyChanged(cl)) reverseSaleLineStock(cl.existing, saleId);
        }
        // Dropping the rows from the collection is what takes them off the sale when it is saved.
        sale.getSaleItems().removeAll(diff.removedItems);
        // Mutate carried-over lines in place.
        for (ChangedSaleLine cl : diff.changedLines) {
            SaleItem existing = cl.existing;
            boolean qtyChanged = quantityActuallyChanged(cl);
            // Null dto fields keep the stored value; a cost override replaces the cost even on
            // non-stock lines.
            if (cl.dto.getQuantity() != null) existing.setQuantity(cl.dto.getQuantity());
            if (cl.dto.getUnitPrice() != null) existing.setPricePerItem(cl.dto.getUnitPrice());
            if (cl.dto.getCostOverride() != null) existing.setCostPerItem(cl.dto.getCostOverride());
            com.landabex.backend.entity.Product product = existing.getProduct();
            if (qtyChanged && product != null && product.isTrackStock()) {
                // Deduct again at the new base-unit quantity.
                BigDecimal baseUnits = existing.getBaseUnitsDeducted();
                deductFromBatchesFefo(product, baseUnits);
                stockAdjustmentService.recordSystemAdjustment(product, baseUnits.negate(),
                        AdjustmentReason.SALE_EDIT, "Sale edited #" + saleId, saleId,
                        effectiveRateService.getEffectiveRate());
            }
        }
        // Net-new lines — same costing and stock chain as createSale's per-line block.
        for (com.landabex.backend.dto.UpdateSaleItemDto itemDto : diff.newItemDtos) {
            com.landabex.backend.entity.Product product = productRepository.findByIdAndDeletedFalse(itemDto.getProductId())
                    .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException(
                            "Product not found: " + itemDto.getProductId()));
            com.landabex.backend.entity.ProductPackaging packaging =
                    resolvePackaging(product, itemDto.getPackagingId());
            BigDecimal factor = packaging != null && packaging.getConversionFactor() != null
                    ? packaging.getConversionFactor() : BigDecimal.ONE;
            // A missing price becomes zero here, unlike createSale, which falls back to the
            // packaging default; a zero price sent by the caller is kept.
            BigDecimal lineUnitPrice = itemDto.getUnitPrice() != null
                    ? itemDto.getUnitPrice()
                    : java.math.BigDecimal.ZERO.setScale(6, RoundingMode.HALF_UP);
            BigDecimal baseUnitsToDeduct = itemDto.getQuantity().multiply(factor);
            BigDecimal lineCostPerBase;
            // Same costing rules as createSale: recipe cost from ingredients with an ingredient
            // stock check, or product cost with a positive override winning.
            if (isExplodedAtSale(product)) {
                BigDecimal costPerBaseInBase = calculateRecipeCostPerBaseUnit(product, effectiveRateService.getEffectiveRate());
                lineCostPerBase = costPerBaseInBase.multiply(factor).setScale(6, RoundingMode.HALF_UP);
                validateRecipeIngredientStock(product, baseUnitsToDeduct);
            } else {
                BigDecimal costPerBaseInBase = moneyConversionService.toBaseAmount(
                        product.getCostPrice(), product.getPricingCurrency(),
                        effectiveRateService.getEffectiveRate());
                BigDecimal defaultLineCost = product.isTrackStock()
                        ? costPerBaseInBase.multiply(factor).setScale(6, RoundingMode.HALF_UP)
                        : java.math.BigDecimal.ZERO.setScale(6, RoundingMode.HALF_UP);
                lineCostPerBase = (itemDto.getCostOverride() != null
                        && itemDto.getCostOverride().compareTo(BigDecimal.ZERO) > 0)
                        ? itemDto.getCostOverride() : defaultLineCost;
            }
            java.util.List<SaleItem> lineItems = buildLineItems(
                    sale, product, itemDto.getQuantity(), factor, lineUnitPrice, lineCostPerBase,
                    packaging, itemDto.getCustomName(),
                    baseUnitsToDeduct, isExplodedAtSale(product));
            // New lines are attributed only when the request names a worker; there is no fallback
            // to the signed-in user here.
            if (clientFeatures.isCommissionsEnabled() && itemDto.getWorkerId() != null) {
                assignWorker(lineItems, product, itemDto.getWorkerId());
            }
            sale.getSaleItems().addAll(lineItems);
            // Stock postings for the new rows.
            for (SaleItem newItem : lineItems) {
                // Postings run per built row, so consignment rows of a tracked product are
                // deducted like owned rows and reference the edited sale's id.
                if (isExplodedAtSale(product)) {
                    backflushRecipeIngredients(product, newItem, sale);
                } else if (product.isTrackStock()) {
                    BigDecimal baseUnits = newItem.getBaseUnitsDeducted();
                    deductFromBatchesFefo(product, baseUnits);
                    stockAdjustmentService.recordSystemAdjustment(product, baseUnits.negate(),
                            AdjustmentReason.SALE, "Sale #" + saleId, saleId,
                            effectiveRateService.getEffectiveRate());
                }
            }
        }
        return sale.getSaleItems();
    }

    /** The first blocker that applies, or null when the sale is editable. */
    private String editableBlockedReason(Sale sale, List<Sale> linkedReturns) {
        // The first blocker in this fixed order wins; the codes match the exceptions thrown by
        // editSale.
        if (sale.getStatus() == Sale.SaleStatus.CANCELLED) return "SALE_ALREADY_CANCELLED";
        if (sale.getType() == Sale.SaleType.RETURN) return "CANNOT_EDIT_RETURN";
        if (!linkedReturns.isEmpty()) return "HAS_LINKED_RETURN";
        BigDecimal linkedPayments = paymentRepository.sumLinkedPaymentsForSale(sale.getId());
        if (linkedPayments != null && linkedPayments.compareTo(BigDecimal.ZERO) > 0) return "LINKED_PAYMENT_BLOCK";
        return null;
    }

    /** Return-derived debt reduction: base − paid per return (never negative), summed. */
    private BigDecimal sumReturnedDebtReduction(List<Sale> linkedReturns) {
        // Example: a return of base 30 with 10 paid in cash reduced the client's debt by 20; a
        // null paid amount counts as all cash and adds nothing.
        BigDecimal total = BigDecimal.ZERO;
        for (Sale r : linkedReturns) {
            BigDecimal base = r.getBaseAmount() != null ? r.getBaseAmount() : BigDecimal.ZERO;
            BigDecimal paid = r.getPaidAmount() != null ? r.getPaidAmount() : base;
            total = total.add(base.subtract(paid).max(BigDecimal.ZERO));
        }
        return total;
    }

    /** Gross returned amount: the sum of the returns' base amounts. */
    private BigDecimal sumReturnedAmount(List<Sale> linkedReturns) {
        // A null base amount on a return counts as zero.
        BigDecimal total = BigDecimal.ZERO;
        for (Sale r : linkedReturns) {
            total = total.add(r.getBaseAmount() != null ? r.getBaseAmount() : BigDecimal.ZERO);
        }
        return total;
    }

    private BigDecimal paidInDisplayCurrency(Sale sale) {
        // Paid at the till plus payments linked to the sale later, in the sale's own currency.
        BigDecimal atTill = sale.getPaidAmountDisplay() != null ? sale.getPaidAmountDisplay() : BigDecimal.ZERO;
        String baseCurrency = clientFeatures.getBaseCurrency();
        // A sale with no currency mode is treated as base currency at rate 1, so the repository
        // conversion becomes a plain sum.
        String mode = sale.getCurrencyMode() != null ? sale.getCurrencyMode() : baseCurrency;
        java.math.BigDecimal rate = sale.getCurrencyRate() != null ? sale.getCurrencyRate() : java.math.BigDecimal.ONE;
        java.math.BigDecimal deferred = paymentRepository.sumLinkedPaymentsDisplayForSale(sale.getId(), mode, baseCurrency, rate);
        return atTill.add(deferred != null ? deferred : java.math.BigDecimal.ZERO);
    }

    /**
     * Maps the sale and adds edit status, return totals, returned ids, paid display total and
     * per-line edit locks; each call runs its own return and payment queries.
     */
    private SaleDto toEditableDto(Sale sale) {
        SaleDto dto = SaleMapper.toDto(sale);
        // Only original sales look up their linked returns.
        List<Sale> linkedReturns = sale.getType() == Sale.SaleType.SALE
                ? saleRepository.findActiveReturnsByOriginalSale(sale.getId())
                : List.of();
        // The payment sum query runs again here even though editSale already checked it, because
        // this method is also used for reads and listings.
        String blockedReason = editableBlockedReason(sale, linkedReturns);
        dto.setEditable(blockedReason == null);
        dto.setEditableBlockedReason(blockedReason);
        dto.setReturnedDebtReduction(sumReturnedDebtReduction(linkedReturns));
        dto.setReturnedAmount(sumReturnedAmount(linkedReturns));
        // Return ids are sorted ascending so the list order is stable between calls.
        dto.setReturnIds(linkedReturns.stream().map(Sale::getId)
                .filter(Objects::nonNull).sorted().collect(Collectors.toList()));
        dto.setPaidAmountDisplayTotal(paidInDisplayCurrency(sale));
        // Lock recipe lines exploded at sale against editing.
        java.util.Map<Long, SaleItem> itemsById = sale.getSaleItems().stream()
                .filter(i -> i.getId() != null)
                .collect(java.util.stream.Collectors.toMap(SaleItem::getId, i -> i));
        // Lines are matched to entities by id; a DTO whose id has no entity stays unlocked.
        for (SaleItemDto itemDto : dto.getItems()) {
            SaleItem item = itemsById.get(itemDto.getId());
            // Exploded recipe lines are marked locked so the client UI does not offer in-place
            // edits that checkSaleLineSafety would refuse.
            if (item != null && item.getProduct() != null && isExplodedAtSale(item.getProduct())) {
                itemDto.setEditLocked(true);
            }
        }
        return dto;
    }

    /**
     * Two paths share the entry checks. A non-empty item list takes the partial branch, which
     * restocks the chosen rows and recomputes totals. An empty or null list takes the full branch,
     * which reverts linked returns, restocks every row and posts a reversing RETURN sale.
     */
    @Override
    @Transactional
    public SaleDto cancelSale(Long saleId, com.landabex.backend.dto.CancelSaleRequest request) {
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new RuntimeException("Sale not found"));

        // Cancelling twice is refused before any payment or stock change.
        if (sale.getStatus() == Sale.SaleStatus.CANCELLED) {
            throw new RuntimeException("Sale is already cancelled");
        }

        // On a full cancel, unlink and cancel the payments linked to this sale before the sale
        // is mutated. A partial cancel leaves linked payments alone.
        boolean willFullyCancel = (request.getItemIds() == null || request.getItemIds().isEmpty())
                || sale.getSaleItems().stream().map(SaleItem::getId).allMatch(request.getItemIds()::contains);
        // Full when no items are named or every stored id is named: for rows {1,2}, a request of
        // {1,2} or {1,2,3} is full, {1} is partial. A request naming every row still runs the
        // partial branch below.
        if (willFullyCancel) {
            java.math.BigDecimal linkedPayments = paymentRepository.sumLinkedPaymentsForSale(saleId);
            if (linkedPayments != null && linkedPayments.compareTo(java.math.BigDecimal.ZERO) > 0) {
                // Payments are resolved only when the linked sum is positive, and before the items
                // or totals change.
                resolveLinkedPaymentsOnCancel(sale);
            }
        }

        // Handle partial item cancellation
        if (request.getItemIds() != null && !request.getItemIds().isEmpty()) {
            // Held for reverseClientDebt after the new base is known.
            java.math.BigDecimal oldBaseForLedger = sale.getBaseAmount();

            java.util.List<SaleItem> itemsToCancel = sale.getSaleItems().stream()
                    .filter(item -> request.getItemIds().contains(item.getId()))
                    .collect(java.util.stream.Collectors.toList());

            // Ids that match no row are ignored; only when none match is the call refused.
            if (itemsToCancel.isEmpty()) {
                throw new RuntimeException("No matching items found to cancel");
            }

            // Check existing returns to prevent double-restoring
            java.util.List<Sale> linkedReturns = saleRepository.findActiveReturnsByOriginalSale(saleId);

            for (SaleItem item : itemsToCancel) {
                Product product = item.getProduct();
                
                // Quantity of this product returned so far from this sale
                java.math.BigDecimal alreadyReturned = linkedReturns.stream()
                        .flatMap(linkedReturn -> linkedReturn.getSaleItems().stream())
                        .filter(returnItem -> returnItem.getProduct().getId().equals(product.getId()))
                        .map(SaleItem::getQuantity)
                        .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);

                // Items of this product already returned are removed from the return records
                // and their restock is reverted.
                for (Sale returnSale : linkedReturns) {
                    java.util.List<SaleItem> matchingReturnItems = returnSale.getSaleItems().stream()
                            .filter(returnItem -> returnItem.getProduct().getId().equals(product.getId()))
                            .collect(java.util.stream.Collectors.toList());
                    
                    if (!matchingReturnItems.isEmpty()) {
                        for (SaleItem ri : matchingReturnItems) {
                            // A minus-one multiplier makes the BOM walker re-consume the
                            // ingredients the return had restored.
                            if (isExplodedAtSale(product)) {
                                adjustBomMaterialsForCancelOrReturn(product,
                                        baseUnitsForItem(ri, ri.getQuantity()), java.math.BigDecimal.ONE.negate(),
                                        saleId, AdjustmentReason.SALE_CANCEL,
                                        "Reverting return on partial cancel #" + saleId, new java.util.HashSet<>());
                            } else if (product.isTrackStock()) {
                                // The negated base units take back the stock the return had
                                // restocked for this product.
                                stockAdjustmentService.recordSystemAdjustment(
                                        product,
                                        baseUnitsForItem(ri, ri.getQuantity()).negate(), // Subtract the return
                                        AdjustmentReason.SALE_CANCEL,
                                        "Reverting return on partial cancel #" + saleId,
                                        saleId,
                                        effectiveRateService.getEffectiveRate()
                                );
                            }
                        }
                        
                        // Audit the removal from the return record
                        auditService.recordWithSnapshot("SaleItem", returnSale.getId(),
                                "REMOVE_ITEM", buildRemovedItemSnapshot(matchingReturnItems));
                        
                        // Remove from return sale and update its total
                        returnSale.getSaleItems().removeAll(matchingReturnItems);
                        // The return's new total is the plain sum of its remaining row totals; its
                        // discount, settlement and rounding fields are not recomputed.
                        java.math.BigDecimal returnTotal = returnSale.getSaleItems().stream()
                                .map(SaleItem::getTotalPrice)
                                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
                        returnSale.setBaseAmount(returnTotal);
                        returnSale.setTotalAmount(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                                returnTotal, clientFeatures.getBaseCurrency(),
                                returnSale.getCurrencyMode(), returnSale.getCurrencyRate()));
                        // A return left with no rows is marked cancelled rather than deleted.
                        if (returnSale.getSaleItems().isEmpty()) {
                            returnSale.setStatus(Sale.SaleStatus.CANCELLED);
                        }
                        saleRepository.save(returnSale);
                    }
                }
                
                // Net quantity to restore
                java.math.BigDecimal netToRestore = item.getQuantity().subtract(alreadyReturned);
                
                // The net quantity is this row's quantity minus the same product's returned
                // quantity, measured before those return rows were removed above; nothing is
                // restored when it is zero or less.
                if (netToRestore.compareTo(java.math.BigDecimal.ZERO) > 0) {
                    if (isExplodedAtSale(product)) {
                        adjustBomMaterialsForCancelOrReturn(product,
                                baseUnitsForItem(item, netToRestore), java.math.BigDecimal.ONE,
                                saleId, AdjustmentReason.SALE_CANCEL,
                                "Partial cancel #" + saleId, new java.util.HashSet<>());
                    } else if (product.isTrackStock()) {
                        // Standard item, restored in base units
                        stockAdjustmentService.recordSystemAdjustment(
                                product,
                                baseUnitsForItem(item, netToRestore),
                                AdjustmentReason.SALE_CANCEL,
                                "Partial cancel #" + saleId,
                                saleId,
                                effectiveRateService.getEffectiveRate()
                        );
                    }
                }
            }

            // Audit trail — the partial-cancel removal of items.
            auditService.recordWithSnapshot("SaleItem", sale.getId(),
                    "REMOVE_ITEM", buildRemovedItemSnapshot(itemsToCancel));
            // Remove them from the sale
            sale.getSaleItems().removeAll(itemsToCancel);
            
            // Recalculate remaining sale totals
            java.math.BigDecimal newSubTotalBase = sale.getSaleItems().stream()
                    .map(SaleItem::getTotalPrice)
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            
            // Recalculate discount based on new subtotal
            java.math.BigDecimal newDiscountAmount = recalculateDiscountOnCancel(sale, newSubTotalBase);
            // The new base is the remaining subtotal minus the recalculated discount; the
            // settlement discount is not carried into it.
            java.math.BigDecimal newBaseAmount = newSubTotalBase.subtract(newDiscountAmount)
                    .setScale(6, java.math.RoundingMode.HALF_UP);
            
            // Rounding is cleared in both base and display, so the new display total follows
            // straight from the new base amount.
            sale.setDiscountAmount(newDiscountAmount);
            // Rounding is dropped on a partial cancel.
            sale.setRoundingAmount(java.math.BigDecimal.ZERO);
            sale.setRoundingAmountDisplay(java.math.BigDecimal.ZERO);
            sale.setBaseAmount(newBaseAmount);
            // The display total is rebuilt from the base amount with the sale's own rate and
            // currency mode.
            sale.setTotalAmount(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                    newBaseAmount, clientFeatures.getBaseCurrency(),
                    sale.getCurrencyMode(), sale.getCurrencyRate()));

            reverseClientDebt(sale, oldBaseForLedger, newBaseAmount);

            // Cancelling every remaining row through this branch marks the sale cancelled.
            if (sale.getSaleItems().isEmpty()) {
                sale.setStatus(Sale.SaleStatus.CANCELLED); // Cancelled entirely if no items left
            }

            // The partial branch publishes SaleCancelledEvent; the full branch publishes no event
            // of its own, only the SalePostedEvent of the reversing return.
            Sale savedPartial = saleRepository.save(sale);
            eventPublisher.publishEvent(new SaleCancelledEvent(this, savedPartial.getId()));
            return toEditableDto(savedPartial);
        }

        // Full sale cancellation:
        java.util.List<Sale> linkedReturns = saleRepository.findActiveReturnsByOriginalSale(saleId);

        // 1. Reverse the inventory impact of all linked active returns first (re-deducting them)
        for (Sale returnSale : linkedReturns) {
            // Each linked return's restock is taken back first, so that the full restore below
            // does not count the returned units twice.
            for (SaleItem returnItem : returnSale.getSaleItems()) {
                Product product = returnItem.getProduct();
                if (product == null) continue;

                if (isExplodedAtSale(product)) {
                    adjustBomMaterialsForCancelOrReturn(product,
                            baseUnitsForItem(returnItem, returnItem.getQuantity()), java.math.BigDecimal.ONE.negate(),
                            saleId, AdjustmentReason.SALE_CANCEL,
                            "Reverting return on sale cancel #" + saleId, new java.util.HashSet<>());
                } else if (product.isTrackStock()) {
                    stockAdjustmentService.recordSystemAdjustment(
                            product,
                            baseUnitsForItem(returnItem, returnItem.getQuantity()).negate(), // Reverting return means subtracting
                            AdjustmentReason.SALE_CANCEL,
                            "Reverting return on sale cancel #" + saleId,
                            saleId,
                            effectiveRateService.getEffectiveRate()
                    );
                }
            }
            // Linked returns end up cancelled, so later queries for active returns no longer find
            // them.
            returnSale.setStatus(Sale.SaleStatus.CANCELLED);
            saleRepository.save(returnSale);
        }

        // 2. Reverse the inventory impact of all sale items.
        for (SaleItem item : sale.getSaleItems()) {
            Product product = item.getProduct();
            if (product == null) continue;

            // Recipe rows put their ingredients back; tracked products get their row's base units
            // back; other products post nothing.
            if (isExplodedAtSale(product)) {
                adjustBomMaterialsForCancelOrReturn(product,
                        baseUnitsForItem(item, item.getQuantity()), java.math.BigDecimal.ONE,
                        saleId, AdjustmentReason.SALE_CANCEL,
                        "Sale cancelled #" + saleId, new java.util.HashSet<>());
            } else if (product.isTrackStock()) {
            stockAdjustmentService.recordSystemAdjustment(
                    product,
                    baseUnitsForItem(item, item.getQuantity()), // base units
                    AdjustmentReason.SALE_CANCEL,
                    "Sale cancelled #" + saleId,
                    saleId,
                    effectiveRateService.getEffectiveRate()
            );
            }
        }

        reverseClientDebt(sale, sale.getBaseAmount(), java.math.BigDecimal.ZERO);

        // The status is set before the reversal is built, which leaves the sale cancelled even
        // when no reversal is posted.
        sale.setStatus(Sale.SaleStatus.CANCELLED);

        // Cash is refunded on the reversal only when the sale still holds paid cash beyond what
        // earlier returns already refunded.
        java.math.BigDecimal retainedCash = retainedCashOnFullCancel(sale, linkedReturns);
        // Example: paid 100 with returns that refunded 30 keeps 70, so the reversal carries a
        // prorated cash refund; when nothing is retained its paid amount is zero.
        boolean refundCash = retainedCash.compareTo(java.math.BigDecimal.ZERO) > 0;
        // The reversal posts as a RETURN sale carrying the not-yet-returned items.
        postFullCancelReturn(sale, linkedReturns, refundCash, resolveReversalDate(sale, request));

        // The sale is saved after the reversal return, which points to it through originalSale.
        Sale savedSale = saleRepository.save(sale);
        return toEditableDto(savedSale);
    }

    /**
     * Unlink and cancel every active payment linked to the sale, then reverse any FX settlement
     * paired with it.
     */
    private void resolveLinkedPaymentsOnCancel(Sale sale) {
        // Needs an authenticated context: a null authentication throws here and the cancel rolls
        // back.
        String username = SecurityContextHolder.getContext().getAuthentication().getName();
        for (Payment payment : paymentRepository.findBySale_IdOrderByPaymentDateAsc(sale.getId())) {
            // Payments that are already cancelled or otherwise not ACTIVE are left alone.
            if (payment.getStatus() != Payment.PaymentStatus.ACTIVE) continue;
            // Keep the payment's date so any FX-settlement sibling can be paired to it.
            java.time.LocalDateTime paymentDate = payment.getPaymentDate();
            // Unlinking comes before cancelling, so the cancelled payment no longer counts toward
            // the sale's linked sum.
            paymentService.unlink(payment.getId());
            paymentService.cancel(payment.getId(), "Sale #" + sale.getId() + " cancelled — refunded", username);
            // The payment date captured before unlinking is what pairs the FX settlement payment
            // to this one.
            reverseFxSettlementSiblingOnCancel(sale, paymentDate, username);
        }
    }

    /**
     * Cancel the client's active FX settlement payments at the given payment date and post a
     * credit reversal of each one's base amount. Skipped without a client or a payment date.
     */
    private void reverseFxSettlementSiblingOnCancel(Sale sale, java.time.LocalDateTime paymentDate, String username) {
        if (sale.getClient() == null || paymentDate == null) return;
        // The repository picks the client's active FX settlement payments at that exact date; each
        // is cancelled and its base amount credited back.
        for (Payment sibling : paymentRepository.findActiveFxSettlementSiblingForClient(sale.getClient().getId(), paymentDate)) {
            paymentService.cancel(sibling.getId(),
                    "Sale #" + sale.getId() + " cancelled — FX settlement reversed", username);
            clientBalanceAdjustmentService.postPlainFxDifferenceReversal(
                    sale.getClient().getId(), sibling.getBaseAmount(),
                    com.landabex.backend.entity.ClientBalanceAdjustment.Direction.CREDIT,
                    clientFeatures.getBaseCurrency(),
                    "Sale #" + sale.getId() + " cancelled — FX settlement reversed");
        }
    }

    /**
     * Validates each requested line against what active returns have not yet taken, builds one
     * RETURN sale with prorated discount, settlement and rounding, splits its value into debt
     * reduction and cash refund, saves it, restocks, and publishes SalePostedEvent.
     */
    @Override
    @Transactional
    public SaleDto returnItems(Long saleId, com.landabex.backend.dto.ReturnRequest request) {
        Sale originalSale = saleRepository.findById(saleId)
                .orElseThrow(() -> new RuntimeException("Sale not found"));

        if (originalSale.getStatus() == Sale.SaleStatus.CANCELLED) {
            throw new RuntimeException("Cannot return items from a cancelled sale");
        }

        if (originalSale.getType() != Sale.SaleType.SALE) {
            throw new RuntimeException("Can only return items from original sales");
        }

        // An empty request is refused before a return record is built.
        if (request.getItems() == null || request.getItems().isEmpty()) {
            throw new RuntimeException("No items specified for return");
        }

        // Build the return sale record.
        Sale returnSale = new Sale();
        returnSale.setType(Sale.SaleType.RETURN);
        returnSale.setStatus(Sale.SaleStatus.ACTIVE);
        returnSale.setOriginalSale(originalSale);
        returnSale.setClient(originalSale.getClient());
        returnSale.setSaleItems(new java.util.ArrayList<>());

        java.math.BigDecimal returnTotal = java.math.BigDecimal.ZERO;
        java.util.Map<Long, java.math.BigDecimal> requestedByLine = new java.util.HashMap<>();

        for (com.landabex.backend.dto.ReturnItemRequest returnItem : request.getItems()) {
            // Lines are found by sale item id on the original sale; an id from another sale fails.
            SaleItem originalItem = originalSale.getSaleItems().stream()
                    .filter(item -> item.getId().equals(returnItem.getSaleItemId()))
                    .findFirst()
                    .orElseThrow(() -> new RuntimeException("Sale item not found: " + returnItem.getSaleItemId()));

            // Validate return quantity
            java.math.BigDecimal retQty = returnItem.getQuantity();
            // Quantity must be positive and no more than the original line, checked before
            // counting earlier returns.
            if (retQty.compareTo(java.math.BigDecimal.ZERO) <= 0) {
                throw new RuntimeException("Return quantity must be greater than 0");
            }
            if (retQty.compareTo(originalItem.getQuantity()) > 0) {
                throw new RuntimeException("Return quantity cannot exceed original quantity");
            }

            // Check if already returned
            java.util.List<Sale> activeReturns = saleRepository.findActiveReturnsByOriginalSale(originalSale.getId());
            // Earlier returns are matched by product, not by line, and queried once per requested
            // line; entries of this request for the same line count as well.
            java.math.BigDecimal alreadyReturned = activeReturns.stream()
                    .flatMap(s -> s.getSaleItems().stream())
                    .filter(item -> item.getProduct().getId().equals(originalItem.getProduct().getId()))
                    .map(SaleItem::getQuantity)
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add)
                    .add(requestedByLine.getOrDefault(originalItem.getId(), java.math.BigDecimal.ZERO));

            // Example: original 5 with 2 already returned leaves 3, so a request for 4 is refused.
            java.math.BigDecimal availableToReturn = originalItem.getQuantity().subtract(alreadyReturned);
            if (retQty.compareTo(availableToReturn) > 0) {
                throw new RuntimeException("Cannot return more than available quantity. Available: " + availableToReturn);
            }
            requestedByLine.merge(originalItem.getId(), retQty, java.math.BigDecimal::add);

            // Create return sale item
            SaleItem returnItemEntity = new SaleItem();
            returnItemEntity.setSale(returnSale);
            returnItemEntity.setProduct(originalItem.getProduct());
            returnItemEntity.setQuantity(retQty);
            returnItemEntity.setPricePerItem(originalItem.getPricePerItem());
            returnItemEntity.setCostPerItem(originalItem.getCostPerItem());
            returnItemEntity.setPackaging(originalItem.getPackaging());
            returnItemEntity.setCustomName(originalItem.getCustomName());
            // Carry the original line's worker and frozen commission rate.
            returnItemEntity.setWorkerId(originalItem.getWorkerId());
            returnItemEntity.setCommissionRate(originalItem.getCommissionRate());

            returnSale.getSaleItems().add(returnItemEntity);
            // Return lines are valued at the original unit price, so the return subtotal uses the
            // price at the time of sale.
            java.math.BigDecimal itemReturnTotal = originalItem.getPricePerItem().multiply(retQty);
            returnTotal = returnTotal.add(itemReturnTotal);
        }

        // The return uses the original sale's currency and rate, so its display figures match the
        // sale's and not the current rate.
        returnSale.setCurrencyMode(originalSale.getCurrencyMode());
        returnSale.setCurrencyRate(originalSale.getCurrencyRate());

        // Prorate the original sale's discount, settlement discount and rounding by the returned
        // share of the subtotal.
        java.math.BigDecimal returnSubTotalBase = returnTotal;
        // The original subtotal is rebuilt from stored totals because the original line set may
        // have changed since.
        java.math.BigDecimal originalSubTotalBase = reconstructSubTotalBase(originalSale);
        java.math.BigDecimal proratedDiscount = prorateDiscountForReturn(originalSale, returnSubTotalBase, originalSubTotalBase);
        java.math.BigDecimal proratedSettlementDiscount = prorateFixedAmountForReturn(
                originalSale.getSettlementDiscountAmount(), returnSubTotalBase, originalSubTotalBase);
        java.math.BigDecimal proratedRounding = prorateFixedAmountForReturn(
                originalSale.getRoundingAmount(), returnSubTotalBase, originalSubTotalBase);
        // Example: original subtotal 200 with a fixed discount 20 and rounding 1; returning 50
        // prorates 5 and 0.25, giving 50 − 5 − 0 + 0.25 = 45.25.
        java.math.BigDecimal returnBaseAmount = returnSubTotalBase
                .subtract(proratedDiscount)
                .subtract(proratedSettlementDiscount)
                .add(proratedRounding) // rounding ADDS to the total (negative for a round-down)
                .setScale(6, java.math.RoundingMode.HALF_UP);
        // Large prorated discounts could push the amount negative; it is clamped so a return never
        // creates a charge.
        if (returnBaseAmount.compareTo(java.math.BigDecimal.ZERO) < 0) {
            returnBaseAmount = java.math.BigDecimal.ZERO;
        }
        // The discount type and value are copied as labels; the amounts were already prorated
        // above.
        returnSale.setDiscountType(originalSale.getDiscountType() != null ? originalSale.getDiscountType() : "NONE");
        returnSale.setDiscountValue(originalSale.getDiscountValue() != null ? originalSale.getDiscountValue() : java.math.BigDecimal.ZERO);
        returnSale.setDiscountAmount(proratedDiscount);
        returnSale.setSettlementDiscountAmount(proratedSettlementDiscount);
        returnSale.setRoundingAmount(proratedRounding);
        returnSale.setRoundingAmountDisplay(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                proratedRounding, clientFeatures.getBaseCurrency(),
                originalSale.getCurrencyMode(), originalSale.getCurrencyRate()));
        returnSale.setBaseAmount(returnBaseAmount);
        returnSale.setTotalAmount(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                returnBaseAmount, clientFeatures.getBaseCurrency(),
                originalSale.getCurrencyMode(), originalSale.getCurrencyRate()));

        // The return reduces outstanding debt first; only the remainder is refunded as cash.
        java.math.BigDecimal originalPaidBase = originalSale.getPaidAmount() != null
                ? originalSale.getPaidAmount() : originalSale.getBaseAmount();
        // A null stored paid amount counts as fully paid; the split into debt reduction and cash
        // happens in cashRefundForReturn.
        java.math.BigDecimal returnPaidAmount = cashRefundForReturn(originalSale, originalPaidBase, returnBaseAmount);
        returnSale.setPaidAmount(returnPaidAmount);
        returnSale.setPaidAmountDisplay(com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                returnPaidAmount, clientFeatures.getBaseCurrency(),
                originalSale.getCurrencyMode(), originalSale.getCurrencyRate()));

        if (clientFeatures.isShiftsEnabled()) resolveAndLinkShift(returnSale, null);
        // Saved before restocking so the stock postings can reference the return's own id.
        returnSale = saleRepository.save(returnSale);

        // Restock the returned items with reason SALE_RETURN, referencing the return sale.
        for (SaleItem item : returnSale.getSaleItems()) {
            Product p = item.getProduct();
            if (p == null) continue;

            // Restocks are posted under the return's id, not the original sale's.
            if (isExplodedAtSale(p)) {
                adjustBomMaterialsForCancelOrReturn(p,
                        baseUnitsForItem(item, item.getQuantity()), java.math.BigDecimal.ONE,
                        returnSale.getId(), AdjustmentReason.SALE_RETURN,
                        "Return for sale #" + saleId, new java.util.HashSet<>());
            } else if (p.isTrackStock()) {
                stockAdjustmentService.recordSystemAdjustment(
                        p,
                        baseUnitsForItem(item, item.getQuantity()),
                        AdjustmentReason.SALE_RETURN,
                        "Return for sale #" + saleId,
                        returnSale.getId(),
                        effectiveRateService.getEffectiveRate()
                );
            }
        }

        // A return posts the same event type as a new sale, and listeners tell them apart by the
        // saved type.
        eventPublisher.publishEvent(new SalePostedEvent(this, returnSale.getId()));

        return toEditableDto(returnSale);
    }

    /**
     * Cash part of a return: the return amount above what is still outstanding on the original
     * sale after earlier returns' debt reductions, capped to the return amount.
     */
    private java.math.BigDecimal cashRefundForReturn(Sale originalSale, java.math.BigDecimal originalPaidBase,
                                                     java.math.BigDecimal returnBaseAmount) {
        java.math.BigDecimal originalBase = originalSale.getBaseAmount() != null
                ? originalSale.getBaseAmount() : BigDecimal.ZERO;
        // A null paid amount counts as zero here; the caller already replaced null with the
        // original base.
        java.math.BigDecimal paid = originalPaidBase != null ? originalPaidBase : BigDecimal.ZERO;
        // Debt already reduced by earlier returns.
        java.math.BigDecimal priorDebtReduction = BigDecimal.ZERO;
        for (Sale prior : saleRepository.findActiveReturnsByOriginalSale(originalSale.getId())) {
            java.math.BigDecimal priorBase = prior.getBaseAmount() != null ? prior.getBaseAmount() : BigDecimal.ZERO;
            java.math.BigDecimal priorCash = prior.getPaidAmount() != null ? prior.getPaidAmount() : priorBase;
            // A prior return's debt reduction is its base minus its cash refund, never below zero.
            priorDebtReduction = priorDebtReduction.add(priorBase.subtract(priorCash).max(BigDecimal.ZERO));
        }
        java.math.BigDecimal outstanding = originalBase.subtract(paid).subtract(priorDebtReduction).max(BigDecimal.ZERO);
        // Example: base 100 paid 60 leaves 40 outstanding; a return of 50 refunds 10 in cash, a
        // return of 30 refunds none. With 20 already cut by earlier returns, 20 is outstanding and
        // a return of 50 refunds 30.
        return returnBaseAmount.subtract(outstanding).max(BigDecimal.ZERO).min(returnBaseAmount);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ReturnableItemDto> getReturnableItems(Long saleId) {
        // Same entry checks as returnItems, so the listing and the action refuse the same sales.
        Sale sale = saleRepository.findById(saleId)
                .orElseThrow(() -> new RuntimeException("Sale not found"));

        if (sale.getStatus() == Sale.SaleStatus.CANCELLED) {
            throw new RuntimeException("Cannot return items from a cancelled sale");
        }

        if (sale.getType() != Sale.SaleType.SALE) {
            throw new RuntimeException("Can only return items from original sales");
        }

        java.util.List<Sale> linkedReturns = saleRepository.findActiveReturnsByOriginalSale(saleId);
        
        return sale.getSaleItems().stream().map(item -> {
            // Returned quantity is summed per product across all active returns, as in
            // returnItems.
            java.math.BigDecimal alreadyReturned = linkedReturns.stream()
                    .flatMap(rs -> rs.getSaleItems().stream())
                    .filter(ri -> ri.getProduct().getId().equals(item.getProduct().getId()))
                    .map(SaleItem::getQuantity)
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
            
            java.math.BigDecimal availableToReturn = item.getQuantity().subtract(alreadyReturned);

            com.landabex.backend.dto.ReturnableItemDto dto = new com.landabex.backend.dto.ReturnableItemDto();
            dto.setSaleItemId(item.getId());
            // A non-blank custom name wins over the product name.
            dto.setProductName(item.getCustomName() != null && !item.getCustomName().isBlank() ?
                    item.getCustomName() : item.getProduct().getName());
            dto.setOriginalQuantity(item.getQuantity());
            dto.setAlreadyReturned(alreadyReturned);
            // Available quantity is floored at zero even when returns of the same product from
            // another line exceed this one.
            dto.setAvailableToReturn(availableToReturn.max(java.math.BigDecimal.ZERO));
            dto.setPricePerItem(item.getPricePerItem());
            dto.setPackaging(com.landabex.backend.mapper.ProductMapper.toPackagingDto(item.getPackaging()));
            return dto;
        }).collect(Collectors.toList());
    }

    private Specification<Sale> buildSpecification(String search, String startDate, String endDate,
                                                   Long clientId, String paymentStatus,
                                                   boolean includeCancelReversals) {
        // The lambda is cast to an intersection with Serializable so the spec can be serialized;
        // it captures only the filter values.
        return (Specification<Sale> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // A left join keeps sales without a client, and the join is created even when no
            // client filter or search uses it.
            Join<Sale, Client> clientJoin = root.join("client", JoinType.LEFT);

            // By default, hide RETURN rows whose original sale was cancelled (cancel reversals).
            if (!includeCancelReversals) {
                Join<Sale, Sale> originalJoin = root.join("originalSale", JoinType.LEFT);
                // A row is kept if it is not a RETURN, or has no original sale, or its original is
                // not cancelled; only reversals of cancelled sales are hidden.
                predicates.add(cb.or(
                        cb.notEqual(root.get("type"), Sale.SaleType.RETURN),
                        cb.isNull(originalJoin.get("id")),
                        cb.notEqual(originalJoin.get("status"), Sale.SaleStatus.CANCELLED)
                ));
            }

            // Search: record number, product name, custom name or client name
            if (search != null && !search.trim().isEmpty()) {
                // A leading '#' is stripped from the text term.
                String term = search.trim();
                // A lone "#" is kept as the search text; "#123" becomes "123" for the text match.
                if (term.startsWith("#") && term.length() > 1) {
                    term = term.substring(1).trim();
                }
                // The term is wrapped for a case-insensitive LIKE; a % or _ typed by the user acts
                // as a wildcard.
                String searchLower = "%" + term.toLowerCase() + "%";
                List<Predicate> searchPredicates = new ArrayList<>();

                // Record number → Sale.id
                Long searchId = com.landabex.backend.util.RecordNumberSearch.parse(search);
                // The record number is parsed from the raw search, so the id match is OR-ed with
                // the text matches.
                if (searchId != null) {
                    searchPredicates.add(cb.equal(root.get("id"), searchId));
                }

                // Item and product joins are added only when searching, since they multiply the
                // rows per sale.
                Join<Sale, SaleItem> saleItemsJoin = root.join("saleItems", JoinType.LEFT);
                Join<SaleItem, Product> productJoin = saleItemsJoin.join("product", JoinType.LEFT);

                searchPredicates.add(cb.like(cb.lower(productJoin.get("name")), searchLower));
                searchPredicates.add(cb.like(cb.lower(saleItemsJoin.get("customName")), searchLower));
                searchPredicates.add(cb.like(cb.lower(clientJoin.get("name")), searchLower));

                if (!searchPredicates.isEmpty()) {
                    predicates.add(cb.or(searchPredicates.toArray(new Predicate[0])));
                }
            }

            // Client filter
            if (clientId != null) {
                predicates.add(cb.equal(clientJoin.get("id"), clientId));
            }

            // Payment status filter
            if (paymentStatus != null && !paymentStatus.trim().isEmpty()) {
                try {
                    // The status text is upper-cased before matching the enum; an unknown value
                    // drops the filter rather than failing.
                    Sale.PaymentStatus status = Sale.PaymentStatus.valueOf(paymentStatus.toUpperCase());
                    predicates.add(cb.equal(root.get("paymentStatus"), status));
                } catch (IllegalArgumentException e) {
                    // Invalid payment status, ignore filter
                }
            }

            // Date range filters
            if (startDate != null && !startDate.trim().isEmpty()) {
                try {
                    // Dates must be ISO yyyy-MM-dd; a bad value drops that bound silently.
                    LocalDate start = LocalDate.parse(startDate);
                    LocalDateTime startDateTime = start.atStartOfDay();
                    predicates.add(cb.greaterThanOrEqualTo(root.get("saleDate"), startDateTime));
                } catch (Exception e) {
                    // Invalid date format, ignore filter
                }
            }

            if (endDate != null && !endDate.trim().isEmpty()) {
                try {
                    LocalDate end = LocalDate.parse(endDate);
                    // LocalTime.MAX extends the end bound to the last instant of the day, so the
                    // end date is inclusive.
                    LocalDateTime endDateTime = end.atTime(LocalTime.MAX);
                    predicates.add(cb.lessThanOrEqualTo(root.get("saleDate"), endDateTime));
                } catch (Exception e) {
                    // Invalid date format, ignore filter
                }
            }

            // The saleItems join can yield one row per matching item; distinct avoids duplicate sales.
            if (query != null) {
                // Distinct is set on every query this spec runs, even without the item join.
                query.distinct(true);
            }
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    private Sort buildSort(String sortBy, String sortOrder) {
        // Only "desc", in any case, sorts descending; anything else, null included, sorts
        // ascending.
        Sort.Direction direction = "desc".equalsIgnoreCase(sortOrder) ? Sort.Direction.DESC : Sort.Direction.ASC;

        // Example: "Amount" sorts by totalAmount in the requested direction with id descending as
        // a tiebreaker; unknown keys sort like "date".
        return switch (sortBy != null ? sortBy.toLowerCase() : "date") {
            case "amount" -> Sort.by(direction, "totalAmount").and(Sort.by(Sort.Direction.DESC, "id"));
            case "date" -> Sort.by(direction, "saleDate", "id");
            default -> Sort.by(direction, "saleDate", "id");
        };
    }

    // ────────────────────────────────────────────────────────────────────────────
    // Recipe / BOM helpers
    // ────────────────────────────────────────────────────────────────────────────

    /** A product with ingredients, when the recipes feature is enabled. */
    private boolean isRecipeProduct(Product product) {
        // With recipes switched off, no product is treated as a recipe, whatever ingredients it
        // has.
        return clientFeatures.isProductRecipesEnabled()
                && product.getIngredients() != null
                && !product.getIngredients().isEmpty();
    }

    /** A recipe product that is not made to stock: its ingredients are deducted at sale time. */
    private boolean isExplodedAtSale(Product product) {
        // Make-to-stock recipes are sold like ordinary stock products, deducting their own
        // quantity.
        return isRecipeProduct(product) && !product.isMakeToStock();
    }

    /**
     * Sum of each direct ingredient's quantity × its cost converted to base, divided by the
     * recipe yield to give the per-base-unit cost.
     */
    private BigDecimal calculateRecipeCostPerBaseUnit(Product finishedGood, BigDecimal pricingConversionRate) {
        // Only direct ingredients are costed; a sub-recipe ingredient contributes its own stored
        // cost price, not its ingredients.
        BigDecimal total = BigDecimal.ZERO;
        for (ProductIngredient row : finishedGood.getIngredients()) {
            Product raw = row.getIngredient();
            if (raw == null) continue;
            BigDecimal ingredientCostPerBase = moneyConversionService.toBaseAmount(
                    raw.getCostPrice(), raw.getPricingCurrency(), pricingConversionRate);
            // Example: 2 × 3.00 + 1 × 4.00 gives 10.00 per batch; with a yield of 5 the result is
            // 2.000000 per base unit.
            total = total.add(row.getQuantity().multiply(ingredientCostPerBase));
        }
        // Yield scales the per-batch cost down to per-base-unit cost.
        return total.divide(effectiveYield(finishedGood), 6, RoundingMode.HALF_UP);
    }

    private BigDecimal effectiveYield(Product recipe) {
        BigDecimal yield = recipe.getRecipeYield();
        // A missing, zero or negative yield counts as 1, which avoids division by zero.
        return (yield != null && yield.compareTo(BigDecimal.ZERO) > 0) ? yield : BigDecimal.ONE;
    }

    /**
     * Pre-flight check: walk the recipe recursively (sub-recipes count for their raw materials)
     * and throw {@link InsufficientStockException} for the first stock-tracked raw ingredient
     * that is short.
     */
    private void validateRecipeIngredientStock(Product finishedGood, BigDecimal parentBaseUnits) {
        // Needs are merged by raw material id, so an ingredient used in several sub-recipes is
        // checked once against its total.
        Map<Long, BigDecimal> needed = new HashMap<>();
        Map<Long, Product> rawById = new HashMap<>();
        explodeRawMaterials(finishedGood, parentBaseUnits, needed, rawById, new HashSet<>());
        for (Map.Entry<Long, BigDecimal> e : needed.entrySet()) {
            Product raw = rawById.get(e.getKey());
            // Non-tracked raw materials are never short; the exception names the finished good and
            // the first short raw material found.
            if (raw != null && raw.isTrackStock() && raw.getQuantityInStock().compareTo(e.getValue()) < 0) {
                throw new InsufficientStockException(finishedGood.getId(), finishedGood.getName(),
                        raw.getQuantityInStock(), raw.getBaseUnit(), raw.getName());
            }
        }
    }

    /**
     * Recursively explode the BOM to raw-material totals in base units, detecting cycles.
     */
    private void explodeRawMaterials(Product bom, BigDecimal multiplier,
                                     Map<Long, BigDecimal> needed, Map<Long, Product> rawById,
                                     Set<Long> path) {
        if (bom == null) return;
        // Path holds the current branch only and is cleared on the way back out, so a sub-recipe
        // reached through two branches is fine while a recipe that contains itself throws.
        if (!path.add(bom.getId())) {
            throw new com.landabex.backend.exception.CircularDependencyException("Circular BOM detected while exploding " + bom.getName());
        }
        // Per-row required quantity = (row.qty × multiplier) / parent yield.
        BigDecimal yield = effectiveYield(bom);
        for (ProductIngredient row : bom.getIngredients()) {
            Product component = row.getIngredient();
            if (component == null || row.getQuantity() == null) continue;

            // Example: a row of 2 with a multiplier of 10 and a yield of 4 needs 5.000000 of that
            // component.
            BigDecimal scaledQty = row.getQuantity().multiply(multiplier)
                    .divide(yield, 6, RoundingMode.HALF_UP);

            // Any recipe component is walked into, make-to-stock or not, so nested items always
            // count for their raw materials.
            if (isRecipeProduct(component)) {
                explodeRawMaterials(component, scaledQty, needed, rawById, path);
            } else {
                needed.merge(component.getId(), scaledQty, BigDecimal::add);
                rawById.putIfAbsent(component.getId(), component);
            }
        }
        path.remove(bom.getId());
    }

    /**
     * Deduct the recipe ingredients for a sold BOM line, walking nested sub-recipes.
     */
    private void backflushRecipeIngredients(Product finishedGood, SaleItem saleItem, Sale savedSale) {
        // The row's base units drive the walk, so packaging factors are already applied.
        BigDecimal multiplierQuantity = saleItem.getBaseUnitsDeducted();
        deductBomMaterials(finishedGood, multiplierQuantity, savedSale, new HashSet<>());
    }

    private void deductBomMaterials(Product bomProduct, BigDecimal multiplierQuantity, Sale savedSale, Set<Long> path) {
        if (bomProduct == null) return;
        if (!path.add(bomProduct.getId())) {
            throw new com.landabex.backend.exception.CircularDependencyException("Circular BOM detected while exploding " + bomProduct.getName() + " (sale #" + savedSale.getId() + ")");
        }

        BigDecimal yield = effectiveYield(bomProduct);
        for (ProductIngredient row : bomProduct.getIngredients()) {
            Product component = row.getIngredient();
            if (component == null || row.getQuantity() == null) continue;

            // Same scaling as explodeRawMaterials, so the pre-flight check and the deduction agree
            // on quantities.
            BigDecimal consumed = row.getQuantity().multiply(multiplierQuantity)
                    .divide(yield, 6, RoundingMode.HALF_UP);

            if (isRecipeProduct(component)) {
                deductBomMaterials(component, consumed, savedSale, path);
            } else if (component.isTrackStock()) {
                // Batches are drawn first, then the ledger movement is posted under the parent
                // sale's id and reason SALE.
                deductFromBatchesFefo(component, consumed);
                stockAdjustmentService.recordSystemAdjustment(
                        component,
                        consumed.negate(),
                        AdjustmentReason.SALE,
                        "Recipe backflush: " + bomProduct.getName() + " (sale #" + savedSale.getId() + ")",
                        savedSale.getId(),
                        effectiveRateService.getEffectiveRate(),
                        component.getCostPrice()   // Raw ingredient unit cost
                );
            }
        }
        // Cleared on exit so sibling branches can reuse the same sub-recipe.
        path.remove(bomProduct.getId());
    }

    /**
     * Cancel/return counterpart of {@link #deductBomMaterials}: walks the same recipe tree and
     * records each stock-tracked raw material scaled by the caller's sign multiplier (positive
     * restores, negative re-consumes) with the caller's reason. Cycle-defended by the same
     * {@code path} set.
     */
    private void adjustBomMaterialsForCancelOrReturn(Product bomProduct, BigDecimal multiplierQuantity,
                                                     BigDecimal signedMultiplier,
                                                     Long referenceId,
                                                     AdjustmentReason reason,
                                                     String description,
                                                     Set<Long> path) {
        if (bomProduct == null) return;
        if (!path.add(bomProduct.getId())) {
            throw new com.landabex.backend.exception.CircularDependencyException(
                    "Circular BOM detected while adjusting " + bomProduct.getName()
                            + " (sale #" + referenceId + ")");
        }
        BigDecimal yield = effectiveYield(bomProduct);
        for (ProductIngredient row : bomProduct.getIngredients()) {
            Product component = row.getIngredient();
            if (component == null || row.getQuantity() == null) continue;

            BigDecimal consumed = row.getQuantity().multiply(multiplierQuantity)
                    .divide(yield, 6, RoundingMode.HALF_UP);

            if (isRecipeProduct(component)) {
                adjustBomMaterialsForCancelOrReturn(component, consumed, signedMultiplier,
                        referenceId, reason, description, path);
            } else if (component.isTrackStock()) {
                stockAdjustmentService.recordSystemAdjustment(
                        component,
                        consumed.multiply(signedMultiplier),
                        reason,
                        description,
                        referenceId,
                        effectiveRateService.getEffectiveRate()
                );
            }
        }
        path.remove(bomProduct.getId());
    }

    private void deductFromBatchesFefo(Product product, BigDecimal baseUnitsToDeduct) {
        // A null, zero or negative amount is a no-op, so callers need not guard it.
        if (baseUnitsToDeduct == null || baseUnitsToDeduct.compareTo(BigDecimal.ZERO) <= 0) return;

        // Batches with stock, earliest expiry first.
        List<ProductBatch> batches = productBatchRepository.findByProductIdAndQuantityGreaterThanOrderByExpiryDateAsc(product.getId(), BigDecimal.ZERO);
        // With no batches holding stock nothing is drawn; the caller's stock adjustment still
        // records the movement.
        if (batches.isEmpty()) {
            return;
        }

        BigDecimal remaining = baseUnitsToDeduct;
        List<ProductBatch> modified = new ArrayList<>();

        // Example: batches of 4 and 10 in expiry order with 7 to take leave 0 and 7. Any amount
        // beyond all batches is simply not drawn from a batch.
        for (ProductBatch batch : batches) {
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) break;

            BigDecimal available = batch.getQuantity();
            if (available.compareTo(BigDecimal.ZERO) <= 0) continue;

            BigDecimal deduct = available.min(remaining);
            batch.setQuantity(available.subtract(deduct));
            remaining = remaining.subtract(deduct);
            modified.add(batch);
        }

        if (!modified.isEmpty()) {
            // Only the batches that changed are saved, in a single call.
            productBatchRepository.saveAll(modified);
        }
    }

    /**
     * A given packaging id is fetched (missing → ResourceNotFoundException); otherwise the
     * product's default packaging, else its first packaging, else null.
     */
    private ProductPackaging resolvePackaging(Product product, Long packagingId) {
        // The packaging is fetched by id alone; it is not matched against the given product here.
        if (packagingId != null) {
            return packagingRepository.findById(packagingId)
                    .orElseThrow(() -> new com.landabex.backend.exception.ResourceNotFoundException("Packaging not found: " + packagingId));
        }
        // Default packaging first, else the first in the product's list; a product with no
        // packagings sells in base units.
        return product.getPackagings().stream()
                .filter(ProductPackaging::isDefault)
                .findFirst()
                .orElseGet(() -> product.getPackagings().isEmpty() ? null : product.getPackagings().get(0));
    }

    /** Quantity × the item's packaging conversion factor (1 when absent). */
    private BigDecimal baseUnitsForItem(SaleItem item, BigDecimal qty) {
        // Example: 3 units in a packaging of factor 12 give 36 base units; no packaging or no
        // factor means a factor of 1.
        BigDecimal factor = item.getPackaging() != null && item.getPackaging().getConversionFactor() != null
                ? item.getPackaging().getConversionFactor() : BigDecimal.ONE;
        return qty.multiply(factor);
    }

    private List<Map<String, Object>> buildRemovedItemSnapshot(List<SaleItem> items) {
        return items.stream().map(item -> {
            // LinkedHashMap keeps keys in insertion order for the audit snapshot.
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("productName", item.getProduct() != null ? item.getProduct().getName() : null);
            row.put("customName", item.getCustomName());
            row.put("quantity", item.getQuantity());
            row.put("pricePerItem", item.getPricePerItem());
            row.put("costPerItem", item.getCostPerItem());
            return row;
        }).collect(Collectors.toList());
    }

    private List<Map<String, Object>> buildChangedItemSnapshot(List<ChangedSaleLine> changedLines) {
        // The after values fall back to the stored value when the dto leaves a field null, so each
        // row shows both sides of every field.
        return changedLines.stream().map(cl -> {
            SaleItem existing = cl.existing;
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("productName", existing.getProduct() != null ? existing.getProduct().getName() : null);
            row.put("customName", existing.getCustomName());
            row.put("quantityBefore", existing.getQuantity());
            row.put("quantityAfter", cl.dto.getQuantity() != null ? cl.dto.getQuantity() : existing.getQuantity());
            row.put("pricePerItemBefore", existing.getPricePerItem());
            row.put("pricePerItemAfter",
                    cl.dto.getUnitPrice() != null ? cl.dto.getUnitPrice() : existing.getPricePerItem());
            row.put("costPerItemBefore", existing.getCostPerItem());
            row.put("costPerItemAfter",
                    cl.dto.getCostOverride() != null ? cl.dto.getCostOverride() : existing.getCostPerItem());
            return row;
        }).collect(Collectors.toList());
    }

    /** Link the given shift, or else the signed-in user's first open shift. */
    private void resolveAndLinkShift(Sale sale, Long shiftId) {
        // An unknown shift id leaves the sale without a shift rather than failing.
        if (shiftId != null) {
            shiftRepository.findById(shiftId).ifPresent(sale::setShift);
            return;
        }
        String username = SecurityContextHolder.getContext().getAuthentication().getName();
        // All shifts are loaded and filtered in memory for one that is OPEN and owned by the
        // signed-in user; no match leaves the sale without a shift.
        shiftRepository.findAll().stream()
                .filter(s -> s.getStatus() == Shift.ShiftStatus.OPEN && s.getUser().getUsername().equals(username))
                .findFirst().ifPresent(sale::setShift);
    }

    /**
     * Sets discount, settlement discount, rounding, base and display totals from the subtotal.
     * The settlement discount turns an underpayment into a discount; amountToCharge pins the
     * display total, within the configured rounding cap.
     */
    private void computeSaleTotals(Sale sale, BigDecimal subTotalBase, String discountType, BigDecimal discountValue,
            Boolean settleRemainderAsDiscount, BigDecimal paidAmount, BigDecimal amountToCharge) {
        BigDecimal discountAmount = BigDecimal.ZERO;
        // Discount applies only with a positive value and a type other than NONE; FIXED and
        // PERCENTAGE are matched without case.
        if (discountValue != null && discountValue.compareTo(BigDecimal.ZERO) > 0 && discountType != null
                && !"NONE".equalsIgnoreCase(discountType)) {
            if ("PERCENTAGE".equalsIgnoreCase(discountType)) {
                // Example: subtotal 200 at 10 percent gives 200 × 10 / 100 = 20.000000.
                discountAmount = subTotalBase.multiply(discountValue)
                        .divide(BigDecimal.valueOf(100L), 6, RoundingMode.HALF_UP);
            } else if ("FIXED".equalsIgnoreCase(discountType)) {
                // A fixed discount is entered in display currency and converted to base with the
                // sale's rate.
                discountAmount = CurrencyConverter.displayToBase(discountValue, clientFeatures.getBaseCurrency(),
                        sale.getCurrencyMode(), sale.getCurrencyRate());
            }
            // The discount is clamped to [0, subtotal], so the base amount never goes negative
            // from it.
            if (discountAmount.compareTo(subTotalBase) > 0) {
                discountAmount = subTotalBase;
            }
            if (discountAmount.compareTo(BigDecimal.ZERO) < 0) {
                discountAmount = BigDecimal.ZERO;
            }
        }
        // The type is stored upper-cased, and a blank type is stored as NONE.
        sale.setDiscountType(discountType != null && !discountType.isBlank() ? discountType.toUpperCase() : "NONE");
        sale.setDiscountValue(discountValue != null ? discountValue : BigDecimal.ZERO);
        sale.setDiscountAmount(discountAmount);
        BigDecimal baseAmount = subTotalBase.subtract(discountAmount).setScale(6, RoundingMode.HALF_UP);

        BigDecimal settlementDiscountValue = BigDecimal.ZERO;
        BigDecimal settlementDiscountAmount = BigDecimal.ZERO;
        // Example: base 100 with 90 paid and settlement on gives a settlement discount of 10 and a
        // new base of 90; paying in full or more leaves it at zero.
        if (Boolean.TRUE.equals(settleRemainderAsDiscount) && paidAmount != null) {
            BigDecimal paidBase = CurrencyConverter.displayToBase(paidAmount, clientFeatures.getBaseCurrency(),
                    sale.getCurrencyMode(), sale.getCurrencyRate());
            BigDecimal shortfallBase = baseAmount.subtract(paidBase);
            if (shortfallBase.compareTo(BigDecimal.ZERO) > 0) {
                settlementDiscountAmount = shortfallBase.setScale(6, RoundingMode.HALF_UP);
                // The settlement display value is the display total before settlement minus the
                // display amount paid.
                settlementDiscountValue = CurrencyConverter.baseToDisplay(baseAmount, clientFeatures.getBaseCurrency(),
                        sale.getCurrencyMode(), sale.getCurrencyRate()).subtract(paidAmount);
                baseAmount = baseAmount.subtract(settlementDiscountAmount).setScale(6, RoundingMode.HALF_UP);
            }
        }
        sale.setSettlementDiscountValue(settlementDiscountValue);
        sale.setSettlementDiscountAmount(settlementDiscountAmount);

        BigDecimal roundingAmountBase = BigDecimal.ZERO;
        BigDecimal roundingAmountDisplayVal = BigDecimal.ZERO;
        if (amountToCharge != null) {
            if (amountToCharge.signum() < 0) {
                throw new IllegalArgumentException("Amount to charge cannot be negative");
            }
            BigDecimal calculatedDisplay = CurrencyConverter.baseToDisplay(baseAmount, clientFeatures.getBaseCurrency(),
                    sale.getCurrencyMode(), sale.getCurrencyRate());
            // Example: computed display 99.70 with a charge of 100 gives a delta of +0.30; with a
            // cap of 0.50 this passes, and 1.00 would fail.
            BigDecimal delta = amountToCharge.subtract(calculatedDisplay);
            String capCurrencyMode = sale.getCurrencyMode() != null ? sale.getCurrencyMode()
                    : clientFeatures.getBaseCurrency();
            BigDecimal cap = roundingSettingsService.resolveCap(capCurrencyMode);
            // A cap of zero or less means no limit on the rounding delta.
            if (cap.signum() > 0 && delta.abs().compareTo(cap) > 0) {
                throw new IllegalArgumentException("Amount to charge is outside the allowed rounding range (\u00b1"
                        + cap + " " + capCurrencyMode + ")");
            }
            roundingAmountDisplayVal = delta.setScale(4, RoundingMode.HALF_UP);
            // The high-precision conversion keeps the new base from being rounded away when the
            // charged amount is converted back.
            BigDecimal newBaseAmount = CurrencyConverter.displayToBaseHighPrecision(amountToCharge,
                    clientFeatures.getBaseCurrency(), sale.getCurrencyMode(), sale.getCurrencyRate());
            roundingAmountBase = newBaseAmount.subtract(baseAmount).setScale(6, RoundingMode.HALF_UP);
            baseAmount = newBaseAmount.setScale(6, RoundingMode.HALF_UP);
            // Checked after rounding, so a charge of zero with any cap is always refused.
            if (baseAmount.signum() <= 0) {
                throw new IllegalArgumentException("Rounding cannot reduce the invoice total to zero or below");
            }
        }
        sale.setRoundingAmount(roundingAmountBase);
        sale.setRoundingAmountDisplay(roundingAmountDisplayVal);
        sale.setBaseAmount(baseAmount);
        sale.setTotalAmount(CurrencyConverter.baseToDisplay(baseAmount, clientFeatures.getBaseCurrency(),
                sale.getCurrencyMode(), sale.getCurrencyRate()));
    }

    private boolean hasSpendableClientCredit(Long clientId) {
        // Credit counts only above the fully-paid epsilon, so dust left on an account does not
        // mark a sale unpaid.
        BigDecimal credit = paymentService.getAvailableCreditForClient(clientId);
        return credit != null && credit.compareTo(PaymentTolerance.FULLY_PAID_EPSILON) > 0;
    }

    /** An excess counts only when it reaches one display minor unit. */
    private boolean isRealOverpayment(BigDecimal excessBase, String currencyMode, BigDecimal currencyRate) {
        // Example: an excess worth 0.004 in display currency is dust, not a credit; 0.01 or more
        // counts.
        if (excessBase != null && excessBase.signum() > 0) {
            BigDecimal excessDisplay = CurrencyConverter.baseToDisplayExact(excessBase,
                    clientFeatures.getBaseCurrency(), currencyMode, currencyRate);
            return excessDisplay.compareTo(DISPLAY_MINOR_UNIT) >= 0;
        }
        return false;
    }

    private String overpaymentCreditNote(Sale sale) {
        // A new sale has no id yet when this is called, so the note falls back to generic text.
        return sale.getId() != null ? "Overpayment credit from editing sale #" + sale.getId()
                : "Overpayment credit from a new sale";
    }

    /**
     * Sets paid amount and payment status from the paid display amount (null = fully paid). A real
     * overpayment becomes an unlinked credit for the client.
     */
    private void applyClientLedger(Sale sale, BigDecimal paidAmountDisplay) {
        BigDecimal base = sale.getBaseAmount();
        BigDecimal paid;
        if (paidAmountDisplay == null) {
            // A null paid amount means paid in full.
            paid = base;
        } else {
            paid = CurrencyConverter.displayToBase(paidAmountDisplay, clientFeatures.getBaseCurrency(),
                    sale.getCurrencyMode(), sale.getCurrencyRate());
        }
        // The excess is measured from the high-precision conversion, while the rounded value is
        // kept for the stored paid amount.
        BigDecimal paidExact = paidAmountDisplay == null ? base
                : CurrencyConverter.displayToBaseHighPrecision(paidAmountDisplay, clientFeatures.getBaseCurrency(),
                sale.getCurrencyMode(), sale.getCurrencyRate());
        BigDecimal excess = paidExact.subtract(base);
        // Example: base 100 with 120 paid creates a 20 credit for the client and records 100 as
        // paid, so the sale becomes PAID.
        if (isRealOverpayment(excess, sale.getCurrencyMode(), sale.getCurrencyRate()) && sale.getClient() != null) {
            paymentService.createUnlinkedCreditForClient(sale.getClient().getId(), excess, sale.getCurrencyMode(),
                    sale.getCurrencyRate(), overpaymentCreditNote(sale));
            paid = base;
        }
        // PaymentTolerance absorbs conversion dust: a near-full payment is stored as exactly the
        // base amount and the display total.
        if (PaymentTolerance.isFullyPaid(base, paid)) {
            sale.setPaidAmount(base);
            sale.setPaidAmountDisplay(sale.getTotalAmount());
            sale.setPaymentStatus(Sale.PaymentStatus.PAID);
        } else {
            sale.setPaidAmount(paid);
            // A partial payment stores the display amount sent; above zero is PARTIAL, zero or
            // less is UNPAID.
            sale.setPaidAmountDisplay(paidAmountDisplay != null ? paidAmountDisplay : BigDecimal.ZERO);
            if (paid.compareTo(BigDecimal.ZERO) > 0) {
                sale.setPaymentStatus(Sale.PaymentStatus.PARTIAL);
            } else {
                sale.setPaymentStatus(Sale.PaymentStatus.UNPAID);
            }
        }
    }

    private void reverseClientDebt(Sale sale, BigDecimal oldBase, BigDecimal newBase) {
    }

    /** Paid on the sale minus what linked returns already refunded, never negative. */
    private BigDecimal retainedCashOnFullCancel(Sale sale, List<Sale> linkedReturns) {
        // A null paid amount counts as fully paid, and the same rule is used for each return's
        // cash refund.
        BigDecimal alreadyPaid = sale.getPaidAmount() != null ? sale.getPaidAmount() : sale.getBaseAmount();
        BigDecimal alreadyRefundedViaReturns = linkedReturns.stream()
                .map(r -> r.getPaidAmount() != null ? r.getPaidAmount() : r.getBaseAmount())
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Example: paid 100 with returns that refunded 30 keeps 70; refunds above the paid amount
        // floor at zero.
        return alreadyPaid.subtract(alreadyRefundedViaReturns).max(BigDecimal.ZERO);
    }

    /**
     * The original sale date when backdating was requested and its fiscal year isn't closed;
     * otherwise null.
     */
    private LocalDateTime resolveReversalDate(Sale sale, CancelSaleRequest request) {
        // Backdating is used only when asked; null leaves the reversal's sale date unset.
        if (request != null && Boolean.TRUE.equals(request.getBackdateToOriginal())) {
            LocalDateTime originalDate = sale.getSaleDate();
            if (originalDate == null) {
                return null;
            }
            // The closed check uses the calendar year of the original sale date; in a closed year
            // the cancel still goes through, dated as if no backdate was asked.
            if (periodCloseRepository.existsByFiscalYear(originalDate.getYear())) {
                log.warn("Cancellation of sale {} asked to be dated {} but fiscal year {} is closed \u2014 dating the reversal today instead so the cancellation itself still goes through",
                        sale.getId(), originalDate, originalDate.getYear());
                return null;
            }
            return originalDate;
        }
        return null;
    }

    /**
     * Posts a RETURN sale for the items not yet returned, with prorated discounts and rounding.
     * Its paid amount is the prorated cash refund, or zero when no cash is refunded.
     */
    private void postFullCancelReturn(Sale sale, List<Sale> linkedReturns, boolean refundCash,
            LocalDateTime reversalDate) {
        // The reversal copies the client, currency mode and rate from the sale, so its display
        // figures use the sale's rate.
        Sale returnSale = new Sale();
        returnSale.setType(Sale.SaleType.RETURN);
        returnSale.setSaleDate(reversalDate);
        returnSale.setStatus(Sale.SaleStatus.ACTIVE);
        returnSale.setOriginalSale(sale);
        returnSale.setClient(sale.getClient());
        returnSale.setSaleItems(new ArrayList<>());
        returnSale.setCurrencyMode(sale.getCurrencyMode());
        returnSale.setCurrencyRate(sale.getCurrencyRate());
        BigDecimal returnTotal = BigDecimal.ZERO;
        for (SaleItem item : sale.getSaleItems()) {
            Product product = item.getProduct();
            if (product == null) {
                continue;
            }
            // Already-returned quantity is matched by product across all linked returns, the same
            // as in returnItems.
            BigDecimal alreadyReturned = linkedReturns.stream().flatMap(r -> r.getSaleItems().stream())
                    .filter(ri -> ri.getProduct() != null && ri.getProduct().getId().equals(product.getId()))
                    .map(SaleItem::getQuantity).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal remaining = item.getQuantity().subtract(alreadyReturned);
            if (remaining.compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            SaleItem returnItemEntity = new SaleItem();
            returnItemEntity.setSale(returnSale);
            returnItemEntity.setProduct(product);
            returnItemEntity.setQuantity(remaining);
            returnItemEntity.setPricePerItem(item.getPricePerItem());
            returnItemEntity.setCostPerItem(item.getCostPerItem());
            returnItemEntity.setPackaging(item.getPackaging());
            returnItemEntity.setCustomName(item.getCustomName());
            returnItemEntity.setWorkerId(item.getWorkerId());
            returnItemEntity.setCommissionRate(item.getCommissionRate());
            returnSale.getSaleItems().add(returnItemEntity);
            returnTotal = returnTotal.add(item.getPricePerItem().multiply(remaining));
        }
        // When earlier returns covered everything, no reversal is saved and no event is published.
        if (returnSale.getSaleItems().isEmpty()) {
            return;
        }
        BigDecimal returnSubTotalBase = returnTotal;
        BigDecimal originalSubTotalBase = reconstructSubTotalBase(sale);
        BigDecimal proratedDiscount = prorateDiscountForReturn(sale, returnSubTotalBase, originalSubTotalBase);
        BigDecimal proratedSettlementDiscount = prorateFixedAmountForReturn(sale.getSettlementDiscountAmount(),
                returnSubTotalBase, originalSubTotalBase);
        BigDecimal proratedRounding = prorateFixedAmountForReturn(sale.getRoundingAmount(), returnSubTotalBase,
                originalSubTotalBase);
        BigDecimal returnBaseAmount = returnSubTotalBase.subtract(proratedDiscount).subtract(proratedSettlementDiscount)
                .add(proratedRounding).setScale(6, RoundingMode.HALF_UP);
        if (returnBaseAmount.compareTo(BigDecimal.ZERO) < 0) {
            returnBaseAmount = BigDecimal.ZERO;
        }
        returnSale.setDiscountType(sale.getDiscountType() != null ? sale.getDiscountType() : "NONE");
        returnSale.setDiscountValue(sale.getDiscountValue() != null ? sale.getDiscountValue() : BigDecimal.ZERO);
        returnSale.setDiscountAmount(proratedDiscount);
        returnSale.setSettlementDiscountAmount(proratedSettlementDiscount);
        returnSale.setRoundingAmount(proratedRounding);
        returnSale.setRoundingAmountDisplay(CurrencyConverter.baseToDisplay(proratedRounding,
                clientFeatures.getBaseCurrency(), sale.getCurrencyMode(), sale.getCurrencyRate()));
        returnSale.setBaseAmount(returnBaseAmount);
        returnSale.setTotalAmount(CurrencyConverter.baseToDisplay(returnBaseAmount, clientFeatures.getBaseCurrency(),
                sale.getCurrencyMode(), sale.getCurrencyRate()));
        BigDecimal returnPaidAmount;
        if (refundCash) {
            BigDecimal originalPaidBase = sale.getPaidAmount() != null ? sale.getPaidAmount() : sale.getBaseAmount();
            // Example: paid 80 on an original subtotal 100 with 60 still to return refunds 48,
            // then capped to the reversal's base amount.
            returnPaidAmount = prorateFixedAmountForReturn(originalPaidBase, returnSubTotalBase, originalSubTotalBase);
            returnPaidAmount = returnPaidAmount.max(BigDecimal.ZERO).min(returnBaseAmount);
        } else {
            returnPaidAmount = BigDecimal.ZERO;
        }
        returnSale.setPaidAmount(returnPaidAmount);
        returnSale.setPaidAmountDisplay(CurrencyConverter.baseToDisplay(returnPaidAmount,
                clientFeatures.getBaseCurrency(), sale.getCurrencyMode(), sale.getCurrencyRate()));
        if (clientFeatures.isShiftsEnabled()) resolveAndLinkShift(returnSale, null);
        Sale savedReturn = saleRepository.save(returnSale);
        eventPublisher.publishEvent(new SalePostedEvent(this, savedReturn.getId()));
    }

    /**
     * Discount for the remaining subtotal after a partial cancel: a percentage is re-applied, a
     * fixed discount is scaled by the remaining share; capped to the subtotal.
     */
    private BigDecimal recalculateDiscountOnCancel(Sale sale, BigDecimal newSubTotalBase) {
        String type = sale.getDiscountType();
        BigDecimal value = sale.getDiscountValue() != null ? sale.getDiscountValue() : BigDecimal.ZERO;
        BigDecimal originalDiscount = sale.getDiscountAmount() != null ? sale.getDiscountAmount() : BigDecimal.ZERO;
        // No stored discount or a NONE type gives zero, so a partial cancel can never add a
        // discount.
        if (originalDiscount.compareTo(BigDecimal.ZERO) > 0 && type != null && !"NONE".equalsIgnoreCase(type)) {
            BigDecimal newDiscount = BigDecimal.ZERO;
            if ("PERCENTAGE".equalsIgnoreCase(type)) {
                // A percentage is applied again to the remaining subtotal at the stored rate.
                newDiscount = newSubTotalBase.multiply(value).divide(BigDecimal.valueOf(100L), 6, RoundingMode.HALF_UP);
            } else if ("FIXED".equalsIgnoreCase(type)) {
                BigDecimal originalBase = sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO;
                // The original subtotal here is base plus discount only. Example: base 180 with
                // discount 20 gives 200; a remaining subtotal of 150 keeps 20 × 150 / 200 = 15.
                BigDecimal originalSubTotalBase = originalBase.add(originalDiscount);
                if (originalSubTotalBase.compareTo(BigDecimal.ZERO) > 0) {
                    newDiscount = originalDiscount.multiply(newSubTotalBase)
                            .divide(originalSubTotalBase, 6, RoundingMode.HALF_UP);
                }
            }
            if (newDiscount.compareTo(newSubTotalBase) > 0) {
                newDiscount = newSubTotalBase;
            }
            if (newDiscount.compareTo(BigDecimal.ZERO) < 0) {
                newDiscount = BigDecimal.ZERO;
            }
            return newDiscount;
        }
        return BigDecimal.ZERO;
    }

    /** Original subtotal: base + discount + settlement discount − rounding. */
    private BigDecimal reconstructSubTotalBase(Sale originalSale) {
        // Example: base 95.25 with discount 5, no settlement and rounding +0.25 rebuilds a
        // subtotal of 100.
        BigDecimal base = originalSale.getBaseAmount() != null ? originalSale.getBaseAmount() : BigDecimal.ZERO;
        BigDecimal discount = originalSale.getDiscountAmount() != null ? originalSale.getDiscountAmount()
                : BigDecimal.ZERO;
        BigDecimal settlementDiscount = originalSale.getSettlementDiscountAmount() != null
                ? originalSale.getSettlementDiscountAmount() : BigDecimal.ZERO;
        BigDecimal rounding = originalSale.getRoundingAmount() != null ? originalSale.getRoundingAmount()
                : BigDecimal.ZERO;
        return base.add(discount).add(settlementDiscount(settlementDiscount)).subtract(rounding);
    }

    private static BigDecimal settlementDiscount(BigDecimal value) {
        return value;
    }

    /**
     * Prorates the original discount for returned lines: a percentage is applied again to the
     * returned subtotal, any other type is scaled by the returned share. The result is clamped to
     * [0, returned subtotal].
     */
    private BigDecimal prorateDiscountForReturn(Sale originalSale, BigDecimal returnSubTotalBase,
            BigDecimal originalSubTotalBase) {
        String type = originalSale.getDiscountType();
        BigDecimal value = originalSale.getDiscountValue() != null ? originalSale.getDiscountValue() : BigDecimal.ZERO;
        BigDecimal originalDiscount = originalSale.getDiscountAmount() != null ? originalSale.getDiscountAmount()
                : BigDecimal.ZERO;
        if (originalDiscount.compareTo(BigDecimal.ZERO) > 0 && type != null && !"NONE".equalsIgnoreCase(type)) {
            BigDecimal prorated;
            if ("PERCENTAGE".equalsIgnoreCase(type)) {
                prorated = returnSubTotalBase.multiply(value).divide(BigDecimal.valueOf(100L), 6, RoundingMode.HALF_UP);
            } else {
                prorated = prorateFixedAmountForReturn(originalDiscount, returnSubTotalBase, originalSubTotalBase);
            }
            if (prorated.compareTo(returnSubTotalBase) > 0) {
                prorated = returnSubTotalBase;
            }
            if (prorated.compareTo(BigDecimal.ZERO) < 0) {
                prorated = BigDecimal.ZERO;
            }
            return prorated;
        }
        return BigDecimal.ZERO;
    }

    /** amount × returned subtotal / original subtotal; zero when either amount or original subtotal is zero. */
    private BigDecimal prorateFixedAmountForReturn(BigDecimal originalAmount, BigDecimal returnSubTotalBase,
            BigDecimal originalSubTotalBase) {
        // A null amount counts as zero; an original subtotal of zero returns zero rather than
        // dividing by it.
        BigDecimal amount = originalAmount != null ? originalAmount : BigDecimal.ZERO;
        if (amount.compareTo(BigDecimal.ZERO) != 0 && originalSubTotalBase.compareTo(BigDecimal.ZERO) != 0) {
            // Example: 20 × 50 / 200 gives 5.000000. A negative amount such as a round-down keeps
            // its sign.
            return amount.multiply(returnSubTotalBase).divide(originalSubTotalBase, 6, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

}
