package com.landabex.backend.service;

import com.landabex.backend.dto.CreatePurchaseDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.PurchaseDto;
import com.landabex.backend.dto.PurchaseReturnRequest;
import com.landabex.backend.dto.PurchaseReturnableItemDto;
import com.landabex.backend.dto.UpdatePurchaseDto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface PurchaseService {

    PurchaseDto createPurchase(CreatePurchaseDto request);

    PurchaseDto getPurchaseById(Long id);

    PaginatedResponse<PurchaseDto> getAllPurchases(int page, int size,
                                                   Long supplierId, LocalDate startDate, LocalDate endDate,
                                                   boolean includeCancelReversals);

    BigDecimal getTotalPurchasesAmount(Long supplierId,
                                       String displayCurrency,
                                       BigDecimal todaysRate);

    /**
     * Cancel a purchase.
     *
     * @param id                 purchase ID to cancel
     * @param backdateToOriginal date the reversal on the purchase's own date
     */
    void cancelPurchase(Long id, boolean backdateToOriginal);

    void cancelPurchase(Long id);

    /** List items on a purchase that can still be returned. */
    List<PurchaseReturnableItemDto> getReturnablePurchaseItems(Long id);

    /**
     * Partial purchase return — stock is sent back to the supplier.
     */
    PurchaseDto returnPurchaseItems(Long id, PurchaseReturnRequest request);

    PurchaseDto editPurchase(Long id, UpdatePurchaseDto request);

    /** Purchases of one supplier that are not fully paid. */
    List<PurchaseDto> getUnpaidPurchasesForSupplier(Long supplierId);
}
