/*
 * Records a currency exchange between two different currencies and reports each exchange with its
 * realized gain or loss in the configured base currency. create validates the request, resolves a
 * rate snapshot per leg through resolveRate, saves the entity and publishes a
 * CurrencyExchangePostedEvent carrying the saved id. create, findAll and findInRange all map
 * entities through toDto, which reads the base currency fresh on each call and derives the gain or
 * loss from both legs' stored amounts and rates, so the figure is computed at read time rather
 * than stored.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.CurrencyExchangePostedEvent;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CurrencyExchangeDto;
import com.landabex.backend.dto.CurrencyExchangeRequest;
import com.landabex.backend.entity.CurrencyExchange;
import com.landabex.backend.repository.CurrencyExchangeRepository;
import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class CurrencyExchangeServiceImpl {

    private final CurrencyExchangeRepository repository;
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Source of the base currency, read on every call so a changed setting applies to later reads
     * and writes.
     */
    private final PackagedClientFeatures clientFeatures;
    /**
     * Consulted only when a non-base leg arrives without an explicit rate.
     */
    private final EffectiveRateService effectiveRateService;

    @Transactional
    public CurrencyExchangeDto create(CurrencyExchangeRequest req) {
        // The null checks must come first: the equalsIgnoreCase calls here and in resolveRate
        // would throw NullPointerException on a null currency.
        if (req.getFromCurrency() == null || req.getToCurrency() == null) {
            throw new IllegalArgumentException("fromCurrency and toCurrency are required");
        }
        // The comparison ignores case, so "usd" to "USD" is rejected. Because the legs differ, at
        // most one of them can match the base currency and be stored with a null rate.
        if (req.getFromCurrency().equalsIgnoreCase(req.getToCurrency())) {
            throw new IllegalArgumentException("fromCurrency and toCurrency must be different");
        }
        // compareTo ignores scale, so 0 and 0.00 are both rejected, as are negatives.
        if (req.getFromAmount() == null || req.getFromAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("fromAmount must be positive");
        }
        if (req.getToAmount() == null || req.getToAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new IllegalArgumentException("toAmount must be positive");
        }

        String base = clientFeatures.getBaseCurrency();

        // If a leg uses the base currency, no per-tx rate is stored.
        // Otherwise, snapshot the user-provided rate, falling back to the effective rate.
        BigDecimal fromRate = resolveRate(req.getFromCurrency(), req.getFromRate(), base);
        BigDecimal toRate   = resolveRate(req.getToCurrency(),   req.getToRate(),   base);

        CurrencyExchange ex = new CurrencyExchange();
        ex.setFromCurrency(req.getFromCurrency());
        ex.setFromAmount(req.getFromAmount());
        ex.setFromRate(fromRate);
        ex.setToCurrency(req.getToCurrency());
        ex.setToAmount(req.getToAmount());
        ex.setToRate(toRate);
        ex.setNote(req.getNote());
        // A missing date defaults to today in the server's default time zone.
        ex.setEffectiveDate(req.getEffectiveDate() != null ? req.getEffectiveDate() : LocalDate.now());

        CurrencyExchange saved = repository.save(ex);

        // Published after save so the event can carry the generated id. It is published inside
        // this transaction.
        eventPublisher.publishEvent(new CurrencyExchangePostedEvent(this, saved.getId()));

        // Uses the same mapping as the read methods, so the returned gain or loss matches what
        // later listings show.
        return toDto(saved, base);
    }

    @Transactional(readOnly = true)
    public List<CurrencyExchangeDto> findAll() {
        String base = clientFeatures.getBaseCurrency();
        // Newest effective date first, with ties on the same date ordered by newest creation time.
        return repository.findAllByOrderByEffectiveDateDescCreatedAtDesc().stream()
                .map(ex -> toDto(ex, base)).collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<CurrencyExchangeDto> findInRange(LocalDate from, LocalDate to) {
        String base = clientFeatures.getBaseCurrency();
        // Both bounds are passed as given; a Spring Data Between query includes both ends.
        return repository.findByEffectiveDateBetweenOrderByEffectiveDateDescCreatedAtDesc(from, to).stream()
                .map(ex -> toDto(ex, base)).collect(Collectors.toList());
    }

    // ── Internals ────────────────────────────────────────────────────────────────

    /**
     * Picks the rate to snapshot for a leg. If the leg is in the base currency
     * no rate is stored. If the user supplied an explicit rate, use it.
     * Otherwise fall back to the effective-rate service. If no rate is
     * available, reject.
     */
    private BigDecimal resolveRate(String currency, BigDecimal explicitRate, String base) {
        // A null rate is how the stored row marks a base-currency leg, and it is what toDto later
        // hands to the converter for that leg.
        if (currency.equalsIgnoreCase(base)) return null; // store NULL for base-currency legs
        // An explicit rate always takes priority over the effective rate.
        if (explicitRate != null) return explicitRate;
        BigDecimal effective = effectiveRateService.getEffectiveRate();
        if (effective == null) {
            // Thrown before anything is saved, so a failed lookup leaves no row and publishes no
            // event.
            throw new IllegalStateException(
                    "No exchange rate available for " + currency + " — provide one explicitly");
        }
        return effective;
    }

    private CurrencyExchangeDto toDto(CurrencyExchange ex, String base) {
        // Each leg is passed to CurrencyConverter.displayToBase with its own currency and stored
        // rate, so a base-currency leg goes in with its null rate.
        BigDecimal fromBase = CurrencyConverter.displayToBase(ex.getFromAmount(), base, ex.getFromCurrency(), ex.getFromRate());
        BigDecimal toBase   = CurrencyConverter.displayToBase(ex.getToAmount(),   base, ex.getToCurrency(),   ex.getToRate());
        // The to-leg's base value minus the from-leg's base value: if the from-leg comes to 100
        // and the to-leg to 103, the result is 3, and a negative result is a loss.
        BigDecimal gainLoss = toBase.subtract(fromBase);

        return CurrencyExchangeDto.builder()
                .id(ex.getId())
                .fromCurrency(ex.getFromCurrency())
                .fromAmount(ex.getFromAmount())
                .fromRate(ex.getFromRate())
                .toCurrency(ex.getToCurrency())
                .toAmount(ex.getToAmount())
                .toRate(ex.getToRate())
                .note(ex.getNote())
                .effectiveDate(ex.getEffectiveDate())
                .createdAt(ex.getCreatedAt())
                .realizedGainLoss(gainLoss)
                .build();
    }
}
