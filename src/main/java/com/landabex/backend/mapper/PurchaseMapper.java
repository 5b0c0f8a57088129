/*
 * Static converter that turns a Purchase entity into a PurchaseDto for read-only listings such as
 * the shift detail. It copies the stored header fields, flattens supplier, user and original
 * purchase into ids and names, and maps each line. Figures that need repository look-ups (linked
 * payments, returns, extra costs, editability) are left unset; PurchaseServiceImpl fills those in
 * its own richer conversion.
 */
package com.landabex.backend.mapper;

import com.landabex.backend.dto.PurchaseDto;
import com.landabex.backend.dto.PurchaseItemDto;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.PurchaseItem;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class PurchaseMapper {

    public static PurchaseDto toDto(Purchase purchase) {
        if (purchase == null) return null;
        PurchaseDto dto = new PurchaseDto();
        dto.setId(purchase.getId());
        dto.setPurchaseDate(purchase.getPurchaseDate());
        dto.setTotalAmount(purchase.getTotalAmount());
        dto.setStatus(purchase.getStatus() != null ? purchase.getStatus().name() : null);
        dto.setNotes(purchase.getNotes());
        dto.setCurrencyMode(purchase.getCurrencyMode());
        dto.setCurrencyRate(purchase.getCurrencyRate());
        dto.setBaseAmount(purchase.getBaseAmount());
        dto.setPaidAmount(purchase.getPaidAmount());
        dto.setDiscountType(purchase.getDiscountType());
        dto.setDiscountValue(purchase.getDiscountValue());
        dto.setDiscountAmount(purchase.getDiscountAmount());
        // Rounding amounts fall back to zero when unset, so the DTO always carries a number here,
        // while the other money fields pass through as stored and may be null.
        dto.setRoundingAmount(purchase.getRoundingAmount() != null ? purchase.getRoundingAmount() : BigDecimal.ZERO);
        dto.setRoundingAmountDisplay(purchase.getRoundingAmountDisplay() != null
                ? purchase.getRoundingAmountDisplay() : BigDecimal.ZERO);
        dto.setSupplierBalanceBefore(purchase.getSupplierBalanceBefore());
        dto.setSupplierBalanceAfter(purchase.getSupplierBalanceAfter());
        dto.setRevisionCount(purchase.getRevisionCount());
        dto.setLastRevisedAt(purchase.getLastRevisedAt());
        // Enum fields are sent by name; an unset payment status is sent as null, not as a default.
        dto.setPaymentStatus(purchase.getPaymentStatus() != null ? purchase.getPaymentStatus().name() : null);
        // A null type is reported as PURCHASE, as in PurchaseServiceImpl.
        dto.setType(purchase.getType() != null ? purchase.getType().name() : Purchase.PurchaseType.PURCHASE.name());
        // Only the id of the original purchase is read; originalPurchaseId stays null when the
        // purchase has none.
        if (purchase.getOriginalPurchase() != null) {
            dto.setOriginalPurchaseId(purchase.getOriginalPurchase().getId());
        }
        // Supplier and user are each flattened to id plus name; when either is missing, both of
        // its fields stay null instead of failing.
        if (purchase.getSupplier() != null) {
            dto.setSupplierId(purchase.getSupplier().getId());
            dto.setSupplierName(purchase.getSupplier().getName());
        }
        if (purchase.getUser() != null) {
            dto.setUserId(purchase.getUser().getId());
            dto.setUsername(purchase.getUser().getUsername());
        }
        // Lines go through toItemDtoList, so a purchase whose item list is null still yields an
        // empty list rather than a null one.
        dto.setItems(toItemDtoList(purchase.getItems()));
        return dto;
    }

    public static List<PurchaseItemDto> toItemDtoList(List<PurchaseItem> items) {
        // Collections.emptyList is immutable, so a caller that wants to add lines to this result
        // must copy it first.
        if (items == null) return Collections.emptyList();
        // Each line is mapped in list order by toItemDto, so a null element in the list becomes a
        // null entry, not a skipped one.
        return items.stream().map(PurchaseMapper::toItemDto).collect(Collectors.toList());
    }

    public static PurchaseItemDto toItemDto(PurchaseItem item) {
        if (item == null) return null;
        PurchaseItemDto dto = new PurchaseItemDto();
        dto.setId(item.getId());
        dto.setQuantity(item.getQuantity());
        dto.setCostPerItem(item.getCostPerItem());
        dto.setTotalCost(item.getTotalCost());
        // Packaging conversion is handed to ProductMapper.toPackagingDto, the same converter the
        // product DTOs use.
        dto.setPackaging(ProductMapper.toPackagingDto(item.getPackaging()));
        dto.setExpiryDate(item.getExpiryDate());
        // Product id, name and base unit are read only when a product is linked; otherwise the
        // line carries just its quantities, costs, packaging and expiry date.
        if (item.getProduct() != null) {
            dto.setProductId(item.getProduct().getId());
            dto.setProductName(item.getProduct().getName());
            dto.setBaseUnit(item.getProduct().getBaseUnit());
        }
        return dto;
    }
}
