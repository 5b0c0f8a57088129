/*
 * Offers create, filtered listing, statistics, fetch, update, status change, delete and receipt
 * endpoints for repair tickets, each delegating to RepairTicketService. The class-level role rule
 * applies to every handler, since none declares its own. Each handler then asks disabled(), which
 * inverts the packaged device-repair flag, and returns an empty 403 before touching the service
 * when the feature is off.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreateRepairTicketRequest;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.RepairReceiptDto;
import com.landabex.backend.dto.RepairStatsDto;
import com.landabex.backend.dto.RepairStatusUpdateRequest;
import com.landabex.backend.dto.RepairTicketDto;
import com.landabex.backend.dto.UpdateRepairTicketRequest;
import com.landabex.backend.service.RepairTicketService;

import java.net.URI;
import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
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
@RequestMapping("/api/repair-tickets")
// Role gate in addition to the per-method `disabled()` checks: a user
// must be ADMIN or carry the PAGE_REPAIR permission to reach this controller.
@PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_REPAIR')")
@RequiredArgsConstructor
public class RepairTicketController {

    private final RepairTicketService repairTicketService;
    private final PackagedClientFeatures clientFeatures;

    /**
     * The flag is evaluated on every request; true means the device-repair feature is off and the
     * caller must be refused.
     */
    private boolean disabled() {
        return !clientFeatures.isDeviceRepairEnabled();
    }

    @PostMapping
    public ResponseEntity<RepairTicketDto> create(@RequestBody CreateRepairTicketRequest request) {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        RepairTicketDto created = repairTicketService.create(request);
        // Location is /api/repair-tickets/ plus the new id, so id 7 gives /api/repair-tickets/7,
        // and the status is 201.
        return ResponseEntity.created(URI.create("/api/repair-tickets/" + created.getId())).body(created);
    }

    @GetMapping
    public ResponseEntity<PaginatedResponse<RepairTicketDto>> list(
            @RequestParam(required = false) String status,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false) String search,
            @RequestParam(required = false) Boolean overdue,
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        // All filters are optional and forwarded as given. Status and search arrive as strings,
        // from and to are parsed from ISO year-month-day text, and overdue is a nullable Boolean
        // where null means it was not supplied. Page defaults to 0 and size to 20.
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        return ResponseEntity.ok(repairTicketService.list(status, from, to, search, overdue, page, size));
    }

    /**
     * Spring prefers the literal /stats path over the /{id} pattern, so GET /stats never reaches
     * get or tries to parse "stats" as an id.
     */
    @GetMapping("/stats")
    public ResponseEntity<RepairStatsDto> stats() {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        return ResponseEntity.ok(repairTicketService.stats());
    }

    @GetMapping("/{id}")
    public ResponseEntity<RepairTicketDto> get(@PathVariable Long id) {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        return ResponseEntity.ok(repairTicketService.get(id));
    }

    @PutMapping("/{id}")
    public ResponseEntity<RepairTicketDto> update(@PathVariable Long id, @RequestBody UpdateRepairTicketRequest request) {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        return ResponseEntity.ok(repairTicketService.update(id, request));
    }

    @PutMapping("/{id}/status")
    public ResponseEntity<RepairTicketDto> setStatus(@PathVariable Long id, @RequestBody RepairStatusUpdateRequest request) {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        // Only the status field of the request is passed on, apart from the full update handled by
        // PUT /{id}.
        return ResponseEntity.ok(repairTicketService.setStatus(id, request.getStatus()));
    }

    @DeleteMapping("/{id}")
    public ResponseEntity<Void> delete(@PathVariable Long id) {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        repairTicketService.delete(id);
        // Returns 204 with no body once the service call completes without throwing.
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/{id}/receipt")
    public ResponseEntity<RepairReceiptDto> receipt(@PathVariable Long id) {
        if (disabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        // Returns the receipt DTO built by the service for this ticket, with 200.
        return ResponseEntity.ok(repairTicketService.receipt(id));
    }
}
