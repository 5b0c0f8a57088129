package com.landabex.backend.service;

import com.landabex.backend.dto.KitchenSettingsDto;

/**
 * Read + write the restaurant Kitchen Display toggle.
 */
public interface KitchenSettingsService {

    /** The current kitchen settings. */
    KitchenSettingsDto get();

    /** Set the "kitchen enabled" flag. */
    KitchenSettingsDto update(Boolean kitchenEnabled);
}
