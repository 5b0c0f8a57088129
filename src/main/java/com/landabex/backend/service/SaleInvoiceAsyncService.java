package com.landabex.backend.service;

import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.SaleRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Generates invoice PDFs in the background.
 *
 * <p>Kept as a separate bean because Spring's {@code @Async} is implemented via
 * AOP proxies, so self-invocation would run on the caller thread.</p>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class SaleInvoiceAsyncService {

    private final SaleRepository saleRepository;
    private final InvoiceService invoiceService;

    /**
     * Generate and persist the invoice PDF path for a sale, fire-and-forget.
     * Errors are logged but never propagate.
     *
     * @param saleId   the id of the sale
     * @param language language code for the invoice
     */
    @Async
    @Transactional
    public void generateAndAttachInvoice(Long saleId, String language) {
        try {
            Sale sale = saleRepository.findById(saleId).orElse(null);
            if (sale == null) {
                log.warn("Skipping async invoice — sale {} not found", saleId);
                return;
            }
            String invoicePath = invoiceService.generateInvoice(sale, language, null);
            sale.setInvoicePath(invoicePath);
            saleRepository.save(sale);
        } catch (Exception e) {
            log.error("Async invoice generation failed for sale {}", saleId, e);
        }
    }
}
