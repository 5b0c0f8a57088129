/*
 * Exposes sales over HTTP under /api/sales, turning each request into a single SaleService call
 * and wrapping the result in a response entity. Creating, listing and viewing sales and fetching
 * invoices need the ADMIN or USER role. Cancelling, returning and editing need ADMIN or a specific
 * authority, and PreAuthorize checks this before any method body runs. The controller holds no
 * state beyond the injected service, so endpoints can be called in any order. Only the invoice
 * endpoint touches the file system, streaming a PDF from a path the service supplies.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.CancelSaleRequest;
import com.landabex.backend.dto.CreateSaleDto;
import com.landabex.backend.dto.InvoiceContactSettings;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ReturnRequest;
import com.landabex.backend.dto.ReturnableItemDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.UpdateSaleDto;
import com.landabex.backend.service.SaleService;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/sales")
@RequiredArgsConstructor
@Slf4j
public class SaleController {
    /**
     * Injected through the Lombok-generated constructor for final fields; every endpoint delegates
     * to it.
     */
    private final SaleService saleService;

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<SaleDto> createSale(
            @RequestBody CreateSaleDto createSaleDto) {
        // The service's DTO is returned with 201 Created rather than 200.
        SaleDto saleDto = saleService.createSale(createSaleDto);
        return new ResponseEntity<>(saleDto, HttpStatus.CREATED);
    }

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<PaginatedResponse<SaleDto>> getSales(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "10") int size,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String startDate,
            @RequestParam(required = false) String endDate,
            @RequestParam(defaultValue = "date") String sortBy,
            @RequestParam(defaultValue = "desc") String sortOrder,
            @RequestParam(required = false) Long clientId,
            @RequestParam(required = false) String paymentStatus,
            // When true, cancel reversal records are included in the list as well.
            @RequestParam(defaultValue = "false") boolean includeCancelReversals) {
        // Only page and size (0 and 10), sortBy and sortOrder have defaults here; search, dates,
        // client and payment status stay null when absent and pass through unchanged, so parsing
        // the date strings is left to the service.
        PaginatedResponse<SaleDto> response = saleService.getSales(page, size, search,
                startDate, endDate,
                sortBy, sortOrder,
                clientId, paymentStatus,
                includeCancelReversals);
        return ResponseEntity.ok(response);
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<SaleDto> getSaleById(@PathVariable Long id) {
        // No not-found handling happens here; whatever the service does for an unknown id decides
        // the response.
        return ResponseEntity.ok(saleService.getSaleById(id));
    }

    @GetMapping("/{id}/returnable-items")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('RETURN_SALE')")
    public ResponseEntity<java.util.List<ReturnableItemDto>> getReturnableItems(@PathVariable Long id) {
        // Uses the same RETURN_SALE check as the return endpoint, so any caller who can list
        // returnable items can also return them.
        java.util.List<ReturnableItemDto> returnableItems = saleService.getReturnableItems(id);
        return ResponseEntity.ok(returnableItems);
    }

    @PostMapping("/{id}/cancel")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('CANCEL_SALE')")
    public ResponseEntity<SaleDto> cancelSale(
            @PathVariable Long id,
            @RequestBody CancelSaleRequest request) {
        // Answers 200, not 201, with the sale DTO the service produces from the cancel request.
        SaleDto cancelledSale = saleService.cancelSale(id, request);
        return ResponseEntity.ok(cancelledSale);
    }

    @PostMapping("/{id}/return")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('RETURN_SALE')")
    public ResponseEntity<SaleDto> returnItems(
            @PathVariable Long id,
            @RequestBody ReturnRequest request) {
        // The return request is applied to the sale with this id, and the service's resulting
        // SaleDto is sent back with 200.
        SaleDto returnSale = saleService.returnItems(id, request);
        return ResponseEntity.ok(returnSale);
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('EDIT_SALE')")
    public ResponseEntity<SaleDto> editSale(
            @PathVariable Long id,
            @RequestBody UpdateSaleDto dto) {
        // Editing replaces fields through PUT and answers 200 with the service's updated DTO.
        return ResponseEntity.ok(saleService.editSale(id, dto));
    }

    @GetMapping("/{id}/invoice")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<Resource> getInvoice(
            @PathVariable Long id,
            @RequestParam(required = false) String language,
            @RequestParam(required = false) String phone1,
            @RequestParam(required = false) String phone2,
            @RequestParam(required = false) String address,
            @RequestParam(required = false) String taxNumber) {
        // Any RuntimeException from building the contact, resolving the path or checking the file
        // is logged and rethrown, so the application's exception handling decides the response.
        try {
            // The four optional query values go into the contact settings as given, null when
            // absent; the service uses them with language to make sure an invoice file exists and
            // returns its path.
            InvoiceContactSettings contact = new InvoiceContactSettings(phone1, phone2, address, taxNumber);
            String invoicePath = saleService.ensureInvoicePath(id, language, contact);
            Path path = Paths.get(invoicePath);
            Resource resource = new FileSystemResource(path);

            // Covers a returned path whose file is absent, answering 404 instead of an unreadable
            // body.
            if (!resource.exists()) {
                return ResponseEntity.notFound().build();
            }

            // An inline disposition lets a browser show the PDF instead of downloading it; the
            // file name comes from the sale id, so id 42 gives invoice_42.pdf.
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_PDF)
                    .header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=invoice_" + id + ".pdf")
                    .body(resource);
        } catch (RuntimeException ex) {
            log.error("Failed to provide invoice for sale {}", id, ex);
            throw ex;
        }
    }
}
