/*
 * Reads and writes the single kitchen_settings row (id 1) behind the restaurant Kitchen Display
 * toggle. A missing row is created switched off, as the V19 migration seeds it.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.KitchenSettingsDto;
import com.landabex.backend.entity.KitchenSettings;
import com.landabex.backend.repository.KitchenSettingsRepository;
import com.landabex.backend.service.KitchenSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class KitchenSettingsServiceImpl implements KitchenSettingsService {

    private static final Long SINGLETON_ID = 1L;
    private static final boolean DEFAULT_ENABLED = false;

    private final KitchenSettingsRepository kitchenSettingsRepository;

    @Override
    @Transactional
    public KitchenSettingsDto get() {
        // Reading can insert, which is why get() runs in a read-write transaction: when the row is
        // absent the default is saved here and returned.
        KitchenSettings settings = kitchenSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> kitchenSettingsRepository.save(newDefault()));
        return toDto(settings);
    }

    @Override
    @Transactional
    public KitchenSettingsDto update(Boolean kitchenEnabled) {
        // A null flag is refused before any lookup, so a bad request neither creates nor changes
        // the row.
        if (kitchenEnabled == null) {
            throw new IllegalArgumentException("enabled must be true or false");
        }
        // The default is not saved on its own here; the single save below writes it with the
        // chosen flag.
        KitchenSettings settings = kitchenSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(this::newDefault);
        settings.setEnabled(kitchenEnabled);
        kitchenSettingsRepository.save(settings);
        return toDto(settings);
    }

    /**
     * Builds an unsaved entity; get() persists it at once, while update() persists it only after
     * setting the flag.
     */
    private KitchenSettings newDefault() {
        KitchenSettings settings = new KitchenSettings();
        settings.setId(SINGLETON_ID);
        settings.setEnabled(DEFAULT_ENABLED);
        return settings;
    }

    /**
     * Only the enabled flag reaches the caller; the id stays internal.
     */
    private KitchenSettingsDto toDto(KitchenSettings settings) {
        return new KitchenSettingsDto(settings.isEnabled());
    }
}
