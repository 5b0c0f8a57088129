/*
 * Manages consignment lots, which are goods received from a supplier, held in stock, drawn down by
 * sales and then settled. createLot records the items and adds their base-unit equivalents to
 * product stock. allocateForSale draws base units from open lot items and lowers each item's
 * quantityRemaining. previewSettlement and finalizeSettlement derive gross sales, commission,
 * expenses and net payable from per-lot sale totals; finalizing also posts a journal entry, writes
 * off leftover stock and marks the lot SETTLED. Packaging conversion factors, defaulting to one,
 * turn packaging units into base units throughout.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ConsignmentLotDto;
import com.landabex.backend.dto.ConsignmentSettlementDto;
import com.landabex.backend.dto.CreateConsignmentLotRequest;
import com.landabex.backend.dto.FinalizeConsignmentSettlementRequest;
import com.landabex.backend.dto.UpdateConsignmentLotRequest;
import com.landabex.backend.entity.ConsignmentLot;
import com.landabex.backend.entity.ConsignmentLotItem;
import com.landabex.backend.entity.ConsignmentSettlement;
import com.landabex.backend.entity.ConsignmentSettlementExpense;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ConsignmentLotItemRepository;
import com.landabex.backend.repository.ConsignmentLotRepository;
import com.landabex.backend.repository.ConsignmentSettlementRepository;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SaleItemRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.service.ConsignmentService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

@Service
@RequiredArgsConstructor
public class ConsignmentServiceImpl implements ConsignmentService {

    private final ConsignmentLotRepository lotRepository;
    private final ConsignmentLotItemRepository lotItemRepository;
    private final ConsignmentSettlementRepository settlementRepository;
    private final com.landabex.backend.repository.ProductRepository productRepository;
    private final com.landabex.backend.repository.SupplierRepository supplierRepository;
    private final ProductPackagingRepository packagingRepository;
    /**
     * Supplies the per-lot gross sales sum used by settlement totals and the per-lot-item revenue
     * and quantity rows used by DTO mapping.
     */
    private final SaleItemRepository saleItemRepository;
    private final AccountingService accountingService;
    /**
     * Gates the service: every public method except allocateForSale throws FORBIDDEN when
     * consignment is off, while allocateForSale returns an empty list instead.
     */
    private final PackagedClientFeatures clientFeatures;

    // ── Lot creation ──────────────────────────────────────────────────────────

    @Override
    @Transactional
    public ConsignmentLotDto createLot(final CreateConsignmentLotRequest request) {
        // The feature check runs before any validation, so a disabled client gets 403 even for a
        // malformed request.
        requireFeature();
        // An empty or missing item list is rejected before the supplier is looked up.
        if (request.getItems() == null || request.getItems().isEmpty()) {
            throw new IllegalArgumentException("A consignment lot needs at least one item");
        }
        final Supplier supplier = supplierRepository.findByIdAndDeletedFalse(request.getSupplierId())
                .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + request.getSupplierId()));

        final ConsignmentLot lot = new ConsignmentLot();
        lot.setLotNumber(generateLotNumber());
        lot.setSupplier(supplier);
        // Commission defaults come from the supplier's consignment terms when not
        // overridden on this lot.
        final String commissionType = request.getCommissionType() != null
                ? request.getCommissionType()
                : supplier.getDefaultCommissionType() != null
                ? supplier.getDefaultCommissionType().name()
                : ConsignmentLot.CommissionType.PERCENTAGE.name();
        // The chosen name is upper-cased before valueOf, so "percentage" maps to PERCENTAGE, and
        // an unknown name throws IllegalArgumentException.
        lot.setCommissionType(ConsignmentLot.CommissionType.valueOf(commissionType.toUpperCase()));
        // Same fallback chain as the type: the request value, then the supplier default, then
        // zero.
        lot.setCommissionValue(
                request.getCommissionValue() != null
                        ? request.getCommissionValue()
                        : supplier.getDefaultCommissionValue() != null
                        ? supplier.getDefaultCommissionValue()
                        : BigDecimal.ZERO);
        lot.setCurrencyMode(request.getCurrencyMode());
        lot.setCurrencyRate(request.getCurrencyRate());
        lot.setNotes(request.getNotes());
        lot.setStatus(ConsignmentLot.LotStatus.OPEN);

        final List<ConsignmentLotItem> items = new ArrayList<>();
        for (final CreateConsignmentLotRequest.Item itemReq : request.getItems()) {
            // A single non-positive or null quantity aborts the whole lot; the runtime exception
            // rolls back the transaction, so stock already added for earlier items is undone too.
            if (itemReq.getQuantityReceived() == null
                    || itemReq.getQuantityReceived().signum() <= 0) {
                throw new IllegalArgumentException("Quantity received must be greater than zero");
            }
            final Product product = productRepository.findByIdAndDeletedFalse(itemReq.getProductId())
                    .orElseThrow(() -> new ResourceNotFoundException("Product not found: " + itemReq.getProductId()));

            final ConsignmentLotItem item = new ConsignmentLotItem();
            item.setLot(lot);
            item.setProduct(product);
            // Packaging is optional; without it the item counts in base units.
            if (itemReq.getPackagingId() != null) {
                final ProductPackaging packaging = packagingRepository.findById(itemReq.getPackagingId())
                        .orElseThrow(() -> new ResourceNotFoundException(
                                "Packaging not found: " + itemReq.getPackagingId()));
                item.setPackaging(packaging);
            }
            item.setQuantityReceived(itemReq.getQuantityReceived());
            // Remaining starts equal to received and is held in packaging units, not base units.
            item.setQuantityRemaining(itemReq.getQuantityReceived());
            item.setReferencePrice(itemReq.getReferencePrice());
            items.add(item);

            // Increase Product.quantityInStock by the unit-equivalent of the received qty.
            final BigDecimal factor = item.getPackaging() != null
                    && item.getPackaging().getConversionFactor() != null
                    ? item.getPackaging().getConversionFactor()
                    : BigDecimal.ONE;
            // Worked example: 5 cases with a conversion factor of 12 add 60 base units to the
            // product's stock.
            final BigDecimal baseUnits = itemReq.getQuantityReceived().multiply(factor);
            product.setQuantityInStock(product.getQuantityInStock().add(baseUnits));
            productRepository.save(product);
        }
        lot.setItems(items);
        final ConsignmentLot saved = lotRepository.save(lot);
        return toDto(saved);
    }

    @Override
    @Transactional
    public ConsignmentLotDto updateLot(final Long lotId, final UpdateConsignmentLotRequest request) {
        requireFeature();
        final ConsignmentLot lot = requireLot(lotId);
        // Only OPEN lots can be edited, so a SETTLED lot's commission terms stay fixed after
        // finalization.
        if (lot.getStatus() != ConsignmentLot.LotStatus.OPEN) {
            throw new IllegalStateException(
                    "Only an open lot can be edited: " + lot.getLotNumber());
        }
        // Null request fields mean "leave unchanged". Supplier, currency and items cannot be
        // changed through this method.
        if (request.getCommissionType() != null) {
            lot.setCommissionType(
                    ConsignmentLot.CommissionType.valueOf(request.getCommissionType().toUpperCase()));
        }
        if (request.getCommissionValue() != null) {
            lot.setCommissionValue(request.getCommissionValue());
        }
        if (request.getNotes() != null) {
            lot.setNotes(request.getNotes());
        }
        return toDto(lotRepository.save(lot));
    }

    // ── Lookups ───────────────────────────────────────────────────────────────

    @Override
    @Transactional(readOnly = true)
    public List<ConsignmentLotDto> getOpenLots() {
        requireFeature();
        // Newest lots come first by received date, and the higher id wins ties.
        return lotRepository.findByStatusOrderByReceivedDateDescIdDesc(ConsignmentLot.LotStatus.OPEN)
                .stream().map(this::toDto).toList();
    }

    @Override
    @Transactional(readOnly = true)
    public List<ConsignmentLotDto> getLotsBySupplier(final Long supplierId) {
        requireFeature();
        return lotRepository.findBySupplier_IdOrderByReceivedDateDescIdDesc(supplierId)
                .stream().map(this::toDto).toList();
    }

    @Override
    @Transactional(readOnly = true)
    public ConsignmentLotDto getLot(final Long lotId) {
        requireFeature();
        // Returns the lot whatever its status, unlike getOpenLots.
        return toDto(requireLot(lotId));
    }

    // ── Settlement ────────────────────────────────────────────────────────────

    @Override
    @Transactional
    public ConsignmentSettlementDto previewSettlement(final Long lotId) {
        requireFeature();
        final ConsignmentLot lot = requireLot(lotId);
        // When no settlement exists yet, a DRAFT is created here and saved below, so previewing
        // persists a draft row for the lot.
        final ConsignmentSettlement settlement = settlementRepository.findByLot_Id(lotId).orElseGet(() -> {
            final ConsignmentSettlement s = new ConsignmentSettlement();
            s.setLot(lot);
            s.setStatus(ConsignmentSettlement.SettlementStatus.DRAFT);
            return s;
        });
        // A finalized settlement is returned without recomputing, so later sales cannot change its
        // figures.
        if (settlement.getStatus() == ConsignmentSettlement.SettlementStatus.FINALIZED) {
            // Frozen — return as-is.
            return toDto(settlement);
        }
        // Preview has no expense input, so it keeps whatever expense total the settlement already
        // holds.
        recomputeTotals(lot, settlement);
        return toDto(settlementRepository.save(settlement));
    }

    @Override
    @Transactional
    public ConsignmentSettlementDto finalizeSettlement(final Long lotId,
                                                       final FinalizeConsignmentSettlementRequest request) {
        requireFeature();
        final ConsignmentLot lot = requireLot(lotId);
        // A settlement created here has no status set, which lets it pass the FINALIZED check
        // below.
        final ConsignmentSettlement settlement = settlementRepository.findByLot_Id(lotId).orElseGet(() -> {
            final ConsignmentSettlement s = new ConsignmentSettlement();
            s.setLot(lot);
            return s;
        });
        if (settlement.getStatus() == ConsignmentSettlement.SettlementStatus.FINALIZED) {
            throw new IllegalStateException(
                    "Settlement for lot " + lot.getLotNumber() + " is already finalized");
        }

        // Replace expense lines.
        settlement.getExpenses().clear();
        // Built up from the accepted expense lines only; it replaces any earlier total instead of
        // adding to it.
        BigDecimal totalExpenses = BigDecimal.ZERO;
        if (request.getExpenses() != null) {
            for (final var expReq : request.getExpenses()) {
                // Null, zero or negative amounts are skipped rather than rejected, so they add no
                // line and nothing to the total.
                if (expReq.getAmount() == null || expReq.getAmount().signum() <= 0) {
                    continue;
                }
                final var expense = new com.landabex.backend.entity.ConsignmentSettlementExpense();
                expense.setSettlement(settlement);
                // The type name is upper-cased before valueOf; an unknown name throws
                // IllegalArgumentException and rolls back the whole finalization.
                expense.setExpenseType(
                        com.landabex.backend.entity.ConsignmentSettlementExpense.ExpenseType.valueOf(
                                expReq.getExpenseType().toUpperCase()));
                expense.setAmount(expReq.getAmount());
                expense.setNotes(expReq.getNotes());
                settlement.getExpenses().add(expense);
                totalExpenses = totalExpenses.add(expReq.getAmount());
            }
        }
        // Notes are overwritten unconditionally, including with null.
        settlement.setNotes(request.getNotes());
        // Re-compute totals using the final expense total.
        recomputeTotals(lot, settlement, totalExpenses);
        // Totals are computed before the write-off loop below zeroes quantityRemaining, so
        // FIXED_PER_UNIT commission counts only units actually drawn down rather than all units
        // received.
        settlement.setStatus(ConsignmentSettlement.SettlementStatus.FINALIZED);
        // The same timestamp is stored on the settlement and passed to accounting as a date only.
        settlement.setSettlementDate(LocalDateTime.now());

        // Persist first so we have an id for accounting references.
        final ConsignmentSettlement saved = settlementRepository.save(settlement);

        // Build the accounting journal entry.
        final Long journalEntryId = accountingService.journaliseConsignmentSettlement(
                saved.getId(),
                saved.getSettlementDate().toLocalDate(),
                saved.getCommissionAmount(),
                saved.getTotalExpensesAmount(),
                lot.getSupplier().getId());

        // Stamp the journal id and persist again.
        saved.setJournalEntryId(journalEntryId);

        // Close out remaining stock — items still holding qty are written off.
        for (final ConsignmentLotItem item : lot.getItems()) {
            // Items that sales have fully drawn down need no write-off.
            if (item.getQuantityRemaining().signum() <= 0) {
                continue;
            }
            // The remaining qty is in packaging units; convert to unit-equivalent before
            // we subtract from Product.quantityInStock.
            final BigDecimal factor = item.getPackaging() != null
                    && item.getPackaging().getConversionFactor() != null
                    ? item.getPackaging().getConversionFactor()
                    : BigDecimal.ONE;
            // Worked example: 2 remaining cases with a factor of 12 remove 24 base units from the
            // product.
            final BigDecimal baseUnitsToRemove = item.getQuantityRemaining().multiply(factor);
            final var product = item.getProduct();
            final BigDecimal newQty = product.getQuantityInStock().subtract(baseUnitsToRemove);
            // Stock is clamped at zero rather than allowed to go negative.
            product.setQuantityInStock(newQty.signum() < 0 ? BigDecimal.ZERO : newQty);
            productRepository.save(product);

            // Zeroing the item leaves it holding no stock, consistent with the product stock just
            // reduced.
            item.setQuantityRemaining(BigDecimal.ZERO);
            lotItemRepository.save(item);
        }

        // SETTLED blocks further edits through updateLot.
        lot.setStatus(ConsignmentLot.LotStatus.SETTLED);
        lotRepository.save(lot);

        // This second save persists the journal entry id stamped on the already-saved settlement.
        return toDto(settlementRepository.save(saved));
    }

    // ── FIFO allocator ────────────────────────────────────────────────────────

    @Override
    @Transactional
    public List<Allocation> allocateForSale(final Long productId, final BigDecimal baseUnitsNeeded) {
        // Unlike the other public methods this never throws for a disabled feature; it returns an
        // empty list, as it does for a null, zero or negative request.
        if (!clientFeatures.isConsignmentEnabled()
                || baseUnitsNeeded == null
                || baseUnitsNeeded.signum() <= 0) {
            return List.of();
        }
        // Items are consumed in the order the repository query returns them.
        final List<ConsignmentLotItem> openItems = lotItemRepository.findOpenItemsForProductFifo(productId);
        if (openItems.isEmpty()) {
            return List.of();
        }
        final List<Allocation> result = new ArrayList<>();
        // Tracks, in base units, how much of the request is still unallocated.
        BigDecimal remaining = baseUnitsNeeded;
        for (final ConsignmentLotItem item : openItems) {
            if (remaining.signum() <= 0) {
                break;
            }
            // quantityRemaining is in packaging units; compare and subtract in base units.
            final BigDecimal factor = item.getPackaging() != null
                    && item.getPackaging().getConversionFactor() != null
                    ? item.getPackaging().getConversionFactor()
                    : BigDecimal.ONE;
            // Converts the item's packaging-unit stock to base units so it can be compared with
            // the request.
            final BigDecimal availableBase = item.getQuantityRemaining().multiply(factor);
            // Takes the whole item or just what is still needed, whichever is smaller.
            final BigDecimal take = availableBase.min(remaining);
            // Items whose remaining quantity is zero or below contribute nothing and are passed
            // over.
            if (take.signum() <= 0) {
                continue;
            }
            // Taking everything subtracts the exact remaining quantity, so no rounding residue is
            // left. A partial take divides back to packaging units at six decimals. Example: an
            // item with 5 cases of 12 (60 base) asked for 30 gives 2.5 cases taken, leaving 2.5;
            // asked for 70, it takes all 5 cases and carries 10 base units on to the next item.
            final BigDecimal packagingUnitsTaken = take.compareTo(availableBase) == 0
                    ? item.getQuantityRemaining()
                    : take.divide(factor, 6, RoundingMode.HALF_UP);
            item.setQuantityRemaining(item.getQuantityRemaining().subtract(packagingUnitsTaken));
            lotItemRepository.save(item);
            // Each Allocation records the item and the quantity taken in base units, not packaging
            // units.
            result.add(new Allocation(item, take));
            remaining = remaining.subtract(take);
        }
        // If the open items run out, the result covers less than requested, and the shortfall is
        // left to the caller to detect by summing the allocations.
        return result;
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    /** Recompute the four money fields on the settlement using existing expense total. */
    private void recomputeTotals(final ConsignmentLot lot, final ConsignmentSettlement settlement) {
        // A settlement with no expense total yet, such as a fresh draft, is treated as having zero
        // expenses.
        recomputeTotals(lot, settlement,
                settlement.getTotalExpensesAmount() != null ? settlement.getTotalExpensesAmount() : BigDecimal.ZERO);
    }

    private void recomputeTotals(final ConsignmentLot lot,
                                 final ConsignmentSettlement settlement,
                                 final BigDecimal totalExpenses) {
        // Gross sales come from the sale items tied to this lot, so the totals reflect sales as of
        // this call.
        final BigDecimal gross = saleItemRepository.sumGrossSalesByLot(lot.getId());
        final BigDecimal commission = computeCommission(lot, gross);
        // Net can go negative when commission and expenses exceed sales. Example: gross 1000, 10%
        // commission 100 and expenses 50 give a net of 850.
        final BigDecimal net = gross.subtract(commission).subtract(totalExpenses);
        settlement.setGrossSalesAmount(gross);
        settlement.setCommissionAmount(commission);
        settlement.setTotalExpensesAmount(totalExpenses);
        settlement.setNetPayableAmount(net);
    }

    private BigDecimal computeCommission(final ConsignmentLot lot, final BigDecimal grossSales) {
        // A missing commission value counts as zero commission.
        final BigDecimal rate = lot.getCommissionValue() != null ? lot.getCommissionValue() : BigDecimal.ZERO;
        return switch (lot.getCommissionType()) {
            // Percentage at four decimals: gross 1000 at rate 10 gives 1000 × 10 / 100 = 100.0000.
            case PERCENTAGE -> grossSales
                    .multiply(rate)
                    .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
            // The fixed amount applies whatever the sales, even when gross is zero.
            case FIXED_TOTAL -> rate;
            // Units sold are received minus remaining summed over items, counted in packaging
            // units. Example: rate 2 with 30 units drawn down gives 60.0000.
            case FIXED_PER_UNIT -> {
                final BigDecimal totalUnitsSold = lot.getItems().stream()
                        .map(i -> i.getQuantityReceived().subtract(i.getQuantityRemaining()))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                yield rate.multiply(totalUnitsSold).setScale(4, RoundingMode.HALF_UP);
            }
        };
    }

    /**
     * Looks a lot up by id alone and throws not-found when it is absent.
     */
    private ConsignmentLot requireLot(final Long lotId) {
        return lotRepository.findById(lotId)
                .orElseThrow(() -> new ResourceNotFoundException("Consignment lot not found: " + lotId));
    }

    /** Generate a lot number from the current year and a running count. */
    private String generateLotNumber() {
        // The year comes from the system clock at creation time.
        final int year = Year.now().getValue();
        // Counts every lot ever stored, not only this year's.
        final long countThisYear = lotRepository.count() + 1;
        // The count is zero-padded to at least three digits, so a count of 7 gives the suffix
        // "007" and a count of 1234 stays "1234".
        return String.format("CL-%d-%03d", year, countThisYear);
    }

    private void requireFeature() {
        if (!clientFeatures.isConsignmentEnabled()) {
            throw new ResponseStatusException(
                    HttpStatus.FORBIDDEN, "Consignment feature is not enabled");
        }
    }

    // ── DTO mapping ───────────────────────────────────────────────────────────

    private ConsignmentLotDto toDto(final ConsignmentLot lot) {
        final ConsignmentLotDto dto = new ConsignmentLotDto();
        dto.setId(lot.getId());
        dto.setLotNumber(lot.getLotNumber());
        // Supplier id and name are read from the lot's supplier, so a lot must have a supplier for
        // mapping to succeed.
        dto.setSupplierId(lot.getSupplier().getId());
        dto.setSupplierName(lot.getSupplier().getName());
        dto.setReceivedDate(lot.getReceivedDate());
        dto.setCommissionType(lot.getCommissionType().name());
        dto.setCommissionValue(lot.getCommissionValue());
        dto.setCurrencyMode(lot.getCurrencyMode());
        dto.setStatus(lot.getStatus().name());
        dto.setNotes(lot.getNotes());
        dto.setCreatedAt(lot.getCreatedAt());

        // Bulk read of sell-throughs — single query for all items of the lot.
        final Map<Long, BigDecimal[]> revenueByItem = new HashMap<>();
        // Each row is expected to hold the lot item id, then revenue, then quantity sold; null
        // sums become zero.
        for (final Object[] row : saleItemRepository.sumRevenueByLotItem(lot.getId())) {
            final Long lotItemId = (Long) row[0];
            final BigDecimal revenue = row[1] != null ? (BigDecimal) row[1] : BigDecimal.ZERO;
            final BigDecimal qtySold = row[2] != null ? (BigDecimal) row[2] : BigDecimal.ZERO;
            revenueByItem.put(lotItemId, new BigDecimal[] { revenue, qtySold });
        }

        // Items without sales rows get no average sold price, because their map lookup returns
        // null.
        dto.setItems(lot.getItems().stream().map(item -> toItemDto(item, revenueByItem)).toList());
        return dto;
    }

    private ConsignmentLotDto.Item toItemDto(final ConsignmentLotItem item,
                                             final Map<Long, BigDecimal[]> revenueByItem) {
        final ConsignmentLotDto.Item dto = new ConsignmentLotDto.Item();
        dto.setId(item.getId());
        dto.setProductId(item.getProduct().getId());
        dto.setProductName(item.getProduct().getName());
        dto.setPackagingId(item.getPackaging() != null ? item.getPackaging().getId() : null);
        dto.setQuantityReceived(item.getQuantityReceived());
        dto.setQuantityRemaining(item.getQuantityRemaining());
        dto.setReferencePrice(item.getReferencePrice());
        final BigDecimal[] revenueAndQty = revenueByItem.get(item.getId());
        // An average is set only when the quantity sold is positive, which avoids division by
        // zero. Example: revenue 150 over 4 units gives 37.500000.
        if (revenueAndQty != null && revenueAndQty[1].signum() > 0) {
            dto.setAverageSoldPrice(
                    revenueAndQty[0].divide(revenueAndQty[1], 6, RoundingMode.HALF_UP));
        }
        return dto;
    }

    /**
     * Draft settlements map with a null settlement date, since only finalization sets one.
     */
    private ConsignmentSettlementDto toDto(final ConsignmentSettlement s) {
        final ConsignmentSettlementDto dto = new ConsignmentSettlementDto();
        dto.setId(s.getId());
        dto.setLotId(s.getLot().getId());
        dto.setLotNumber(s.getLot().getLotNumber());
        dto.setSupplierId(s.getLot().getSupplier().getId());
        dto.setSupplierName(s.getLot().getSupplier().getName());
        dto.setSettlementDate(s.getSettlementDate());
        dto.setGrossSalesAmount(s.getGrossSalesAmount());
        dto.setCommissionAmount(s.getCommissionAmount());
        dto.setTotalExpensesAmount(s.getTotalExpensesAmount());
        dto.setNetPayableAmount(s.getNetPayableAmount());
        dto.setStatus(s.getStatus().name());
        dto.setNotes(s.getNotes());
        // Expense lines are mapped as currently held on the settlement; a preview shows whatever
        // lines the last finalization attempt left.
        dto.setExpenses(s.getExpenses().stream().map(this::toExpenseDto).toList());
        return dto;
    }

    /**
     * Maps the type as its enum name, matching the upper-cased names that finalizeSettlement
     * accepts.
     */
    private ConsignmentSettlementDto.ExpenseLine toExpenseDto(
            final com.landabex.backend.entity.ConsignmentSettlementExpense e) {
        final ConsignmentSettlementDto.ExpenseLine dto = new ConsignmentSettlementDto.ExpenseLine();
        dto.setId(e.getId());
        dto.setExpenseType(e.getExpenseType().name());
        dto.setAmount(e.getAmount());
        dto.setNotes(e.getNotes());
        return dto;
    }
}
