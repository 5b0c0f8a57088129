/*
 * Stores one appearance-settings object as JSON under the fixed key ui.theme. get reads that row
 * and parses it through readQuietly, so both a missing row and a bad one give null. save runs
 * validate, serializes the object, applies the 512-character cap and only then writes. clear
 * deletes the row.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.AppearanceSettingsDto;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;

import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import tools.jackson.databind.ObjectMapper;

/**
 * Single-blob storage for the user's theme preferences. Kept deliberately
 * thin: read the JSON, parse the POJO, validate ranges, write back.
 * A missing or unreadable row reads as null.
 */
@Service
@Slf4j
@RequiredArgsConstructor
public class AppearanceSettingsService {

    public static final String KEY = "ui.theme";

    /**
     * Matches a hash followed by exactly six hex digits in either case, such as #1a2B3c.
     * Three-digit shorthand like #abc, or an added alpha pair, does not match.
     */
    private static final Pattern HEX = Pattern.compile("^#[0-9a-fA-F]{6}$");

    private final AppSettingRepository appSettingRepository;
    private final ObjectMapper objectMapper;

    public AppearanceSettingsDto get() {
        return appSettingRepository.findById(KEY)
                .map(AppSetting::getValue)
                .map(this::readQuietly)
                .orElse(null);
    }

    public AppearanceSettingsDto save(AppearanceSettingsDto dto) {
        // Validation comes before serialization, so a null body fails with "Body required" and
        // never reaches writeValueAsString.
        validate(dto);
        String json = objectMapper.writeValueAsString(dto);
        // Soft size cap of 512 characters on the stored JSON.
        if (json.length() > 512) {
            throw new IllegalArgumentException("Theme payload too large: " + json.length());
        }
        // The row uses the same KEY that get reads and clear deletes.
        appSettingRepository.save(new AppSetting(KEY, json));
        // Returns the validated input itself, not a copy read back from storage.
        return dto;
    }

    public void clear() {
        appSettingRepository.deleteById(KEY);
    }

    private AppearanceSettingsDto readQuietly(String json) {
        try {
            return objectMapper.readValue(json, AppearanceSettingsDto.class);
        } catch (Exception e) {
            log.warn("Unreadable ui.theme blob; treating as unset: {}", e.getMessage());
            return null;
        }
    }

    private void validate(AppearanceSettingsDto d) {
        if (d == null) throw new IllegalArgumentException("Body required");
        // The comparison is case-sensitive, so "Classic" fails, and so does a null mode.
        if (!"classic".equals(d.getMode()) && !"custom".equals(d.getMode())) {
            throw new IllegalArgumentException("mode must be 'classic' or 'custom'");
        }
        requireHex(d.getPrimary(), "primary");
        requireHex(d.getAccent(),  "accent");
        requireRange(d.getSurfaceOpacity(), 0.5, 1.0, "surfaceOpacity");
        // A null is passed through unchanged so requireRange rejects it with its message instead
        // of throwing a NullPointerException. Both ends are inclusive: 0 and 20 pass, 21 fails.
        requireRange(d.getBlurPx() == null ? null : d.getBlurPx().doubleValue(), 0, 20, "blurPx");
        requireRange(d.getRadiusPx() == null ? null : d.getRadiusPx().doubleValue(), 0, 16, "radiusPx");
    }

    private void requireHex(String v, String field) {
        if (v == null || !HEX.matcher(v).matches()) {
            throw new IllegalArgumentException(field + " must be #rrggbb");
        }
    }

    private void requireRange(Double v, double min, double max, String field) {
        // NaN is tested on its own because every comparison with NaN is false, so the min and max
        // checks alone would let it pass. For surfaceOpacity, 0.5 passes and 0.49 fails.
        if (v == null || Double.isNaN(v) || Double.isInfinite(v) || v < min || v > max) {
            throw new IllegalArgumentException(field + " must be between " + min + " and " + max);
        }
    }
}
