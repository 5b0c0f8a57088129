/*
 * Exposes installation setup over HTTP, with each handler unpacking the shared DTO, handing
 * selected fields to the service and returning whatever the service produces, so validation and
 * persistence rules live in the service. The two write handlers turn its IllegalStateException or
 * IllegalArgumentException into a 400 instead of a server error.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.InstallationSetupDto;
import com.landabex.backend.service.InstallationSetupService;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for installation-setup state (base currency, app name, branch
 * contact info).
 *
 * <p>{@code GET} is readable by USER + ADMIN. Writes are ADMIN-only; errors
 * from the service are answered with 400 and a message body.
 */
@RestController
@RequestMapping("/api/installation-setup")
@RequiredArgsConstructor
public class InstallationSetupController {

    private final InstallationSetupService installationSetupService;

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public InstallationSetupDto get() {
        return installationSetupService.get();
    }

    /**
     * Only base currency, app name, phone and address reach the service here; phone2 and tax
     * number in the same DTO are ignored by this endpoint.
     */
    @PostMapping("/complete")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<?> complete(@RequestBody InstallationSetupDto dto) {
        try {
            return ResponseEntity.ok(installationSetupService.complete(
                    dto.getBaseCurrency(), dto.getAppName(),
                    dto.getPhone(), dto.getAddress()));
        } catch (IllegalStateException | IllegalArgumentException e) {
            // Exception types other than the two caught here are not handled and propagate to the
            // framework's default error handling.
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ErrorBody(e.getMessage()));
        }
    }

    /**
     * Update the app identity and contact fields. Admin-only.
     */
    @PutMapping("/store-info")
    @PreAuthorize("hasRole('ADMIN')")
    public ResponseEntity<?> updateStoreInfo(@RequestBody InstallationSetupDto dto) {
        try {
            // Base currency is not passed, so this endpoint can change identity and contact fields
            // but not the currency chosen when setup was completed.
            return ResponseEntity.ok(installationSetupService.updateStoreInfo(
                    dto.getAppName(), dto.getPhone(), dto.getAddress(),
                    dto.getPhone2(), dto.getTaxNumber()));
        } catch (IllegalStateException | IllegalArgumentException e) {
            return ResponseEntity.status(HttpStatus.BAD_REQUEST)
                    .body(new ErrorBody(e.getMessage()));
        }
    }

    /**
     * Serialized as a JSON object with a single message field holding the exception text.
     */
    private record ErrorBody(String message) {}
}
