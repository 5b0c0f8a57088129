/*
 * Works out the exchange rate the application treats as current and records manual changes to it.
 * resolve prefers a parsable rate stored under the effective_rate setting, falls back to the
 * higher of the latest sale and purchase rates, and labels the result SETTING, TRANSACTION or
 * NONE. getEffectiveRate returns just the number. saveRate writes the setting, plus an audit
 * snapshot, only when the value changes numerically.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.ExchangeRateSettingsDto;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class EffectiveRateService {

    private final AppSettingRepository    appSettingRepository;
    private final SaleRepository          saleRepository;
    private final PurchaseRepository      purchaseRepository;
    private final AuditService            auditService;

    public BigDecimal getEffectiveRate() {
        return resolve().getRate();
    }

    /** Returns the rate together with its label ("where did this number come from?"). */
    public ExchangeRateSettingsDto resolve() {
        // A stored value that fails to parse becomes null, so a bad setting falls through to the
        // transaction rates instead of throwing.
        BigDecimal settingRate = appSettingRepository.findById("effective_rate")
                .map(s -> {
                    try {
                        return new BigDecimal(s.getValue());
                    } catch (Exception e) {
                        return null;
                    }
                })
                .orElse(null);

        if (settingRate != null) {
            return new ExchangeRateSettingsDto(settingRate, "SETTING");
        }

        // Fall back to the most recent rate on sales and purchases.
        BigDecimal saleRate   = saleRepository.findLatestCurrencyRate();
        BigDecimal purchaseRate = purchaseRepository.findLatestCurrencyRate();

        // With a sale rate of 4.10 and a purchase rate of 4.05, inferred becomes 4.10; when only
        // one side has a rate, that rate is used.
        BigDecimal inferred = null;
        if (saleRate != null && purchaseRate != null) {
            // Take the higher of the two.
            inferred = saleRate.max(purchaseRate);
        } else if (saleRate != null) {
            inferred = saleRate;
        } else if (purchaseRate != null) {
            inferred = purchaseRate;
        }

        // With no setting and no transaction rate, the DTO carries a null rate, so
        // getEffectiveRate returns null in that case.
        return inferred != null
                ? new ExchangeRateSettingsDto(inferred, "TRANSACTION")
                : new ExchangeRateSettingsDto(null, "NONE");
    }

    public ExchangeRateSettingsDto saveRate(BigDecimal rate) {
        String previous = appSettingRepository.findById("effective_rate")
                .map(AppSetting::getValue)
                .orElse(null);
        // toPlainString keeps exponent notation out of the stored value.
        String next = rate.toPlainString();

        // Saving 4.00 over a stored 4.0 writes nothing and records no audit entry; the returned
        // DTO still reports the passed rate as SETTING.
        if (!isSameValue(previous, next)) {
            appSettingRepository.save(new AppSetting("effective_rate", next));

            Map<String, Object> snapshot = new LinkedHashMap<>();
            snapshot.put("previous", previous);
            snapshot.put("new", next);
            // Fixed entity id 0 for the exchange-rate setting.
            auditService.recordWithSnapshot("ExchangeRate", 0L, "RATE_CHANGE", snapshot);
        }

        return new ExchangeRateSettingsDto(rate, "SETTING");
    }

    /** Compares two stringized rates by numeric value, treating "4.0" and "4.00" as equal. */
    private static boolean isSameValue(String previous, String next) {
        // A missing or unparseable previous value counts as different, so the new rate is always
        // written over it.
        if (previous == null) return false;
        try {
            return new BigDecimal(previous).compareTo(new BigDecimal(next)) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
