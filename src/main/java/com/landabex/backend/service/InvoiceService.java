package com.landabex.backend.service;

import com.landabex.backend.dto.InvoiceContactSettings;
import com.landabex.backend.entity.Sale;

public interface InvoiceService {

    /**
     * Render the given sale as an invoice.
     *
     * <p>{@code language} picks which template is used; {@code contact}
     * controls which store contact details appear on it.
     */
    String generateInvoice(Sale sale, String language,
                           InvoiceContactSettings contact);
}
