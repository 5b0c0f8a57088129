/*
 * Creates manufacturing orders, lists recent orders and lists manufacturable products under
 * /api/manufacturing, passing each request straight to ManufacturingService. Every handler first
 * calls requireFeature, which reads the packaged client feature flag and aborts with 403 when
 * manufacturing is off, so the service is never reached in that case. Method security runs before
 * the method body, so a caller without ADMIN or USER is rejected before the flag is read.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreateManufacturingOrderDto;
import com.landabex.backend.dto.ManufacturingOrderDto;
import com.landabex.backend.dto.ProductDto;
import com.landabex.backend.service.ManufacturingService;

import java.util.List;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

/**
 * Endpoints for manufacturing orders, available only when the manufacturing
 * feature is enabled.
 */
@RestController
@RequestMapping("/api/manufacturing")
public class ManufacturingController {
 
    private final ManufacturingService manufacturingService;
    private final PackagedClientFeatures clientFeatures;

    public ManufacturingController(ManufacturingService manufacturingService,
                                   PackagedClientFeatures clientFeatures) {
        this.manufacturingService = manufacturingService;
        this.clientFeatures = clientFeatures;
    }
 
    /**
     * POST /api/manufacturing Create a manufacturing order.
     */
    @PostMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<ManufacturingOrderDto> create(@RequestBody CreateManufacturingOrderDto request) {
        // The guard must run before the service call so that a disabled feature never creates an
        // order; on success the response is 201 with the created DTO as body.
        requireFeature();
        return new ResponseEntity<>(manufacturingService.createOrder(request), HttpStatus.CREATED);
    }
 
    /**
     * GET /api/manufacturing List recent orders.
     */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<List<ManufacturingOrderDto>> recent() {
        requireFeature();
        // Returns 200 with whatever list the service yields, including an empty one.
        return ResponseEntity.ok(manufacturingService.getRecentOrders());
    }

    /**
     * GET /api/manufacturing/products Manufacturable product choices.
     */
    @GetMapping("/products")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<List<ProductDto>> manufacturableProducts() {
        requireFeature();
        return ResponseEntity.ok(manufacturingService.getManufacturableProducts());
    }

    /**
     * This is the shared guard for all three handlers. Throwing ResponseStatusException makes
     * Spring answer 403 with the given reason, unlike the empty-bodied 403 that the other
     * feature-gated controllers build inline.
     */
    private void requireFeature() {
        if (!clientFeatures.isManufacturingEnabled()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Manufacturing feature is not enabled");
        }
    }
}
