package com.landabex.backend.service;

import com.landabex.backend.dto.CashBookSettingsDto;

public interface CashBookSettingsService {

    /** Get the cashbook settings */
    CashBookSettingsDto get();

    /** Update the cashbook settings */
    CashBookSettingsDto update(Integer businessDayStartHour, Integer openHour);
}
