/*
 * Holds the feature flags, app name, phone, address and base currency in mutable fields that
 * several sources overwrite in turn. The packaged JSON loads after construction. License
 * entitlements apply at ready time (order 0), and the completed setup row applies after them
 * (order 10). A license-activation event repeats both steps, and other components can call the
 * apply methods directly. Reads go through isEnabled, the getters and effectiveClientConfig;
 * effectiveClientConfig also folds in license features, the quick-sale setting and store-type
 * rules.
 */
package com.landabex.backend.config;

import com.landabex.backend.event.LicenseActivatedEvent;
import com.landabex.backend.repository.InstallationSetupSettingsRepository;
import com.landabex.backend.service.LicenseService;
import com.landabex.backend.service.QuickSaleSettingsService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/**
 * Reads the packaged {@code client.config.json} once at boot and exposes a
 * feature-flag lookup keyed by flag name, plus branding and currency settings.
 * License entitlements and the confirmed installation setup can override
 * these values at runtime.
 */
@Slf4j
@Component
public class PackagedClientFeatures {

    /**
     * Normalises a base-currency value to a supported one (USD or SYP),
     * falling back to USD with a warning on anything else.
     */
    public static String normaliseBaseCurrency(String raw) {
        // Examples: " syp " is trimmed and matched case-insensitively to "SYP"; "EUR" logs a
        // warning and yields "USD"; null or whitespace yields "USD" without a warning.
        if (raw == null || raw.isBlank()) return "USD";
        String v = raw.trim();
        if (v.equalsIgnoreCase("SYP")) return "SYP";
        if (v.equalsIgnoreCase("USD"))  return "USD";
        log.warn("Unsupported base currency '{}' — only USD and SYP are supported; coercing to USD", v);
        return "USD";
    }

    /**
     * Default used when the JSON is absent. load replaces it with an unmodifiable map holding
     * every known key. Only keys present in this map can be changed by license entitlements.
     */
    @Getter
    private Map<String, Boolean> flags = Map.of("multiLanguage", false, "barcode", false);
    @Getter
    private String appName = "";
    /** Store type from the packaged config; fallback when the license profile has none. */
    private String configStoreType = "";
    @Getter
    private String phone = "";
    @Getter
    private String address = "";
    @Getter
    private String baseCurrency = "USD";
    /**
     * Defaults to true and is only turned off by an explicit false, unlike the flags map entries,
     * which default to false.
     */
    @Getter
    private boolean multiCurrencyEnabled = true;
    @Getter
    private boolean autoBackupEnabled = true;

    /**
     * Optional; when no repository bean exists, the stored-setup override returns without doing
     * anything.
     */
    @Autowired(required = false)
    private InstallationSetupSettingsRepository installationSetupSettingsRepository;

    private final ObjectMapper objectMapper;

    /**
     * Package-private setter that replaces the field-injected license service without going
     * through the container.
     */
    void setLicenseServiceForTest(LicenseService s) {
        this.licenseService = s;
    }

    /** Optional; every use is null-tolerant. */
    @Autowired(required = false)
    private LicenseService licenseService;

    /** Optional; supplies the quick-pick cards setting for the client config. */
    @Autowired(required = false)
    private QuickSaleSettingsService quickSaleSettingsService;

    void setQuickSaleSettingsServiceForTest(QuickSaleSettingsService s) {
        this.quickSaleSettingsService = s;
    }

