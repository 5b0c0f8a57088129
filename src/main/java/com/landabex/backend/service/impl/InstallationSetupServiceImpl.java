/*
 * First-run setup wizard: reads the single installation_setup_settings row (id 1), completes it
 * with the chosen base currency and store info, and saves later edits of the store info. Every
 * write is pushed into PackagedClientFeatures at once, so the running app uses the new values
 * without waiting for the next boot.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.BaseCurrencyGuard;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.InstallationSetupDto;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.entity.InstallationSetupSettings;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.InstallationSetupSettingsRepository;
import com.landabex.backend.service.InstallationSetupService;
import com.landabex.backend.util.SetupResetSignal;

import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Installation setup.
 *
 * <ul>
 *   <li>{@link #get()} returns the row with {@code completed}; a value the row does not hold is
 *       shown as the one currently in effect.</li>
 *   <li>{@link #complete} may run once. The base currency must be USD or SYP and must agree with a
 *       currency already locked in {@code app_settings[base_currency]}; the lock itself is taken
 *       by {@link BaseCurrencyGuard} from the completed row.</li>
 *   <li>{@link #updateStoreInfo} edits name and contact fields of a completed setup; the base
 *       currency is never changed there.</li>
 * </ul>
 *
 * <p>The argument order is the one the controller and {@code SetupHealOnActivation} use.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class InstallationSetupServiceImpl implements InstallationSetupService {

    private static final Long SINGLETON_ID = 1L;

    private final InstallationSetupSettingsRepository installationSetupSettingsRepository;
    private final AppSettingRepository appSettingRepository;
    private final PackagedClientFeatures clientFeatures;

    @Override
    @Transactional(readOnly = true)
    public InstallationSetupDto get() {
        return toDto(installationSetupSettingsRepository.findById(SINGLETON_ID).orElse(null));
    }

    /**
     * Completes the setup: {@code baseCurrency}, {@code appName}, {@code phone}, {@code address}.
     */
    @Override
    @Transactional
    public InstallationSetupDto complete(String baseCurrency,
                                         String appName,
                                         String phone,
                                         String address) {
        String currency = requireSupportedCurrency(baseCurrency);

        InstallationSetupSettings row = installationSetupSettingsRepository.findById(SINGLETON_ID)
                .orElseGet(() -> new InstallationSetupSettings(SINGLETON_ID, false, null, null));
        if (row.isCompleted()) {
            throw new IllegalStateException("Installation setup is already completed");
        }

        String locked = appSettingRepository.findById(BaseCurrencyGuard.KEY)
                .map(AppSetting::getValue)
                .filter(v -> v != null && !v.isBlank())
                .orElse(null);
        if (locked != null && !locked.equalsIgnoreCase(currency)) {
            throw new IllegalStateException("The base currency is already locked as " + locked
                    + " and cannot be changed to " + currency);
        }

        String name = trimToNull(appName);
        if (name == null) {
            name = trimToNull(clientFeatures.getAppName());
        }

        row.setCompleted(true);
        row.setBaseCurrency(currency);
        row.setAppName(name);
        row.setPhone(trimToNull(phone));
        row.setAddress(trimToNull(address));
        InstallationSetupSettings saved = installationSetupSettingsRepository.save(row);

        // The operator has now made the choice a post-reset boot was waiting for.
        if (appSettingRepository.existsById(SetupResetSignal.PERSISTED_KEY)) {
            appSettingRepository.deleteById(SetupResetSignal.PERSISTED_KEY);
        }

        clientFeatures.applyConfirmedSetup(saved.getBaseCurrency(), saved.getAppName());
        clientFeatures.applyStoreInfo(saved.getPhone(), saved.getAddress());
        log.info("Installation setup completed: baseCurrency={}, appName={}",
                saved.getBaseCurrency(), saved.getAppName());
        return toDto(saved);
    }

    /**
     * Saves {@code appName}, {@code phone}, {@code address}, {@code phone2} and
     * {@code taxNumber}. A cleared contact field is stored empty, so the packaged value does not
     * come back on the next boot.
     */
    @Override
    @Transactional
    public InstallationSetupDto updateStoreInfo(String appName,
                                                String phone,
                                                String address,
                                                String phone2,
                                                String taxNumber) {
        InstallationSetupSettings row = installationSetupSettingsRepository.findById(SINGLETON_ID)
                .filter(InstallationSetupSettings::isCompleted)
                .orElseThrow(() -> new IllegalStateException(
                        "Installation setup must be completed before the store info can be edited"));

        String name = trimToNull(appName);
        if (name == null) {
            throw new IllegalArgumentException("App name is required");
        }

        row.setAppName(name);
        row.setPhone(trimToEmpty(phone));
        row.setAddress(trimToEmpty(address));
        row.setPhone2(trimToNull(phone2));
        row.setTaxNumber(trimToNull(taxNumber));
        InstallationSetupSettings saved = installationSetupSettingsRepository.save(row);

        clientFeatures.applyConfirmedSetup(null, saved.getAppName());
        clientFeatures.applyStoreInfo(saved.getPhone(), saved.getAddress());
        log.info("Installation store info updated: appName={}", saved.getAppName());
        return toDto(saved);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private InstallationSetupDto toDto(InstallationSetupSettings row) {
        InstallationSetupDto dto = new InstallationSetupDto();
        dto.setCompleted(row != null && row.isCompleted());
        dto.setBaseCurrency(row != null && row.getBaseCurrency() != null
                ? row.getBaseCurrency() : clientFeatures.getBaseCurrency());
        dto.setAppName(row != null && row.getAppName() != null
                ? row.getAppName() : clientFeatures.getAppName());
        dto.setPhone(row != null && row.getPhone() != null ? row.getPhone() : clientFeatures.getPhone());
        dto.setAddress(row != null && row.getAddress() != null ? row.getAddress() : clientFeatures.getAddress());
        dto.setPhone2(row != null ? row.getPhone2() : null);
        dto.setTaxNumber(row != null ? row.getTaxNumber() : null);
        return dto;
    }

    /** USD or SYP, matched ignoring case and surrounding spaces; anything else is refused. */
    private static String requireSupportedCurrency(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("Base currency is required");
        }
        String v = raw.trim().toUpperCase(Locale.ROOT);
        if (!"USD".equals(v) && !"SYP".equals(v)) {
            throw new IllegalArgumentException("Unsupported base currency '" + raw.trim()
                    + "' — only USD and SYP are supported");
        }
        return v;
    }

    private static String trimToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    private static String trimToEmpty(String s) {
        return s == null ? "" : s.trim();
    }
}
