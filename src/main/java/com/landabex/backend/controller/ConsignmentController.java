/*
 * Exposes consignment lots and their settlement over REST behind two gates: Spring Security first
 * requires ADMIN or USER on each handler, then requireFeature answers 403 when the packaged client
 * has consignment turned off. Every handler runs that feature check before touching
 * ConsignmentService, so a disabled client never reaches the service. Lots can be created,
 * updated, listed and read, and a lot's settlement can be previewed with a GET and then finalized
 * with a POST carrying a request body.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ConsignmentLotDto;
import com.landabex.backend.dto.ConsignmentSettlementDto;
import com.landabex.backend.dto.CreateConsignmentLotRequest;
import com.landabex.backend.dto.FinalizeConsignmentSettlementRequest;
import com.landabex.backend.dto.UpdateConsignmentLotRequest;
import com.landabex.backend.service.ConsignmentService;

import java.util.List;

import org.springframework.http.HttpStatus;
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
import org.springframework.web.server.ResponseStatusException;

/**
 * Consignment feature (feature-gated).
 *
 * <ul>
 *   <li>POST   /api/consignment/lots                          – create lot</li>
 *   <li>PUT    /api/consignment/lots/{lotId}                  – update lot</li>
 *   <li>GET    /api/consignment/lots                          – list open lots (optional supplierId filter)</li>
 *   <li>GET    /api/consignment/lots/{lotId}                  – get lot detail</li>
 *   <li>GET    /api/consignment/lots/{lotId}/settlement/preview  – preview settlement</li>
 *   <li>POST   /api/consignment/lots/{lotId}/settlement/finalize – finalize settlement</li>
 * </ul>
 */
@RestController
@RequestMapping("/api/consignment")
public class ConsignmentController {

  private final ConsignmentService consignmentService;
  private final PackagedClientFeatures clientFeatures;

  public ConsignmentController(
      ConsignmentService consignmentService,
      PackagedClientFeatures clientFeatures) {
    this.consignmentService = consignmentService;
    this.clientFeatures     = clientFeatures;
  }

  /** POST /api/consignment/lots */
  @PostMapping("/lots")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<ConsignmentLotDto> createLot(@RequestBody CreateConsignmentLotRequest request) {
    // Checking the feature first means a disabled client gets 403 rather than a service error; on
    // success the new lot comes back with 201 Created instead of 200.
    requireFeature();
    return new ResponseEntity<>(consignmentService.createLot(request), HttpStatus.CREATED);
  }

  /** PUT /api/consignment/lots/{lotId} */
  @PutMapping("/lots/{lotId}")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<ConsignmentLotDto> updateLot(
      @PathVariable Long lotId,
      @RequestBody UpdateConsignmentLotRequest request) {
    requireFeature();
    return ResponseEntity.ok(consignmentService.updateLot(lotId, request));
  }

  /** GET /api/consignment/lots?supplierId=X  (or all open if supplierId omitted) */
  @GetMapping("/lots")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<List<ConsignmentLotDto>> openLots(
      @RequestParam(required = false) Long supplierId) {
    // With supplierId present, for example 7, the service is asked for that supplier's lots;
    // omitting it switches to getOpenLots.
    requireFeature();
    return ResponseEntity.ok(
        supplierId != null
            ? consignmentService.getLotsBySupplier(supplierId)
            : consignmentService.getOpenLots());
  }

  /** GET /api/consignment/lots/{lotId} */
  @GetMapping("/lots/{lotId}")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<ConsignmentLotDto> getLot(@PathVariable Long lotId) {
    // A lotId that is not a whole number fails Spring's conversion and yields 400 before this
    // method runs, and so before the feature check.
    requireFeature();
    return ResponseEntity.ok(consignmentService.getLot(lotId));
  }

  /** GET /api/consignment/lots/{lotId}/settlement/preview */
  @GetMapping("/lots/{lotId}/settlement/preview")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<ConsignmentSettlementDto> previewSettlement(@PathVariable Long lotId) {
    requireFeature();
    return ResponseEntity.ok(consignmentService.previewSettlement(lotId));
  }

  /** POST /api/consignment/lots/{lotId}/settlement/finalize */
  @PostMapping("/lots/{lotId}/settlement/finalize")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<ConsignmentSettlementDto> finalizeSettlement(
      @PathVariable Long lotId,
      @RequestBody FinalizeConsignmentSettlementRequest request) {
    // Finalizing is a POST with a body, unlike the preview GET; both return the same settlement
    // DTO type, and what finalizing changes is decided by the service.
    requireFeature();
    return ResponseEntity.ok(consignmentService.finalizeSettlement(lotId, request));
  }

  /**
   * Shared guard for every endpoint here; it throws rather than returning a flag, so callers need
   * no branch, and Spring turns the exception into a 403 with the given reason.
   */
  private void requireFeature() {
    if (!clientFeatures.isConsignmentEnabled()) {
      throw new ResponseStatusException(HttpStatus.FORBIDDEN, "Consignment feature is not enabled");
    }
  }
}
