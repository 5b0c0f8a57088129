package com.landabex.backend.service;

import com.landabex.backend.dto.ReceiptSettingsDto;

public interface ReceiptSettingsService {

    /** Returns the current receipt config. */
    ReceiptSettingsDto get();

    /** Updates the receipt config. */
    ReceiptSettingsDto update(Integer widthMm, String logo, Boolean printWithoutPreview);
}
