/*
 * Decides at desktop-profile startup whether the single installation setup row (id 1) should be
 * completed automatically or left pending for the setup screen. It first consumes a post-reset
 * marker stored beside the SQLite database and publishes the result through SetupResetSignal. It
 * then checks, in order, for an existing row, a base currency already locked in app settings, and
 * finally existing financial activity and a licence profile. An existing row is never replaced: it
 * is at most healed to completed. A new row is created pending only on a fresh install, or on a
 * post-reset boot that has a licence profile and no activity.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.entity.InstallationSetupSettings;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.InstallationSetupSettingsRepository;
import com.landabex.backend.service.LicenseService;
import com.landabex.backend.util.SetupAfterResetMarker;
import com.landabex.backend.util.SetupResetSignal;

import java.nio.file.Path;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@Profile("desktop")
@Order(10)
@RequiredArgsConstructor
public class InstallationSetupSeeder implements CommandLineRunner {

    private static final Long SINGLETON_ID = 1L;

    private final InstallationSetupSettingsRepository installationSetupSettingsRepository;
    private final AppSettingRepository appSettingRepository;
    private final PackagedClientFeatures clientFeatures;
    private final LicenseService licenseService;

    private final SetupResetSignal setupResetSignal;

    private final InstallationSetupFacts facts;

    @Value("${spring.datasource.url:}")
    private String datasourceUrl;

    /**
     * Returns null for null or whitespace-only input and the trimmed text otherwise, so "  " gives
     * null and " 12 " gives "12".
     */
    private static String blankToNull(String s) {
        return (s == null || s.isBlank()) ? null : s.trim();
    }

    /**
     * Only SQLite URLs carry a file path. For "jdbc:sqlite:data/app.db" the marker check uses the
     * path "data/app.db" and returns whatever SetupAfterResetMarker.consume reports. Any other
     * URL, including the empty default, counts as a normal boot.
     */
    private boolean consumeSetupAfterResetMarker() {
        if (datasourceUrl == null || !datasourceUrl.startsWith("jdbc:sqlite:")) {
            return false;
        }
        Path dbPath = Path.of(datasourceUrl.substring("jdbc:sqlite:".length()));
        return SetupAfterResetMarker.consume(dbPath);
    }

    @Override
    public void run(String... args) {

        boolean postReset = consumeSetupAfterResetMarker();
        setupResetSignal.setPostResetBoot(postReset);

        if (postReset) {
            // Saved before any row checks, so this flag is written on every post-reset boot, even
            // when a setup row already exists.
            appSettingRepository.save(new AppSetting("setup.awaiting_user_choice", "1"));
        }

        // A null or blank stored value counts as not locked, the same as a missing key.
        String lockedCurrency = appSettingRepository.findById("base_currency")
            .map(AppSetting::getValue)
            .filter(v -> v != null && !v.isBlank())
            .orElse(null);

        InstallationSetupSettings existing =
            installationSetupSettingsRepository.findById(SINGLETON_ID).orElse(null);

        if (existing != null) {

            // Completed rows are left untouched. A pending row is completed only when a currency
            // is locked, and it keeps any stored app name that is not blank.
            if (!existing.isCompleted() && lockedCurrency != null) {
                existing.setCompleted(true);
                existing.setBaseCurrency(lockedCurrency);
                if (existing.getAppName() == null || existing.getAppName().isBlank()) {
                    existing.setAppName(clientFeatures.getAppName());
                }
                installationSetupSettingsRepository.save(existing);
                log.warn("InstallationSetupSeeder: healed a pending setup row — base currency "
                    + "already locked as '{}' from a prior boot, setup screen suppressed", lockedCurrency);
            }

            // Because of this return, the branches below only run when no setup row exists yet.
            return;
        }

        if (lockedCurrency != null) {
            installationSetupSettingsRepository.save(
                new InstallationSetupSettings(SINGLETON_ID, true, lockedCurrency, clientFeatures.getAppName()));
            log.info("InstallationSetupSeeder: base currency already locked ('{}') by a prior boot "
                + "— auto-confirmed, setup screen will not show", lockedCurrency);
            return;
        }

        boolean hasExistingActivity = facts.hasFinancialActivity();

        LicenseService.LicenseProfile profile = licenseService.getLicenseProfile();

        // The licence profile is consulted only when there is no financial activity. With
        // activity, the activity branch below decides instead.
        if (!hasExistingActivity && profile != null) {
            // After a reset the licence is not applied automatically. The row stays pending with
            // no currency, so the user picks the settings again.
            if (postReset) {
                installationSetupSettingsRepository.save(
                    new InstallationSetupSettings(SINGLETON_ID, false, null, null));
                log.info("InstallationSetupSeeder: post-reset boot with a licence profile — setup screen will show, currency unset");
            } else {

                String bc = facts.effectiveBaseCurrency();
                // Falls back to the packaged app name when the profile's name is null or blank.
                String name = (profile.appName() != null && !profile.appName().isBlank())
                    ? profile.appName() : clientFeatures.getAppName();

                InstallationSetupSettings row =
                    new InstallationSetupSettings(SINGLETON_ID, true, bc, name);
                row.setPhone(blankToNull(profile.phone()));
                row.setAddress(blankToNull(profile.address()));
                installationSetupSettingsRepository.save(row);
                log.info("InstallationSetupSeeder: first install with a licence profile — "
                    + "auto-completed from the licence (baseCurrency={}, appName={})", bc, name);
            }
            return;
        }

        if (hasExistingActivity) {

            // The currency comes from facts here, because lockedCurrency is always null at this
            // point.
            String bc = facts.effectiveBaseCurrency();
            installationSetupSettingsRepository.save(
                new InstallationSetupSettings(SINGLETON_ID, true, bc, clientFeatures.getAppName()));
            log.info("InstallationSetupSeeder: existing financial data found — "
                + "auto-confirmed current settings (baseCurrency={}, appName={}), "
                + "setup screen will not show", bc, clientFeatures.getAppName());
        } else {

            // No locked currency, no activity and no licence profile means a fresh install, so the
            // row starts incomplete.
            installationSetupSettingsRepository.save(
                new InstallationSetupSettings(SINGLETON_ID, false, null, null));
            log.info("InstallationSetupSeeder: no existing financial data found — "
                + "this is a fresh installation, the mandatory setup screen will show on next login");
        }
    }
}
