package com.landabex.backend.service;

import com.landabex.backend.dto.RoundingSettingsDto;

import java.math.BigDecimal;

/**
 * Read/update interface for the per-currency transaction rounding caps.
 */
public interface RoundingSettingsService {

    /** The current rounding caps. */
    RoundingSettingsDto get();

    /** Persist the USD and SYP caps. */
    RoundingSettingsDto update(BigDecimal capUsd, BigDecimal capSyp);

    /** Returns the cap for the given ISO currency code. */
    BigDecimal resolveCap(String currencyIso);
}
