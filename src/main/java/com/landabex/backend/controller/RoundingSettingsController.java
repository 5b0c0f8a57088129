/*
 * Reads and updates the capUsd and capSyp rounding caps through RoundingSettingsService; reads are
 * allowed for ADMIN or USER and updates for ADMIN only.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.RoundingSettingsDto;
import com.landabex.backend.service.RoundingSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/rounding-settings")
@RequiredArgsConstructor
public class RoundingSettingsController {

    private final RoundingSettingsService roundingSettingsService;

    /** Any authenticated user (cashier or admin) can read the caps. */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public RoundingSettingsDto get() {
        return roundingSettingsService.get();
    }

    /** Admin-only: update the caps. */
    @PutMapping
    @PreAuthorize("hasRole('ADMIN')")
    public RoundingSettingsDto update(@RequestBody RoundingSettingsDto dto) {
        // Only capUsd and capSyp are taken from the body, passed as separate arguments in that
        // order. Swapping them would hand each value to the other parameter. The service's result
        // is returned with 200.
        return roundingSettingsService.update(dto.getCapUsd(), dto.getCapSyp());
    }
}
