/*
 * Provides list, fetch, create, status-change and delete endpoints for quotations, each delegating
 * to QuotationService. Every handler checks the packaged quotation feature flag first and returns
 * an empty-bodied 403 when it is off, so no service call happens then. Unlike
 * ManufacturingController, the check is repeated inline rather than kept in a helper, and the
 * refusal carries no reason text. All endpoints need role ADMIN or USER, enforced before the flag
 * check.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreateQuotationDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.QuotationDto;
import com.landabex.backend.service.QuotationService;

import java.net.URI;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/quotations")
@RequiredArgsConstructor
public class QuotationController {

    private final QuotationService quotationService;
    private final PackagedClientFeatures clientFeatures;

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<PaginatedResponse<QuotationDto>> getAll(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size,
            @RequestParam(required = false) String status,
            @RequestParam(required = false) String search
    ) {
        // Paging defaults to page 0 with 20 items, and page and size get no range check here.
        // Status and search are null when omitted and are forwarded unchanged. The service takes
        // the filters first and the paging after.
        if (!clientFeatures.isQuotationEnabled()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        return ResponseEntity.ok(quotationService.findAll(status, search, page, size));
    }

    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<QuotationDto> getById(@PathVariable Long id) {
        if (!clientFeatures.isQuotationEnabled()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        return ResponseEntity.ok(quotationService.findById(id));
    }

    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<QuotationDto> create(@RequestBody CreateQuotationDto dto) {
        if (!clientFeatures.isQuotationEnabled()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        QuotationDto created = quotationService.create(dto);
        // The Location header is built from the id the service assigned, so id 42 gives
        // /api/quotations/42; the response is 201 with the created quotation as body.
        return ResponseEntity.created(URI.create("/api/quotations/" + created.getId())).body(created);
    }

    @PutMapping("/{id}/status")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<QuotationDto> updateStatus(
            @PathVariable Long id,
            @RequestBody Map<String, String> body
    ) {
        if (!clientFeatures.isQuotationEnabled()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // Only the "status" key of the JSON body is read and all other keys are ignored; a body
        // without that key passes null to the service.
        return ResponseEntity.ok(quotationService.updateStatus(id, body.get("status")));
    }

    @DeleteMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        if (!clientFeatures.isQuotationEnabled()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        quotationService.delete(id);
        // Success yields 204 with no body.
        return ResponseEntity.noContent().build();
    }
}
