/*
 * Item ledger of one product over a date range: the stock and its value just before the range,
 * every stock movement inside it (oldest first, with the stock before and after each one), the
 * IN / OUT totals grouped by reason, and the closing stock and value. Built from the
 * stock_adjustments trail, with each movement valued at its base unit cost (falling back to the
 * entered unit cost, then to the product's current cost price, as the stock reports do).
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.ItemLedgerDto;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.StockAdjustment;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.service.ItemLedgerService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ItemLedgerServiceImpl implements ItemLedgerService {

    /** Native queries take their datetime bounds as text in this format. */
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final ProductRepository productRepository;
    private final StockAdjustmentRepository stockAdjustmentRepository;

    /**
     * Both dates are inclusive. A missing {@code to} is today; a missing {@code from} is the first
     * day of {@code to}'s month.
     */
    @Override
    @Transactional(readOnly = true)
    public ItemLedgerDto getItemLedger(Long itemId, LocalDate from, LocalDate to) {
        Product product = productRepository.findById(itemId)
                .orElseThrow(() -> new ResourceNotFoundException("Product not found with id: " + itemId));

        LocalDate endDate = to != null ? to : LocalDate.now();
        LocalDate startDate = from != null ? from : endDate.withDayOfMonth(1);
        if (startDate.isAfter(endDate)) {
            throw new IllegalArgumentException("The start date must not be after the end date");
        }
        LocalDateTime start = startDate.atStartOfDay();
        LocalDateTime endExclusive = endDate.plusDays(1).atStartOfDay();

        BigDecimal currentCost = orZero(product.getCostPrice());
        BigDecimal openingQty = orZero(stockAdjustmentRepository.sumQuantityChangeBefore(itemId, start.format(DT_FMT)));
        BigDecimal openingValue = orZero(stockAdjustmentRepository.sumValueChangeBefore(itemId, start.format(DT_FMT)));

        BigDecimal totalIn = BigDecimal.ZERO;
        BigDecimal totalOut = BigDecimal.ZERO;
        BigDecimal valueIn = BigDecimal.ZERO;
        BigDecimal valueOut = BigDecimal.ZERO;
        Map<String, BigDecimal> inByReason = new LinkedHashMap<>();
        Map<String, BigDecimal> outByReason = new LinkedHashMap<>();
        List<ItemLedgerDto.MovementRow> rows = new ArrayList<>();

        BigDecimal running = openingQty;
        for (StockAdjustment sa : stockAdjustmentRepository.findByProductInRange(itemId, start, endExclusive)) {
            BigDecimal qty = orZero(sa.getQuantityChange());
            BigDecimal unitCost = sa.getUnitCostBase() != null ? sa.getUnitCostBase()
                    : sa.getUnitCost() != null ? sa.getUnitCost() : currentCost;
            BigDecimal valueChange = qty.multiply(unitCost);
            String reason = sa.getReason() != null ? sa.getReason().name() : null;

            // The recorded before/after figures are shown when present; older rows without them
            // get the running balance of the trail.
            BigDecimal before = sa.getStockBefore() != null ? sa.getStockBefore() : running;
            BigDecimal after = sa.getStockAfter() != null ? sa.getStockAfter() : before.add(qty);
            running = running.add(qty);

            if (qty.signum() > 0) {
                totalIn = totalIn.add(qty);
                valueIn = valueIn.add(valueChange);
                if (reason != null) inByReason.merge(reason, qty, BigDecimal::add);
            } else if (qty.signum() < 0) {
                totalOut = totalOut.add(qty.negate());
                valueOut = valueOut.add(valueChange.negate());
                if (reason != null) outByReason.merge(reason, qty.negate(), BigDecimal::add);
            }

            rows.add(ItemLedgerDto.MovementRow.builder()
                    .id(sa.getId())
                    .date(sa.getCreatedAt())
                    .reason(reason)
                    .quantityChange(qty)
                    .stockBefore(before)
                    .stockAfter(after)
                    .note(sa.getNote())
                    .referenceId(sa.getReferenceId())
                    .unitCost(unitCost)
                    .valueChange(valueChange)
                    .build());
        }

        return ItemLedgerDto.builder()
                .productId(product.getId())
                .productName(product.getName())
                .barcode(product.getBarcode())
                .baseUnit(product.getBaseUnit())
                .startDate(startDate)
                .endDate(endDate)
                .openingQuantity(openingQty)
                .totalIn(totalIn)
                .totalOut(totalOut)
                .closingQuantity(openingQty.add(totalIn).subtract(totalOut))
                .currentStock(product.getQuantityInStock())
                .openingValue(openingValue)
                .totalValueIn(valueIn)
                .totalValueOut(valueOut)
                .closingValue(openingValue.add(valueIn).subtract(valueOut))
                .currentCostPrice(product.getCostPrice())
                .inByReason(inByReason)
                .outByReason(outByReason)
                .movements(rows)
                .build();
    }

    private static BigDecimal orZero(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }
}
