/*
 * Reads and replaces the quick-sale settings through QuickSaleSettingsService; reads are open to
 * ADMIN and USER, and writes are limited to ADMIN.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.QuickSaleSettingsDto;
import com.landabex.backend.service.QuickSaleSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/quick-sale-settings")
@RequiredArgsConstructor
public class QuickSaleSettingsController {

    private final QuickSaleSettingsService quickSaleSettingsService;

    /** Any authenticated user (cashier or admin) can read settings. */
    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public QuickSaleSettingsDto get() {
        return quickSaleSettingsService.get();
    }

    /** Admin-only: update settings. */
    @PutMapping
    @PreAuthorize("hasRole('ADMIN')")
    public QuickSaleSettingsDto update(@RequestBody QuickSaleSettingsDto dto) {
        // The whole request body goes to save, and the method returns the service's result rather
        // than echoing the request; a plain return value is sent as 200.
        return quickSaleSettingsService.save(dto);
    }
}
