/*
 * Keeps one cash book settings row under a fixed id and reads or replaces its business-day start
 * hour and optional open hour. get() creates the row with start hour 0 and no open hour if it is
 * missing. update() checks both hours before it writes. Both methods return a copy of the row's
 * values as a DTO.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.CashBookSettingsDto;
import com.landabex.backend.entity.CashBookSettings;
import com.landabex.backend.repository.CashBookSettingsRepository;
import com.landabex.backend.service.CashBookSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CashBookSettingsServiceImpl implements CashBookSettingsService {

    /**
     * Every read and write uses this id, so the table is used as a single settings row.
     */
    private static final Long SINGLETON_ID = 1L;
    private static final Integer DEFAULT_START_HOUR = 0;

    private final CashBookSettingsRepository cashBookSettingsRepository;

    @Override
    public CashBookSettingsDto get() {
        // A read can also write: when the row is absent, the default row is saved first, so later
        // calls find it.
        CashBookSettings settings = cashBookSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> cashBookSettingsRepository.save(
                        new CashBookSettings(SINGLETON_ID, DEFAULT_START_HOUR, null)));
        return toDto(settings);
    }

    @Override
    public CashBookSettingsDto update(Integer businessDayStartHour, Integer openHour) {
        // The start hour is required and must be 0–23, so 24 or -1 is rejected; the open hour may
        // be null, which clears it.
        if (businessDayStartHour == null || businessDayStartHour < 0 || businessDayStartHour > 23) {
            throw new IllegalArgumentException("businessDayStartHour must be between 0 and 23");
        }
        if (openHour != null && (openHour < 0 || openHour > 23)) {
            throw new IllegalArgumentException("openHour must be between 0 and 23");
        }
        // Unlike get(), the default row built here is not saved on its own; it is overwritten at
        // once and then persisted by the save below.
        CashBookSettings settings = cashBookSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> new CashBookSettings(SINGLETON_ID, DEFAULT_START_HOUR, null));
        settings.setBusinessDayStartHour(businessDayStartHour);
        settings.setOpenHour(openHour);
        cashBookSettingsRepository.save(settings);
        return toDto(settings);
    }

    private CashBookSettingsDto toDto(CashBookSettings settings) {
        return new CashBookSettingsDto(settings.getBusinessDayStartHour(), settings.getOpenHour());
    }
}
