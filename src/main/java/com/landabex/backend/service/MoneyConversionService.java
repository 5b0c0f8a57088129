/*
 * Converts an amount entered in a display currency into the client's base currency. The base comes
 * from PackagedClientFeatures, the rate from the caller or from EffectiveRateService, and the
 * arithmetic is left to CurrencyConverter.displayToBase.
 */
package com.landabex.backend.service;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.exception.ExchangeRateNotSetException;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class MoneyConversionService {

    private final EffectiveRateService effectiveRateService;
    private final PackagedClientFeatures clientFeatures;

    /**
     * Throws only for a non-null amount in a mode other than the base (compared ignoring case)
     * when the rate is missing or at most 1; e.g. a rate of 1 or 0.5 throws and 1.2 proceeds. An
     * explicitRate is used even when it fails this check.
     */
    public BigDecimal toBaseAmount(BigDecimal displayAmount, String currencyMode, BigDecimal explicitRate) {
        // FAIL-LOUD guard: reject a non-base amount when no usable rate (greater than 1) is available.
        BigDecimal rate = (explicitRate != null) ? explicitRate : effectiveRateService.getEffectiveRate();
        String base = clientFeatures.getBaseCurrency();
        if (displayAmount != null && currencyMode != null && !currencyMode.equalsIgnoreCase(base)
                && (rate == null || rate.compareTo(BigDecimal.ONE) <= 0)) {
            throw new ExchangeRateNotSetException();
        }
        return CurrencyConverter.displayToBase(displayAmount, base, currencyMode, rate);
    }
}
