/*
 * Handles the shift lifecycle and shift lookups through ShiftService. The /my endpoints and the
 * open and close actions pass the authenticated username from the injected UserDetails, so the
 * service receives the caller's identity. The remaining reads take only paging or an id. Opening
 * returns 201, closing and reads return 200, and a missing open shift yields 204.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.CloseShiftRequest;
import com.landabex.backend.dto.OpenShiftRequest;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ShiftDetailDto;
import com.landabex.backend.dto.ShiftDto;
import com.landabex.backend.service.ShiftService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/shifts")
@RequiredArgsConstructor
public class ShiftController {

    private final ShiftService shiftService;

    // ── Current user's shifts ─────────────────────────────────────────────────

    /** Open a new shift for the current user. */
    @PostMapping("/open")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<ShiftDto> openShift(
            @RequestBody OpenShiftRequest request,
            @AuthenticationPrincipal UserDetails principal) {
        // The service gets the principal's username alongside the request body, and the response
        // status is 201.
        return new ResponseEntity<>(
                shiftService.openShift(request, principal.getUsername()),
                HttpStatus.CREATED);
    }

    /** Close an open shift. */
    @PostMapping("/{id}/close")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<ShiftDto> closeShift(
            @PathVariable Long id,
            @RequestBody CloseShiftRequest request,
            @AuthenticationPrincipal UserDetails principal) {
        // The service receives the path id, the body and the caller's username together; success
        // is 200 with the shift DTO it returns.
        return ResponseEntity.ok(shiftService.closeShift(id, request, principal.getUsername()));
    }

    /** Get all shifts belonging to the current user. */
    @GetMapping("/my")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<List<ShiftDto>> myShifts(@AuthenticationPrincipal UserDetails principal) {
        return ResponseEntity.ok(shiftService.getShiftsForUser(principal.getUsername()));
    }

    /** Get the current user's open shift, if any (204 No Content if none). */
    @GetMapping("/my/open")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<ShiftDto> myOpenShift(@AuthenticationPrincipal UserDetails principal) {
        // An empty Optional from the service becomes 204 with no body, and a present one becomes
        // 200 with the shift. The 204 response is built even when it goes unused, because orElse
        // evaluates its argument eagerly.
        return shiftService.getOpenShiftForUser(principal.getUsername())
                .map(ResponseEntity::ok)
                .orElse(ResponseEntity.noContent().build());
    }

    // ── All shifts ────────────────────────────────────────────────────────────

    /** Paginated list of all shifts. */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<PaginatedResponse<ShiftDto>> allShiftsPaginated(
            @RequestParam(defaultValue = "0")  int page,
            @RequestParam(defaultValue = "20") int size) {
        // Page defaults to 0 and size to 20, and neither is bounds-checked before the service
        // call.
        return ResponseEntity.ok(shiftService.getAllShiftsPaginated(page, size));
    }

    /** Admin: list all currently open shifts. */
    @GetMapping("/open")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<List<ShiftDto>> allOpenShifts() {
        return ResponseEntity.ok(shiftService.getAllOpenShifts());
    }

    /** Get a single shift by id. */
    @GetMapping("/{id}")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<ShiftDto> getShift(@PathVariable Long id) {
        return ResponseEntity.ok(shiftService.getShiftById(id));
    }

    /** Detail for a single shift. */
    @GetMapping("/{id}/detail")
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ResponseEntity<ShiftDetailDto> getShiftDetail(@PathVariable Long id) {
        // Unlike getShift at /{id}, this returns a ShiftDetailDto rather than a ShiftDto; both
        // need ADMIN or USER.
        return ResponseEntity.ok(shiftService.getShiftDetail(id));
    }
}
