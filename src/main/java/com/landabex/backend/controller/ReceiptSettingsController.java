/*
 * Reads and updates receipt printing settings through ReceiptSettingsService; reads need ADMIN or
 * USER and updates need ADMIN.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.ReceiptSettingsDto;
import com.landabex.backend.service.ReceiptSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/receipt-settings")
@RequiredArgsConstructor
public class ReceiptSettingsController {

    private final ReceiptSettingsService receiptSettingsService;

    @GetMapping
    @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
    public ReceiptSettingsDto get() {
        return receiptSettingsService.get();
    }

    @PutMapping
    @PreAuthorize("hasRole('ADMIN')")
    public ReceiptSettingsDto update(@RequestBody ReceiptSettingsDto dto) {
        // The body is unpacked into its widthMm, logo and printWithoutPreview values, and only
        // these three reach the service as separate arguments. The settings the service returns
        // are sent back with 200.
        return receiptSettingsService.update(dto.getWidthMm(), dto.getLogo(), dto.getPrintWithoutPreview());
    }
}
