package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.InstallationSetupSettings;
import com.landabex.backend.event.LicenseActivatedEvent;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.InstallationSetupSettingsRepository;
import com.landabex.backend.service.InstallationSetupService;
import com.landabex.backend.service.LicenseService;
import com.landabex.backend.util.SetupResetSignal;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Profile;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Completes the installation setup automatically once the app is activated against a licence.
 *
 * <p>On {@link LicenseActivatedEvent} the setup is completed from the licence profile (app name,
 * phone, address) and the effective base currency, unless the setup is already completed, a setup
 * reset is pending or awaiting the user's choice, the installation already has financial
 * activity, or no licence profile is available.
 *
 * <p>Conservative by design: on any ambiguity or error it does nothing and leaves the setup as it
 * was.
 */
@Component
@Profile("desktop")
@RequiredArgsConstructor
@Slf4j
public class SetupHealOnActivation {

  private final InstallationSetupSettingsRepository repository;
  private final InstallationSetupFacts facts;
  private final InstallationSetupService setupService;
  private final LicenseService licenseService;
  private final PackagedClientFeatures clientFeatures;
  private final SetupResetSignal setupResetSignal;
  private final AppSettingRepository appSettingRepository;

  @EventListener(LicenseActivatedEvent.class)
  public void onLicenseActivated() {
    try {
      final InstallationSetupSettings existing = repository.findById(1L).orElse(null);
      if (existing != null && existing.isCompleted()) {
        return;
      }

      // A setup reset is in progress or awaiting the operator's choice — do not decide here.
      if (setupResetSignal.isPostResetBoot() || isAwaitingUserChoice()) {
        return;
      }

      if (facts.hasFinancialActivity()) {
        return;
      }
      final LicenseService.LicenseProfile profile = licenseService.getLicenseProfile();
      if (profile == null) {
        return; // nothing safe to pre-fill
      }
      final String baseCurrency = facts.effectiveBaseCurrency();
      final String appName =
          profile.appName() != null && !profile.appName().isBlank()
              ? profile.appName()
              : clientFeatures.getAppName();

      setupService.complete(baseCurrency, appName, profile.phone(), profile.address());
      log.info(
          "SetupHealOnActivation: setup completed from the licence profile (appName={})",
          appName);
    } catch (final Exception e) {
      log.warn(
          "SetupHealOnActivation: could not complete setup from the licence - leaving it as it was",
          e);
    }
  }

  private boolean isAwaitingUserChoice() {
    return appSettingRepository.existsById("setup.awaiting_user_choice");
  }
}
