/*
 * Exposes stock adjustments under /api/stock-adjustments, passing each request to
 * StockAdjustmentService and returning its DTOs. Owner withdrawals, their undo and listing, and
 * opening-stock corrections are limited to ADMIN by PreAuthorize. Manual adjustments, history,
 * range queries and batch reconciliation carry no method-level rule here. Only batch
 * reconciliation also consults the packaged client features, and it refuses with 403 before the
 * service runs when batch stocktake is off.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.BatchReconciliationDto;
import com.landabex.backend.dto.CreateStockAdjustmentRequest;
import com.landabex.backend.dto.OpeningStockCorrectionRequest;
import com.landabex.backend.dto.OwnerWithdrawalRequest;
import com.landabex.backend.dto.StockAdjustmentDto;
import com.landabex.backend.service.StockAdjustmentService;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/stock-adjustments")
@RequiredArgsConstructor
public class StockAdjustmentController {

    private final StockAdjustmentService stockAdjustmentService;
    /**
     * Consulted on every batch reconciliation request, so the check uses whatever the feature
     * object reports at call time.
     */
    private final PackagedClientFeatures clientFeatures;

    @PostMapping
    public ResponseEntity<StockAdjustmentDto> adjust(@RequestBody CreateStockAdjustmentRequest request) {
        // Creates a manual adjustment from the request and answers 201 with the stored DTO.
        return new ResponseEntity<>(stockAdjustmentService.createManualAdjustment(request), HttpStatus.CREATED);
    }

    /**
     * Owner personal-use withdrawal. Owner-only (ADMIN role).
     */
    @PostMapping("/owner-withdrawal")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<java.util.List<StockAdjustmentDto>> ownerWithdrawal(@RequestBody OwnerWithdrawalRequest request) {
        // One withdrawal request can yield several adjustments, returned together as a list with
        // 201.
        return new ResponseEntity<>(stockAdjustmentService.createOwnerWithdrawal(request), HttpStatus.CREATED);
    }

    /**
     * Corrects the opening-stock entry. Owner-only (ADMIN role).
     */
    @PostMapping("/opening-stock-correction")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<StockAdjustmentDto> openingStockCorrection(
            @RequestBody OpeningStockCorrectionRequest request) {
        // Answers 201 with the single correcting adjustment the service creates.
        return new ResponseEntity<>(stockAdjustmentService.createOpeningStockCorrection(request),
                HttpStatus.CREATED);
    }

    /**
     * Undoes an erroneously created owner withdrawal. Owner-only (ADMIN role).
     */
    @PostMapping("/{id}/undo-owner-withdrawal")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<StockAdjustmentDto> undoOwnerWithdrawal(@PathVariable Long id) {
        // Undo answers 200 with the adjustment DTO the service returns for this id.
        return ResponseEntity.ok(stockAdjustmentService.undoOwnerWithdrawal(id));
    }

    /** Owner view of their personal withdrawals. Owner-only. */
    @GetMapping("/owner-withdrawals")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<List<StockAdjustmentDto>> ownerWithdrawals(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // Both bounds are optional ISO dates and may arrive as null; how an open range is treated
        // is left to the service.
        return ResponseEntity.ok(stockAdjustmentService.getOwnerWithdrawals(from, to));
    }

    @GetMapping("/range")
    public ResponseEntity<List<StockAdjustmentDto>> getRange(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate start,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate end) {
        // Unlike the owner-withdrawals listing, start and end are both required ISO dates such as
        // 2024-01-31, so a missing one fails binding before this method runs.
        return ResponseEntity.ok(stockAdjustmentService.getAdjustmentsInRange(start, end));
    }

    @GetMapping
    public ResponseEntity<List<StockAdjustmentDto>> getHistory(@RequestParam Long productId) {
        // productId is required, and the history returned covers only that product.
        return ResponseEntity.ok(stockAdjustmentService.getHistoryByProduct(productId));
    }

    @PostMapping("/batch-reconciliation")
    public ResponseEntity<List<StockAdjustmentDto>> batchReconciliation(
            @RequestBody BatchReconciliationDto payload) {
        // Checked before the payload is used, so a client without batch stocktake gets 403 with
        // this message and no reconciliation runs.
        if (!clientFeatures.isBatchStocktakeEnabled()) {
            throw new ResponseStatusException(HttpStatus.FORBIDDEN,
                    "Batch stocktake feature is not enabled for this client");
        }
        return new ResponseEntity<>(stockAdjustmentService.processBatchReconciliation(payload),
                HttpStatus.CREATED);
    }
}
