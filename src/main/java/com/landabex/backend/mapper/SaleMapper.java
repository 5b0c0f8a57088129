/*
 * Static converters that turn Sale and SaleItem entities into API DTOs. The sale converter copies
 * scalar fields and flattens the linked original sale, client, user and shift into id and name
 * fields. It then maps each line through the item converter and derives subtotal, total cost and
 * gross profit from the results. Nullable money columns are coalesced to zero so the derived
 * figures never meet a null, and returns and refunds get negated cost and profit. Both methods
 * expect a non-null argument, and the sale's saleItems collection must be non-null.
 */
package com.landabex.backend.mapper;

import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.SaleItemDto;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.SaleItem;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no state; both toDto overloads are static and share nothing.
 */
public class SaleMapper {

    /**
     * Converts a Sale entity to a DTO.
     */
    public static SaleDto toDto(Sale sale) {
        SaleDto saleDto = new SaleDto();
        saleDto.setId(sale.getId());
        saleDto.setSaleDate(sale.getSaleDate());
        saleDto.setCreatedAt(sale.getCreatedAt());
        saleDto.setStatus(sale.getStatus());
        saleDto.setType(sale.getType());

        // A return/refund links to the sale it reverses; expose its id + status.
        if (sale.getOriginalSale() != null) {
            saleDto.setOriginalSaleId(sale.getOriginalSale().getId());
            saleDto.setOriginalSaleStatus(sale.getOriginalSale().getStatus());
        }

        if (sale.getClient() != null) {
            saleDto.setClientId(sale.getClient().getId());
            saleDto.setClientName(sale.getClient().getName());
            saleDto.setClientPhone(sale.getClient().getPhoneNumber());
        }

        if (sale.getUser() != null) {
            saleDto.setUserId(sale.getUser().getId());
            saleDto.setUsername(sale.getUser().getUsername());
        }

        saleDto.setInvoicePath(sale.getInvoicePath());

        saleDto.setNotes(sale.getNotes());

        // Sale currency mode, frozen rate snapshot and payment / balance fields.
        saleDto.setCurrencyMode(sale.getCurrencyMode());
        saleDto.setCurrencyRate(sale.getCurrencyRate());
        saleDto.setBaseAmount(sale.getBaseAmount());
        saleDto.setPaidAmount(sale.getPaidAmount());
        saleDto.setPaidAmountDisplay(sale.getPaidAmountDisplay());
        saleDto.setClientBalanceBefore(sale.getClientBalanceBefore());
        saleDto.setClientBalanceAfter(sale.getClientBalanceAfter());
        saleDto.setPaymentStatus(sale.getPaymentStatus());

        // Edit-history counters.
        saleDto.setRevisionCount(sale.getRevisionCount());
        saleDto.setLastRevisedAt(sale.getLastRevisedAt());

        // Discount + rounding breakdown. These columns are nullable, so
        // coalesce to ZERO for the DTO and derive a single subtotal:
        // baseAmount (after-discount total) + discount + settlement-discount
        // − rounding.
        java.math.BigDecimal discount = sale.getDiscountAmount() != null
                ? sale.getDiscountAmount() : java.math.BigDecimal.ZERO;
        java.math.BigDecimal settleDiscount = sale.getSettlementDiscountAmount() != null
                ? sale.getSettlementDiscountAmount() : java.math.BigDecimal.ZERO;
        java.math.BigDecimal rounding = sale.getRoundingAmount() != null
                ? sale.getRoundingAmount() : java.math.BigDecimal.ZERO;
        // Example: baseAmount 90, discount 10, settlement discount 5 and rounding 0.50 give
        // subtotalBase 90 + 10 + 5 − 0.50 = 104.50. Here a null baseAmount counts as 0, unlike the
        // revenue figure below, which falls back to the line totals.
        java.math.BigDecimal baseAmt = sale.getBaseAmount() != null
                ? sale.getBaseAmount() : java.math.BigDecimal.ZERO;
        saleDto.setDiscountType(sale.getDiscountType() != null ? sale.getDiscountType() : "NONE");
        saleDto.setDiscountValue(sale.getDiscountValue() != null ? sale.getDiscountValue() : java.math.BigDecimal.ZERO);
        saleDto.setDiscountAmount(discount);
        saleDto.setSettlementDiscountValue(sale.getSettlementDiscountValue() != null
                ? sale.getSettlementDiscountValue() : java.math.BigDecimal.ZERO);
        saleDto.setSettlementDiscountAmount(settleDiscount);
        saleDto.setRoundingAmount(rounding);
        // Display-currency rounding adjustment; null → ZERO.
        saleDto.setRoundingAmountDisplay(sale.getRoundingAmountDisplay() != null
                ? sale.getRoundingAmountDisplay() : java.math.BigDecimal.ZERO);
        // Subtotal = baseAmount + discount + settleDiscount − rounding.
        saleDto.setSubtotalBase(baseAmt.add(discount).add(settleDiscount).subtract(rounding));

        if (sale.getShift() != null) {
            saleDto.setShiftId(sale.getShift().getId());
        }

        // Convert nested items
        List<SaleItemDto> itemDtos = sale.getSaleItems().stream()
                .map(SaleMapper::toDto)
                .collect(Collectors.toList());
        // The mapped item DTOs are kept in itemDtos because the revenue fallback below sums their
        // computed totalPrice values.
        saleDto.setItems(itemDtos);

        // Monetary totals
        saleDto.setTotalAmount(sale.getTotalAmount());

        // Profitability totals. totalCost = sum of per-line cost snapshots.
        // Gross profit uses revenue = baseAmount, else the sum of line totals.
        java.math.BigDecimal totalCost = sale.getSaleItems().stream()
                .map(SaleItem::getTotalCost)
                .filter(c -> c != null)
                .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        java.math.BigDecimal revenue = sale.getBaseAmount();
        if (revenue == null) {
            revenue = itemDtos.stream()
                    .map(SaleItemDto::getTotalPrice)
                    .filter(tp -> tp != null)
                    .reduce(java.math.BigDecimal.ZERO, java.math.BigDecimal::add);
        }
        // Example: revenue 13.00 and totalCost 9.50 give 3.50. A difference whose absolute value
        // is within MoneyTolerance.UNCHANGED_EPSILON is snapped to exactly zero, so rounding
        // residue does not show as a tiny profit or loss.
        java.math.BigDecimal grossProfit = revenue.subtract(totalCost);
        if (grossProfit.abs().compareTo(com.landabex.backend.util.MoneyTolerance.UNCHANGED_EPSILON) <= 0) {
            grossProfit = java.math.BigDecimal.ZERO;
        }

        // A return/refund reverses the sale: flip both signs.
        int sign = (sale.getType() == com.landabex.backend.entity.Sale.SaleType.RETURN
                || sale.getType() == com.landabex.backend.entity.Sale.SaleType.REFUND) ? -1 : 1;
        // sign is −1 only for RETURN and REFUND; every other type, including null, keeps positive
        // figures. Example: a refund with cost 9.50 and profit 3.50 reports −9.50 and −3.50. Only
        // these two derived fields are flipped; totalAmount, subtotalBase and the line values keep
        // their stored signs.
        saleDto.setTotalCost(totalCost.multiply(java.math.BigDecimal.valueOf(sign)));
        saleDto.setTotalProfit(grossProfit.multiply(java.math.BigDecimal.valueOf(sign)));

        return saleDto;
    }

