/*
 * Serves stocktake sessions over HTTP under /api/stocktake-sessions, with each handler passing its
 * work to the injected session service and wrapping the result in a status code. Opening and
 * submitting take the caller's name from the Spring Security Authentication and pass an empty
 * string when there is none. Listing is paged, the active session is looked up separately, and the
 * other calls act on one session by its id.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.OpenSessionRequest;
import com.landabex.backend.dto.StocktakeSessionDto;
import com.landabex.backend.dto.StocktakeSessionSummaryDto;
import com.landabex.backend.dto.SubmitSessionRequest;
import com.landabex.backend.dto.SubmitSessionResult;
import com.landabex.backend.service.StocktakeSessionService;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/stocktake-sessions")
@RequiredArgsConstructor
public class StocktakeSessionController {

    /**
     * Lombok's RequiredArgsConstructor builds the constructor that fills this final field, which
     * is how Spring injects it.
     */
    private final StocktakeSessionService sessionService;

    // GET /api/stocktake-sessions?page=0&size=20 (size capped at 100)
    @GetMapping
    public ResponseEntity<Page<StocktakeSessionSummaryDto>> listSessions(
            @RequestParam(defaultValue = "0") int page,
            @RequestParam(defaultValue = "20") int size) {
        // Math.min only lowers large sizes, so size=500 becomes 100, while zero or negative sizes
        // reach the service unchanged.
        return ResponseEntity.ok(sessionService.listSessions(page, Math.min(size, 100)));
    }

    // GET /api/stocktake-sessions/active — returns 200 with session DTO, or 404 if none open
    @GetMapping("/active")
    public ResponseEntity<StocktakeSessionDto> getActiveSession() {
        // An empty Optional from the service becomes a 404 with no body.
        return sessionService.getActiveSession()
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.notFound().build());
    }

    // POST /api/stocktake-sessions — open a session
    @PostMapping
    public ResponseEntity<StocktakeSessionDto> openSession(
            @RequestBody(required = false) OpenSessionRequest request,
            Authentication auth) {
        // A null Authentication becomes an empty name, so the service is never given a null
        // username.
        String username = auth != null ? auth.getName() : "";
        // The body is optional, so request may be null when it reaches the service.
        return new ResponseEntity<>(sessionService.openSession(request, username), HttpStatus.CREATED);
    }

    // GET /api/stocktake-sessions/{id}
    @GetMapping("/{id}")
    public ResponseEntity<StocktakeSessionDto> getSession(@PathVariable Long id) {
        return ResponseEntity.ok(sessionService.getSession(id));
    }

    // POST /api/stocktake-sessions/{id}/submit
    @PostMapping("/{id}/submit")
    public ResponseEntity<SubmitSessionResult> submitSession(
            @PathVariable Long id,
            @RequestBody SubmitSessionRequest request,
            Authentication auth) {
        String username = auth != null ? auth.getName() : "";
        // Like opening, a submit replies 201 Created rather than 200.
        return new ResponseEntity<>(sessionService.submitSession(id, request, username), HttpStatus.CREATED);
    }

    // POST /api/stocktake-sessions/{id}/cancel
    @PostMapping("/{id}/cancel")
    public ResponseEntity<Void> cancelSession(@PathVariable Long id) {
        // If the service throws, the 204 below is never sent.
        sessionService.cancelSession(id);
        return ResponseEntity.noContent().build();
    }

}
