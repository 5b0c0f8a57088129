package com.landabex.backend.service;

import com.landabex.backend.dto.CancelSaleRequest;
import com.landabex.backend.dto.CreateSaleDto;
import com.landabex.backend.dto.InvoiceContactSettings;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ReturnRequest;
import com.landabex.backend.dto.ReturnableItemDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.UpdateSaleDto;

import java.util.List;

public interface SaleService {

    SaleDto createSale(CreateSaleDto request);

    /** Edit an existing sale in place. */
    SaleDto editSale(Long id, UpdateSaleDto request);

    SaleDto getSaleById(Long id);

    /** Filterable, paginated list of sales. */
    PaginatedResponse<SaleDto> getSales(int page, int size, String search,
                                        String startDate, String endDate,
                                        String sortBy, String sortOrder, Long clientId,
                                        String paymentStatus, boolean includeCancelReversals);

    /**
     * Cancel a sale.
     *
     * @param id      sale ID
     * @param request carries the cancellation reason
     * @return the updated sale
     */
    SaleDto cancelSale(Long id, CancelSaleRequest request);

    /** Return items of a sale. */
    SaleDto returnItems(Long id, ReturnRequest request);

    /** Preview helper for the return screen — items of the sale that can still be returned. */
    List<ReturnableItemDto> getReturnableItems(Long saleId);

    /**
     * Returns the path of the sale invoice PDF, generating it if needed.
     *
     * @param invoiceContact shop contact overrides; may be {@code null}
     */
    String ensureInvoicePath(Long saleId, String language, InvoiceContactSettings invoiceContact);

}
