/*
 * Stores the receipt printing settings as one row with id 1, and creates that row with an 80 mm
 * width the first time it is read. update checks the width against a fixed set. It checks a
 * non-blank logo for length and against a raster data-URL pattern before loading or creating the
 * row and writing to it. Both methods return a DTO built from the entity by toDto.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.ReceiptSettingsDto;
import com.landabex.backend.entity.ReceiptSettings;
import com.landabex.backend.repository.ReceiptSettingsRepository;
import com.landabex.backend.service.ReceiptSettingsService;

import java.util.Set;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class ReceiptSettingsServiceImpl implements ReceiptSettingsService {

    /**
     * Every read and write uses this id, so this service only ever touches one settings row.
     */
    private static final Long SINGLETON_ID = 1L;

    /**
     * Paper widths in millimetres that update accepts; any other value, including null, is
     * rejected.
     */
    private static final Set<Integer> ALLOWED_WIDTHS = Set.of(58, 80, 148, 210);

    private static final int DEFAULT_WIDTH_MM = 80;

    /**
     * The length is checked before the regex, so an oversized logo is rejected without being
     * matched.
     */
    private static final int MAX_LOGO_CHARS = 700000;

    // Only raster images embedded as base64 data URLs are accepted as logos.
    private static final Pattern RASTER_LOGO_DATA_URL = Pattern.compile(
            "^data:image/(png|jpe?g|webp);base64,[A-Za-z0-9+/]+={0,2}$", Pattern.CASE_INSENSITIVE);

    private final ReceiptSettingsRepository receiptSettingsRepository;

    @Override
    public ReceiptSettingsDto get() {
        // When no row exists, get saves the default row, so a first read also writes.
        ReceiptSettings settings = receiptSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> receiptSettingsRepository.save(new ReceiptSettings(SINGLETON_ID, DEFAULT_WIDTH_MM)));
        return toDto(settings);
    }

    @Override
    public ReceiptSettingsDto update(final Integer widthMm,
                                     final String logo,
                                     final Boolean printWithoutPreview) {
        if (widthMm == null || !ALLOWED_WIDTHS.contains(widthMm)) {
            throw new IllegalArgumentException("widthMm must be 58, 80, 148, or 210");
        }
        if (logo != null && !logo.isBlank()) {
            if (logo.length() > MAX_LOGO_CHARS) {
                throw new IllegalArgumentException("logo too large");
            }
            if (!RASTER_LOGO_DATA_URL.matcher(logo).matches()) {
                throw new IllegalArgumentException("logo must be a base64 data URL for a PNG, JPEG, or WebP image");
            }
        }
        // A missing row is not saved here; the single save below persists either the loaded entity
        // or the new one.
        final ReceiptSettings settings = receiptSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> new ReceiptSettings(SINGLETON_ID, DEFAULT_WIDTH_MM));
        settings.setWidthMm(widthMm);
        // A null logo keeps the stored one, and a blank logo such as "  " clears it to null.
        if (logo != null) {
            settings.setLogo(logo.isBlank() ? null : logo);
        }
        // A null flag leaves the stored print-without-preview value unchanged.
        if (printWithoutPreview != null) {
            settings.setPrintWithoutPreview(printWithoutPreview);
        }
        receiptSettingsRepository.save(settings);
        return toDto(settings);
    }

    private ReceiptSettingsDto toDto(final ReceiptSettings s) {
        return new ReceiptSettingsDto(s.getWidthMm(), s.getLogo(), s.getPrintWithoutPreview());
    }
}
