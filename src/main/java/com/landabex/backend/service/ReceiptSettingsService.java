package com.landabex.backend.service;

import com.landabex.backend.dto.ReceiptSettingsDto;

public interface ReceiptSettingsService {

    /** Returns the current receipt config. */
    ReceiptSettingsDto get();

    /** Updates the receipt config. */
    ReceiptSettingsDto update(Integer paperWidth, String footerText, Boolean showShopLogo);
}
