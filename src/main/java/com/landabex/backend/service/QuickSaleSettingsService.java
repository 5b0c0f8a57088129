/*
 * Reads and writes one boolean flag stored as text in the AppSettingRepository row keyed by KEY.
 * get and isEnabled share the read path through parseQuietly, and save writes the text that
 * parseQuietly reads back.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.QuickSaleSettingsDto;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Store for the "Quick sale" POS feature toggle. Backed by an
 * {@link AppSetting} row.
 *
 * <p>Default is {@code false}; a stored value that is neither "true" nor
 * "false" is treated as the default.</p>
 */
@Service
@RequiredArgsConstructor
@Slf4j
public class QuickSaleSettingsService {

    public static final String KEY = "ui.quickSale";
    public static final boolean DEFAULT_ENABLED = false;

    private final AppSettingRepository appSettingRepository;

    /**
     * An absent row, a null value, or text that is not true or false in any letter case after
     * trimming all resolve to DEFAULT_ENABLED; for example " TRUE " gives true.
     */
    public boolean isEnabled() {
        return appSettingRepository.findById(KEY)
                .map(AppSetting::getValue)
                .map(this::parseQuietly)
                .orElse(DEFAULT_ENABLED);
    }

    public QuickSaleSettingsDto get() {
        return new QuickSaleSettingsDto(isEnabled());
    }

    /**
     * The flag is checked before anything is written, so this method stores only "true" or
     * "false". It returns the request object as given rather than re-reading the row.
     */
    public QuickSaleSettingsDto save(QuickSaleSettingsDto dto) {
        if (dto == null || dto.getEnabled() == null) {
            throw new IllegalArgumentException("enabled is required");
        }
        appSettingRepository.save(new AppSetting(KEY, Boolean.toString(dto.getEnabled())));
        return dto;
    }

    private boolean parseQuietly(String raw) {
        String v = raw == null ? "" : raw.trim();
        if ("true".equalsIgnoreCase(v)) return true;
        if ("false".equalsIgnoreCase(v)) return false;
        log.warn("Unreadable {} value '{}'; treating as the default ({})", KEY, raw, DEFAULT_ENABLED);
        return DEFAULT_ENABLED;
    }
}
