package com.landabex.backend.config;

import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.entity.InstallationSetupSettings;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.InstallationSetupSettingsRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.ApplicationRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Locks the base currency in the database.
 *
 * <p>The currency lives in {@code app_settings[base_currency]}. On the first boot (once
 * installation setup is completed, if setup exists) it is seeded from the setup-confirmed
 * currency or, failing that, from the packaged/licensed value. On later boots the stored
 * value is canonical: it is pushed into {@link PackagedClientFeatures}, and any disagreement
 * with the config/licence value or the setup row is logged.
 *
 * <p>Mismatches are logged rather than thrown, so boot is never blocked.
 */
@Component
@RequiredArgsConstructor
@Slf4j
@Order(20)
public class BaseCurrencyGuard implements ApplicationRunner {

  public static final String KEY = "base_currency";

  private final PackagedClientFeatures clientFeatures;
  private final AppSettingRepository appSettingRepository;

  // Optional: the guard still locks app_settings[base_currency] when no setup repository exists.
  @Autowired(required = false)
  private InstallationSetupSettingsRepository installationSetupSettingsRepository;

  @Override
  @Transactional
  public void run(ApplicationArguments args) {
    InstallationSetupSettings setup =
        installationSetupSettingsRepository != null
            ? installationSetupSettingsRepository.findById(1L).orElse(null)
            : null;

    Optional<AppSetting> persisted = appSettingRepository.findById(KEY);

    // Defer while installation setup exists but isn't completed and no currency is locked yet.
    if (setup != null && !setup.isCompleted() && persisted.isEmpty()) {
      log.info("BaseCurrencyGuard: installation setup not completed yet and no currency locked "
          + "\u2014 deferring.");
      return;
    }

    if (persisted.isEmpty()) {
      // First lock: prefer the setup-confirmed currency, otherwise the packaged/licensed value.
      String seed;
      if (setup != null && setup.isCompleted()
          && setup.getBaseCurrency() != null && !setup.getBaseCurrency().isBlank()) {
        seed = setup.getBaseCurrency();
      } else {
        seed = clientFeatures.getBaseCurrency();
      }
      appSettingRepository.save(new AppSetting(KEY, seed));
      clientFeatures.applyLockedBaseCurrency(seed);
      log.info("BaseCurrencyGuard: base currency initialised as '{}' and locked in database.", seed);
      return;
    }

    String canonical = persisted.get().getValue();
    String configCurrency = clientFeatures.getBaseCurrency();

    // Currency-mismatch warning: the config/licence value differs from the DB's canonical value.
    // The DB's value is used.
    if (configCurrency != null && !configCurrency.isBlank()
        && !configCurrency.equalsIgnoreCase(canonical)) {
      log.warn(
          "BaseCurrencyGuard: base currency is '{}' (locked, canonical) but this build's "
              + "client.config.json / v2-licence says '{}'. Overriding the cached value with the "
              + "locked one. If a licence wave went out with the wrong currency, this is the signal.",
          canonical, configCurrency);
    }
    clientFeatures.applyLockedBaseCurrency(canonical);

    // If the completed setup row records a different currency, log it as an error; the
    // canonical DB value still wins.
    String setupCurrency = (setup != null && setup.isCompleted()
        && setup.getBaseCurrency() != null && !setup.getBaseCurrency().isBlank())
        ? setup.getBaseCurrency() : null;
    if (setupCurrency != null && !setupCurrency.equalsIgnoreCase(canonical)) {
      log.error(
          "BaseCurrencyGuard: installation-setup confirmed base currency '{}' but the database "
              + "canonical value is '{}'. Running on the canonical value. This should be impossible "
              + "through the UI \u2014 inspect how the setup row was written.",
          setupCurrency, canonical);
      return;
    }
    log.info("BaseCurrencyGuard: base currency '{}' locked (canonical).", canonical);
  }
}
