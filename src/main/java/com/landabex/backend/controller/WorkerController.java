/*
 * Serves worker endpoints: a picker list, listing and saving workers, logins, date-range summaries
 * and statements, payments, and reassigning a sale line to a worker. Every handler depends on the
 * commissions feature flag from PackagedClientFeatures. Most wrap their WorkerService call in
 * gated, which answers 403 without calling the service when the flag is off. reassign checks the
 * same flag inline. Apart from picker, every endpoint also needs the ADMIN role or the
 * PAGE_WORKERS authority.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ExpenseDto;
import com.landabex.backend.service.WorkerService;

import java.security.Principal;
import java.time.LocalDate;
import java.util.List;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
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

/**
 * There is no class-level security annotation, so picker carries no role check of its own here.
 */
@RestController
@RequestMapping("/api/workers")
@RequiredArgsConstructor
public class WorkerController {
    private final WorkerService service;
    private final PackagedClientFeatures clientFeatures;

    @GetMapping("/picker")
    public ResponseEntity<List<WorkerService.PickerWorkerDto>> picker(Principal principal) {
        // An unauthenticated request passes a null name to the service instead of failing here.
        return gated(() -> service.picker(principal != null ? principal.getName() : null));
    }

    @GetMapping
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<List<WorkerService.WorkerDto>> list() {
        return gated(service::list);
    }

    @GetMapping("/logins")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<List<WorkerService.LoginDto>> logins() {
        return gated(service::logins);
    }

    @PostMapping
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<WorkerService.WorkerDto> create(@RequestBody WorkerService.SaveWorkerRequest req) {
        return gated(() -> service.create(req));
    }

    @PutMapping("/{id}")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<WorkerService.WorkerDto> update(@PathVariable Long id, @RequestBody WorkerService.SaveWorkerRequest req) {
        return gated(() -> service.update(id, req));
    }

    @GetMapping("/summary")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<List<WorkerService.SummaryRow>> summary(
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        // from and to are required ISO dates such as 2024-01-31. A missing or malformed value is
        // rejected before the service is called.
        return gated(() -> service.summary(from, to));
    }

    @GetMapping("/{id}/statement")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<WorkerService.Statement> statement(
            @PathVariable Long id,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
        return gated(() -> service.statement(id, from, to));
    }

    @PostMapping("/{id}/payments")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<ExpenseDto> pay(@PathVariable Long id, @RequestBody WorkerService.PayRequest req, Principal principal) {
        // The caller's name is passed to the service along with the payment request. The principal
        // is dereferenced directly, so this path assumes an authenticated request.
        return gated(() -> service.pay(id, req, principal.getName()));
    }

    @PutMapping("/sale-lines/{saleItemId}/worker")
    @PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_WORKERS')")
    public ResponseEntity<Void> reassign(@PathVariable Long saleItemId, @RequestBody WorkerService.ReassignRequest req) {
        // This handler returns no body, so it repeats the flag check inline rather than using
        // gated.
        if (!clientFeatures.isCommissionsEnabled()) return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        // A null request body is treated as a null worker id.
        service.reassign(saleItemId, req != null ? req.workerId() : null);
        return ResponseEntity.noContent().build();
    }

    /** Response gate: when the commissions module is off, the endpoint returns 403;
     *  otherwise the supplied body is returned with 200. */
    private <T> ResponseEntity<T> gated(Supplier<T> body) {
        if (!clientFeatures.isCommissionsEnabled()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        // The supplier is only evaluated here, so with the flag off the service method never runs.
        return ResponseEntity.ok(body.get());
    }
}
