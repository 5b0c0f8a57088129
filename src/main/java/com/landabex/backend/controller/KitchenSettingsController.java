/*
 * Reads and writes the kitchen settings by delegating to the service. The GET is open to USER and
 * ADMIN roles, while the PUT needs ADMIN.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.KitchenSettingsDto;
import com.landabex.backend.service.KitchenSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for kitchen settings (the app-wide kitchen-feature toggle).
 */
@RestController
@RequestMapping("/api/kitchen-settings")
@RequiredArgsConstructor
public class KitchenSettingsController {

    private final KitchenSettingsService kitchenSettingsService;

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public KitchenSettingsDto get() {
        return kitchenSettingsService.get();
    }

    @PutMapping
    @PreAuthorize("hasRole('ADMIN')")
    public KitchenSettingsDto update(@RequestBody KitchenSettingsDto dto) {
        // Only the enabled flag is taken from the body, and it is passed on unchecked, so how a
        // missing flag is treated depends on the service.
        return kitchenSettingsService.update(dto.getEnabled());
    }
}
