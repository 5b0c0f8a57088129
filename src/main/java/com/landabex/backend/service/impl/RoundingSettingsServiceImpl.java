/*
 * Stores and reads one row of rounding caps, one for USD and one for SYP, under the fixed id 1.
 * Reads create that row with zero caps if it is missing. Updates validate both caps before
 * writing. resolveCap reads through get() and returns the cap for a currency mode.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.RoundingSettingsDto;
import com.landabex.backend.entity.RoundingSettings;
import com.landabex.backend.repository.RoundingSettingsRepository;
import com.landabex.backend.service.RoundingSettingsService;

import java.math.BigDecimal;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class RoundingSettingsServiceImpl implements RoundingSettingsService {

    /**
     * Every read and write uses this id, so the table is treated as holding at most one settings
     * row.
     */
    private static final Long SINGLETON_ID = 1L;
    private static final BigDecimal DEFAULT_CAP_USD = BigDecimal.ZERO;
    private static final BigDecimal DEFAULT_CAP_SYP = BigDecimal.ZERO;

    private final RoundingSettingsRepository roundingSettingsRepository;

    @Override
    public RoundingSettingsDto get() {
        // A missing row is written with both caps at zero, so the first call to get() persists the
        // defaults and later calls read them back.
        RoundingSettings settings = roundingSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> roundingSettingsRepository.save(
                        new RoundingSettings(SINGLETON_ID, DEFAULT_CAP_USD, DEFAULT_CAP_SYP)));
        return toDto(settings);
    }

    @Override
    public RoundingSettingsDto update(BigDecimal capUsd, BigDecimal capSyp) {
        if (capUsd == null || capUsd.compareTo(BigDecimal.ZERO) < 0
                || capSyp == null || capSyp.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("capUsd and capSyp must both be non-negative");
        }
        // The defaults are built here but not saved on their own; the later save writes the row
        // once, with the new caps already set.
        RoundingSettings settings = roundingSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> new RoundingSettings(SINGLETON_ID, DEFAULT_CAP_USD, DEFAULT_CAP_SYP));
        settings.setCapUsd(capUsd);
        settings.setCapSyp(capSyp);
        roundingSettingsRepository.save(settings);
        return toDto(settings);
    }

    @Override
    public BigDecimal resolveCap(String currencyMode) {
        // Going through get() means a cap lookup can create the default row, so a fresh system
        // resolves either currency to zero.
        RoundingSettingsDto dto = get();
        BigDecimal cap;
        // The match ignores case, so "usd" and "Usd" both select capUsd; a null mode matches
        // neither branch and reaches the exception with the text "null".
        if ("USD".equalsIgnoreCase(currencyMode)) {
            cap = dto.getCapUsd();
        } else if ("SYP".equalsIgnoreCase(currencyMode)) {
            cap = dto.getCapSyp();
        } else {
            throw new IllegalArgumentException("Unknown currency mode: " + currencyMode);
        }
        // This checks the stored value, which update() limits to non-negative but which can still
        // be written to the row by other means.
        if (cap.compareTo(BigDecimal.ZERO) < 0) {
            throw new IllegalArgumentException("Rounding cap must not be negative: " + cap);
        }
        return cap;
    }

    private RoundingSettingsDto toDto(RoundingSettings settings) {
        return new RoundingSettingsDto(settings.getCapUsd(), settings.getCapSyp());
    }
}