    /**
     * Maps one sale line. Quantity and price fall back to zero, so totalPrice can always be
     * computed and a null price yields 0.
     */
    public static SaleItemDto toDto(SaleItem item) {
        SaleItemDto dto = new SaleItemDto();
        dto.setId(item.getId());
        // productId, baseUnit and editLocked are set only inside this branch, so a line without a
        // product keeps the DTO defaults for them.
        if (item.getProduct() != null) {
            dto.setProductId(item.getProduct().getId());
            dto.setProductName(item.getProduct().getName());
            // Ship the product's base unit so the line quantity can be
            // labelled without a separate product lookup.
            dto.setBaseUnit(item.getProduct().getBaseUnit());
            // Lines tied to a consignment lot item are flagged as edit-locked.
            dto.setEditLocked(item.getConsignmentLotItem() != null);
        } else {
            // No product: use an em-dash placeholder.
            dto.setProductName("—");
        }
        // A named free-text line surfaces its stored name.
        dto.setCustomName(item.getCustomName());

        // Guard against null quantity and price to prevent NullPointerException in totals calculation.
        java.math.BigDecimal quantity = item.getQuantity() != null ? item.getQuantity() : java.math.BigDecimal.ZERO;
        dto.setQuantity(quantity);

        java.math.BigDecimal price = item.getPricePerItem() != null ? item.getPricePerItem() : java.math.BigDecimal.ZERO;
        dto.setPriceAtSale(price);
        // Example: quantity 3 at price 2.50 gives totalPrice 7.50; this value also feeds the
        // sale-level revenue fallback.
        dto.setTotalPrice(price.multiply(quantity));
        dto.setPackaging(ProductMapper.toPackagingDto(item.getPackaging()));
        // Worker on the line; null when not staffed.
        dto.setWorkerId(item.getWorkerId());
        return dto;
    }
}