    public PackagedClientFeatures(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * Runs once after injection. A missing resource leaves every field at its declared default; a
     * successful read replaces each field set below.
     */
    @PostConstruct
    public void load() {
        ClassPathResource resource = new ClassPathResource("client.config.json");
        if (!resource.exists()) {
            log.warn("client.config.json not on classpath — using default feature flags");
            return;
        }
        // try-with-resources closes the stream whether reading succeeds or throws.
        try (InputStream in = resource.getInputStream()) {
            JsonNode root = objectMapper.readTree(in);
            // This is null when the JSON has no features object. Each flag then becomes false,
            // while multiCurrency and autoBackup stay true.
            JsonNode features = root.get("features");
            Map<String, Boolean> next = new java.util.LinkedHashMap<>();
            // path() returns a missing node rather than null for absent keys, so asBoolean(false)
            // turns an absent flag into false.
            next.put("multiLanguage", features != null && features.path("multiLanguage").asBoolean(false));
            next.put("barcode", features != null && features.path("barcode").asBoolean(false));
            next.put("shifts", features != null && features.path("shifts").asBoolean(false));
            next.put("clientLedger", features != null && features.path("clientLedger").asBoolean(false));
            next.put("supplierLedger", features != null && features.path("supplierLedger").asBoolean(false));
            next.put("multiCurrencyPricing", features != null && features.path("multiCurrencyPricing").asBoolean(false));
            next.put("batchStocktake", features != null && features.path("batchStocktake").asBoolean(false));
            next.put("bulkPriceUpdate", features != null && features.path("bulkPriceUpdate").asBoolean(false));

            next.put("productRecipes", features != null && features.path("productRecipes").asBoolean(false));
            next.put("manufacturing", features != null && features.path("manufacturing").asBoolean(false));
            next.put("quotation", features != null && features.path("quotation").asBoolean(false));
            next.put("posTerminals", features != null && features.path("posTerminals").asBoolean(false));
            next.put("mobilePos", features != null && features.path("mobilePos").asBoolean(false));
            next.put("tableOrders", features != null && features.path("tableOrders").asBoolean(false));
            next.put("quickPickCards", features != null && features.path("quickPickCards").asBoolean(false));
            next.put("cafeMode", features != null && features.path("cafeMode").asBoolean(false));
            next.put("consignment", features != null && features.path("consignment").asBoolean(false));
            next.put("deviceRepair", features != null && features.path("deviceRepair").asBoolean(false));
            next.put("subscriptions", features != null && features.path("subscriptions").asBoolean(false));
            next.put("commissions", features != null && features.path("commissions").asBoolean(false));
            next.put("googleDriveBackup", features != null && features.path("googleDriveBackup").asBoolean(false));
            // The map is built in full before one assignment publishes it, so readers never see a
            // half-filled flag set.
            this.flags = java.util.Collections.unmodifiableMap(next);

            this.appName = root.path("appName").asText("");
            this.configStoreType = root.path("storeType").asText("");
            this.phone = root.path("storePhone").asText("");
            this.address = root.path("storeAddress").asText("");
            // Examples: "eur" is normalised to "USD"; an absent key gives "USD" directly.
            String bc = root.path("baseCurrency").asText("USD");
            this.baseCurrency = normaliseBaseCurrency(bc);
            // Default ON: only an explicit false in the features block turns these off.
            this.multiCurrencyEnabled = features == null || features.path("multiCurrency").asBoolean(true);
            // Example: features {"autoBackup": false} turns backup off; features {} or no features
            // block leaves it on.
            this.autoBackupEnabled = features == null || features.path("autoBackup").asBoolean(true);

            log.info("Loaded packaged client features: {}, baseCurrency={}, multiCurrency={}, autoBackup={}",
                this.flags, this.baseCurrency, this.multiCurrencyEnabled, this.autoBackupEnabled);
        } catch (IOException | JacksonException e) {
            // An IOException or parse error from opening or reading the resource is only logged. Startup
            // continues with whatever values the fields already hold.
            log.warn("Could not read client.config.json for features: {}", e.getMessage());
        }
    }

    /**
     * Apply a generic build's v2 {@link LicenseService} entitlements onto the
     * live feature flags and base currency. No-op without a LicenseService, on
     * non-generic builds, or without a valid v2 license.
     */
    public void applyLicenseEntitlements() {
        // Returns without touching state when there is no license service, the build is not
        // generic, or the license is missing or below version 2.
        if (licenseService == null) return;
        if (!licenseService.isGenericBuild()) return;
        if (!licenseService.isLicensed() || licenseService.getLicenseVersion() < 2) return;

        Map<String, Boolean> lf = licenseService.getLicenseFeatures();
        if (lf != null && !lf.isEmpty()) {
            // Works on a copy so the updated flags are published as one new unmodifiable map.
            Map<String, Boolean> next = new java.util.LinkedHashMap<>(this.flags);
            lf.forEach((k, v) -> {
                // Example: license {"barcode": true, "multiCurrency": false, "foo": true} sets
                // barcode, turns multi-currency off, and ignores foo because it is not a known
                // key.
                if (next.containsKey(k)) next.put(k, v);   // layer only the known per-feature keys
                else if ("multiCurrency".equals(k)) this.multiCurrencyEnabled = v;
                else if ("autoBackup".equals(k)) this.autoBackupEnabled = v;
            });
            // Keys are only overwritten, never removed, so a feature the license omits keeps its
            // packaged value.
            this.flags = java.util.Collections.unmodifiableMap(next);
        }
        // The license currency goes through the same normalising as the packaged one; a null or
        // blank value keeps the current currency.
        String bc = licenseService.getLicenseBaseCurrency();
        if (bc != null && !bc.isBlank()) {
            this.baseCurrency = normaliseBaseCurrency(bc);
        }
        log.info("Applied v2 license entitlements: flags={}, baseCurrency={}, multiCurrency={}, autoBackup={}",
                this.flags, this.baseCurrency, this.multiCurrencyEnabled, this.autoBackupEnabled);
    }

    /** Applies license entitlements once the application is ready, before the stored setup override. */
    @EventListener(ApplicationReadyEvent.class)
    @Order(0)
    public void applyLicenseEntitlementsOnReady() {
        // Order 0 runs before the order-10 stored-setup listener for the same event, so a
        // completed setup row's currency replaces the license currency.
        applyLicenseEntitlements();
    }

    /** Re-applies entitlements and the stored setup override when a license is activated. */
    @EventListener(LicenseActivatedEvent.class)
    public void onLicenseActivated() {
        // Entitlements first and the stored row second, matching the ready-time order, so the
        // confirmed setup still has the last word.
        applyLicenseEntitlements();
        applyStoredSetupOverride();
    }

    /**
     * Override the packaged values with the confirmed installation setup
     * (row 1), but only once it is marked completed.
     */
    @EventListener(ApplicationReadyEvent.class)
    @Order(10)
    public void applyStoredSetupOverride() {
        // Only the row with id 1 is ever consulted.
        if (installationSetupSettingsRepository == null) return;
        try {
            installationSetupSettingsRepository.findById(1L).ifPresent(row -> {
                if (!row.isCompleted()) {
                    return;   // not confirmed yet: keep the packaged values
                }
                // The stored currency is assigned as stored, without going through
                // normaliseBaseCurrency; blank keeps the current value.
                if (row.getBaseCurrency() != null && !row.getBaseCurrency().isBlank()) {
                    this.baseCurrency = row.getBaseCurrency();
                }
                if (row.getAppName() != null && !row.getAppName().isBlank()) {
                    this.appName = row.getAppName();
                }
                // Phone/address accept empty values, so a cleared field clears the cached one.
                if (row.getPhone() != null) this.phone = row.getPhone();
                // A null phone or address keeps the cached value.
                if (row.getAddress() != null) this.address = row.getAddress();
                log.info("Applied confirmed installation-setup override: baseCurrency={}, appName={}",
                        this.baseCurrency, this.appName);
            });
        } catch (Exception e) {
            // Any failure, including a database error, is logged, and the values applied so far
            // are kept.
            log.warn("Could not check installation-setup override: {}", e.getMessage());
        }
    }

    /**
     * Apply a live-confirmed base currency and app name; blank values are ignored.
     */
    public void applyConfirmedSetup(String baseCurrency, String appName) {
        // A null or blank argument keeps the current value, so a caller can update one field by
        // passing null for the other.
        if (baseCurrency != null && !baseCurrency.isBlank()) {
            this.baseCurrency = baseCurrency;
        }
        if (appName != null && !appName.isBlank()) {
            this.appName = appName;
        }
        log.info("Applied live installation-setup update: baseCurrency={}, appName={}",
                this.baseCurrency, this.appName);
    }

    /**
     * Replace the cached base currency with the database's canonical locked
     * value when they differ (case-insensitively). Blank values are ignored.
     */
    public void applyLockedBaseCurrency(String canonical) {
        // Examples: cached "usd" and canonical "USD" compare equal and nothing changes; cached
        // "USD" and canonical "SYP" log a warning and the cache becomes "SYP".
        if (canonical == null || canonical.isBlank()) return;
        if (canonical.equalsIgnoreCase(this.baseCurrency)) return;
        log.warn("PackagedClientFeatures: overriding cached base currency '{}' with the DB's "
                + "canonical locked value '{}' (BaseCurrencyGuard).", this.baseCurrency, canonical);
        this.baseCurrency = canonical;
    }

    /**
     * Apply live store phone and address; null is stored as the empty string.
     */
    public void applyStoreInfo(String phone, String address) {
        // Unlike applyConfirmedSetup, null here clears the value to an empty string rather than
        // keeping the old one.
        this.phone = (phone == null) ? "" : phone;
        this.address = (address == null) ? "" : address;
        log.info("Applied live store-info update: phone={}, address={}", this.phone, this.address);
    }

    /**
     * Effective client-facing config for the UI: app name, base currency,
     * resolved feature flags, build type, store type and license colors.
     */
    public Map<String, Object> effectiveClientConfig() {
        // License-granted features override the packaged flags.
        Map<String, Boolean> feats = new java.util.LinkedHashMap<>(this.flags);
        // Currency/backup are NOT flags map keys — fold them in for the UI.
        feats.put("multiCurrency", this.multiCurrencyEnabled);
        // Later puts win: the flags come first, then license features, then the quick-sale
        // setting, then the store-type rules.
        feats.put("autoBackup", this.autoBackupEnabled);
        if (licenseService != null) {
            Map<String, Boolean> lf = licenseService.getLicenseFeatures();
            // putAll copies every license key, including unknown ones and
            // multiCurrency/autoBackup, so the UI map can hold keys that isEnabled never sees.
            if (lf != null) feats.putAll(lf);
        }
        if (quickSaleSettingsService != null) {
            // The live quick-sale setting overrides any packaged or licensed quickPickCards value.
            feats.put("quickPickCards", quickSaleSettingsService.isEnabled());
        }
        // Store-type rules are applied last, so neither config nor license can switch these two
        // features off in the UI map.
        if (isBarberSalon()) {
            feats.put("commissions", true);
        }
        if (isGym()) {
            feats.put("subscriptions", true);
        }
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("appName", this.appName);
        out.put("baseCurrency", this.baseCurrency);
        out.put("features", feats);
        // False whenever no license service is present.
        out.put("genericBuild", licenseService != null && licenseService.isGenericBuild());
        String storeType = storeType();
        if (storeType != null && !storeType.isBlank()) out.put("storeType", storeType);
        // Colors are added only for a non-empty license map, and storeType only when it is
        // non-blank.
        Map<String, String> colors = licenseService != null
                ? licenseService.getLicenseColors() : null;
        if (colors != null && !colors.isEmpty()) out.put("colors", colors);
        return out;
    }

    /** Feature flag lookup by key. Returns false for unknown / unset keys.
     *  Commissions are always on for barber stores and subscriptions for gyms. */
    public boolean isEnabled(String key) {
        // Store-type rules are checked before the map, so a barber store sees commissions as on
        // even when the flag is false. License features that applyLicenseEntitlements did not copy
        // into flags are not seen here.
        if ("commissions".equals(key) && isBarberSalon()) return true;
        if ("subscriptions".equals(key) && isGym()) return true;
        // Unknown keys, such as a misspelled name, return false.
        return flags.getOrDefault(key, false);
    }

    /** Store type: the license profile first, packaged config as fallback. */
    public String storeType() {
        // Resolved on every call, so isGym, isBarberSalon and effectiveClientConfig follow the
        // current license profile. A null or blank profile value falls back to the packaged store
        // type, which defaults to an empty string.
        String storeType = (licenseService != null && licenseService.getLicenseProfile() != null)
                ? licenseService.getLicenseProfile().storeType() : null;
        if (storeType == null || storeType.isBlank()) storeType = this.configStoreType;
        return storeType;
    }

    /** True when the store type is "gym". */
    public boolean isGym() {
        // Case-insensitive, so "Gym" also matches.
        return "gym".equalsIgnoreCase(storeType());
    }

    /** True when the store type is "barber". */
    public boolean isBarberSalon() {
        return "barber".equalsIgnoreCase(storeType());
    }

    /**
     * Each accessor below delegates to isEnabled, so the subscriptions and commissions accessors
     * also apply the store-type rules.
     */
    public boolean isShiftsEnabled() { return isEnabled("shifts"); }

    public boolean isClientLedgerEnabled() { return isEnabled("clientLedger"); }

    public boolean isSupplierLedgerEnabled() { return isEnabled("supplierLedger"); }

    public boolean isMultiCurrencyPricingEnabled() { return isEnabled("multiCurrencyPricing"); }

    public boolean isBatchStocktakeEnabled() { return isEnabled("batchStocktake"); }

    public boolean isBulkPriceUpdateEnabled() { return isEnabled("bulkPriceUpdate"); }

    public boolean isProductRecipesEnabled() { return isEnabled("productRecipes"); }

    public boolean isManufacturingEnabled() { return isEnabled("manufacturing"); }

    public boolean isQuotationEnabled() { return isEnabled("quotation"); }

    public boolean isPosTerminalsEnabled() { return isEnabled("posTerminals"); }

    /** Mobile POS feature toggle — separate from {@link #isPosTerminalsEnabled()}. */
    public boolean isMobilePosEnabled() { return isEnabled("mobilePos"); }

    public boolean isTableOrdersEnabled() { return isEnabled("tableOrders"); }

    /**
     * Reads the packaged or entitled flag, not the quick-sale setting that effectiveClientConfig
     * reports.
     */
    @Deprecated
    public boolean isQuickPickCardsEnabled() { return isEnabled("quickPickCards"); }

    public boolean isCafeModeEnabled() { return isEnabled("cafeMode"); }

    public boolean isConsignmentEnabled() { return isEnabled("consignment"); }

    public boolean isDeviceRepairEnabled() { return isEnabled("deviceRepair"); }

    public boolean isSubscriptionsEnabled() { return isEnabled("subscriptions"); }

    public boolean isCommissionsEnabled() { return isEnabled("commissions"); }

    public boolean isGoogleDriveBackupEnabled() { return isEnabled("googleDriveBackup"); }
}
