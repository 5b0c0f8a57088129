/*
 * Serves subscription plans, memberships, member profiles, check-ins and a dashboard under
 * /api/subscriptions, each as one SubscriptionService call. Every handler goes through gated,
 * which asks the packaged client features whether subscriptions are on before running the supplied
 * call. Service work is therefore deferred until the flag check passes. The class-level
 * PreAuthorize covers every endpoint. All successful answers are 200, creates included, because
 * gated always uses ok.
 */
package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.SubscriptionDtos;
import com.landabex.backend.service.SubscriptionService;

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
 * Subscription & gym management API, gated on the subscriptions feature flag.
 * Access is also limited to ADMIN and users carrying {@code PAGE_SUBSCRIPTIONS}.
 * When the feature is off every endpoint returns 403 without touching data.
 */
@RestController
@RequestMapping("/api/subscriptions")
@PreAuthorize("hasRole('ADMIN') or hasAuthority('PAGE_SUBSCRIPTIONS')")
@RequiredArgsConstructor
public class SubscriptionController {

    private final SubscriptionService service;
    /**
     * Read on each request inside gated, never cached here.
     */
    private final PackagedClientFeatures clientFeatures;

    /**
     * Takes the service call as a Supplier so nothing runs when the flag is off: the 403 is built
     * with an empty body and body.get() is never invoked. When the flag is on, the supplier's
     * result becomes the 200 body, and exceptions thrown by the service propagate unchanged.
     */
    private <T> ResponseEntity<T> gated(Supplier<T> body) {
        if (!clientFeatures.isSubscriptionsEnabled()) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
        return ResponseEntity.ok(body.get());
    }

    // ── Plans ──

    @GetMapping("/plans")
    public ResponseEntity<List<SubscriptionDtos.PlanDto>> plans() {
        // A method reference defers listPlans until gated has passed the flag check.
        return gated(service::listPlans);
    }

    @PostMapping("/plans")
    public ResponseEntity<SubscriptionDtos.PlanDto> createPlan(
            @RequestBody SubscriptionDtos.SavePlanRequest req) {
        // The lambda captures req, so the service receives it only after the gate passes.
        return gated(() -> service.createPlan(req));
    }

    @PutMapping("/plans/{id}")
    public ResponseEntity<SubscriptionDtos.PlanDto> updatePlan(
            @PathVariable Long id, @RequestBody SubscriptionDtos.SavePlanRequest req) {
        // Updates the plan with this id from the same request shape used for creation.
        return gated(() -> service.updatePlan(id, req));
    }

    // ── Memberships ──

    @PostMapping
    public ResponseEntity<SubscriptionDtos.SubscriptionDto> create(
            @RequestBody SubscriptionDtos.CreateSubscriptionRequest req) {
        // Creates a membership but answers 200, not 201, since gated has a single success status.
        return gated(() -> service.create(req));
    }

    @PostMapping("/{id}/freeze")
    public ResponseEntity<SubscriptionDtos.SubscriptionDto> freeze(
            @PathVariable Long id, @RequestBody(required = false) SubscriptionDtos.FreezeRequest req) {
        // The freeze body is optional, so req may be null when it reaches the service.
        return gated(() -> service.freeze(id, req));
    }

    @PostMapping("/{id}/unfreeze")
    public ResponseEntity<SubscriptionDtos.SubscriptionDto> unfreeze(@PathVariable Long id) {
        // Takes no body; the id alone selects the membership to unfreeze.
        return gated(() -> service.unfreeze(id));
    }

    @PostMapping("/{id}/cancel")
    public ResponseEntity<SubscriptionDtos.SubscriptionDto> cancel(
            @PathVariable Long id, @RequestBody(required = false) SubscriptionDtos.CancelRequest req) {
        // As with freeze, the cancel body is optional and may be passed on as null.
        return gated(() -> service.cancel(id, req));
    }

    // ── Members ──

    @GetMapping("/members")
    public ResponseEntity<List<SubscriptionDtos.MemberDto>> members(
            @RequestParam(required = false) String search,
            @RequestParam(required = false) String status) {
        // search and status are both optional and reach the service as null when omitted.
        return gated(() -> service.members(search, status));
    }

    @GetMapping("/members/{clientId}")
    public ResponseEntity<SubscriptionDtos.MemberDetailDto> member(@PathVariable Long clientId) {
        // Looks the member up by client id rather than by subscription id.
        return gated(() -> service.member(clientId));
    }

    @PutMapping("/members/{clientId}/profile")
    public ResponseEntity<SubscriptionDtos.MemberProfileDto> saveProfile(
            @PathVariable Long clientId, @RequestBody SubscriptionDtos.SaveMemberProfileRequest req) {
        return gated(() -> service.saveProfile(clientId, req));
    }

    // ── Check-in ──

    @PostMapping("/check-ins")
    public ResponseEntity<SubscriptionDtos.CheckInResultDto> checkIn(
            @RequestBody SubscriptionDtos.CheckInRequest req) {
        // Returns a result DTO instead of the plain check-in DTO that check-out returns.
        return gated(() -> service.checkIn(req));
    }

    @PostMapping("/check-ins/{id}/check-out")
    public ResponseEntity<SubscriptionDtos.CheckInDto> checkOut(@PathVariable Long id) {
        // The id here is the check-in's, not the member's.
        return gated(() -> service.checkOut(id));
    }

    @GetMapping("/check-ins")
    public ResponseEntity<List<SubscriptionDtos.CheckInDto>> checkIns(
            @RequestParam(required = false) @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from) {
        // With no from date, returns check-ins since today; LocalDate.now() uses the server's
        // default time zone and is evaluated only after the gate passes.
        return gated(() -> service.checkInsSince(from != null ? from : LocalDate.now()));
    }

    // ── Dashboard ──

    @GetMapping("/dashboard")
    public ResponseEntity<SubscriptionDtos.DashboardDto> dashboard() {
        // The dashboard takes no parameters, so its content depends only on service state.
        return gated(service::dashboard);
    }
}
