/*
 * Computes a base-currency FX gain or loss for an inclusive date range by adding two independent
 * figures: the signed FX differences summed from client and supplier balance adjustments, and a
 * cash figure that FxGainLossCalculator derives from opening and closing native balances, the
 * period's cash flows and an opening and closing rate. The three-argument entry point reads
 * closing balances as of the end date and delegates to the four-argument one; the all-time variant
 * passes current balances instead. closingRate and rateAsOf pick rates from the latest Sale or
 * Purchase stamp, and both reject any rate not above 1. No mutable state is held, so calls may run
 * in any order.
 */
package com.landabex.backend.service;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.util.CurrencyReportAggregator;
import com.landabex.backend.util.DbUtil;
import com.landabex.backend.util.FxGainLossCalculator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Computes the FX gain/(loss) figure in base currency for a date range.
 *
 * <h3>Cash picture (non-base currency only)</h3>
 * Only computed when a non-base currency is held at the close of the period.
 * Opening and closing native balances are valued at the opening and closing
 * rates, and the period's cash flows are taken into account by
 * {@link FxGainLossCalculator#cashFxGainLossBase}.
 *
 * <h3>Debt picture (Client + Supplier unified)</h3>
 * The sum of {@code fxDifferenceGain} recorded on client and supplier balance
 * adjustments within the range.
 *
 * <p>The result is the sum of both pictures.
 */
@Service
@RequiredArgsConstructor
public class FxGainLossService {

    /** Start of the all-time range; no opening balance is read for a range starting here. */
    public static final LocalDate ALL_TIME_START = LocalDate.of(2000, 1, 1);

    /**
     * Supplies native balances keyed by currency code, either as of a given date or, through the
     * no-argument call, as they stand now.
     */
    private final DashboardService dashboardService;
    private final CashCollectedService cashCollectedService;
    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final ClientBalanceAdjustmentRepository clientBalanceAdjustmentRepository;
    private final SupplierBalanceAdjustmentRepository supplierBalanceAdjustmentRepository;
    private final PackagedClientFeatures clientFeatures;
    private final EffectiveRateService effectiveRateService;

    /**
     * Every field in this pattern is fixed-width and zero-padded, so for two stamps in this form,
     * string order is the same as time order.
     */
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Base-currency FX gain/(loss) for the period, using the closing native balances
     * as of {@code endDate}. {@code todaysRate} is used as the current rate when it is
     * above 1; otherwise the effective rate is used. The
     * {@link #fxGainLossBase(LocalDate, LocalDate, BigDecimal, Map)} overload lets
     * callers that already hold closing balances pass them in.
     */
    public BigDecimal fxGainLossBase(LocalDate startDate, LocalDate endDate, BigDecimal todaysRate) {
        // Closing balances are read as of endDate and then passed on unchanged.
        return fxGainLossBase(startDate, endDate, todaysRate, dashboardService.getSafeBalanceNativeByCurrency(endDate));
    }

    /**
     * closingNative may be null; a null map, or one whose keys are all the base currency, skips
     * the cash figure and returns only the debt figure.
     */
    public BigDecimal fxGainLossBase(LocalDate startDate, LocalDate endDate, BigDecimal todaysRate,
                                     Map<String, BigDecimal> closingNative) {
        String base = clientFeatures.getBaseCurrency();

        // ── debt picture (Client + Supplier unified) ───────────────
        // Σ fxDifferenceGain from client and supplier adjustments in the range
        // (signed: + gain, − loss). Always runs, whether or not cash is held.
        LocalDate endExclusive = endDate.plusDays(1);
        // The upper bound is exclusive and set to the day after endDate, so adjustments dated on
        // endDate still count; a range of 1–31 March queries [1 March, 1 April). A null sum from
        // either repository counts as zero, so null plus −12.50 gives −12.50.
        BigDecimal debtFx = orZero(clientBalanceAdjustmentRepository
                .sumFxDifferenceGainInRange(startDate, endExclusive))
                .add(orZero(supplierBalanceAdjustmentRepository
                        .sumFxDifferenceGainInRange(startDate, endExclusive)));

        // ── cash picture (non-base currency held only) ─────────────
        // Driven by the closing balances map: runs only when it holds a
        // currency other than the base currency.
        boolean foreignCash = closingNative != null
                && closingNative.keySet().stream().anyMatch(cur -> !base.equals(cur));
        // Stays zero unless foreign cash is held and a closing rate can be found.
        BigDecimal cashFx = BigDecimal.ZERO;
        if (foreignCash) {
            BigDecimal closingRate = closingRate(endDate, todaysRate);
            // When no closing rate is available, the cash figure is left at zero rather than
            // computed from a missing rate.
            if (closingRate != null) {
                // A range starting at ALL_TIME_START has no prior day to read an
                // opening balance from, so opening native is empty. The opening rate
                // falls back to the closing rate when no dated rate exists.
                LocalDate openingDate = startDate.minusDays(1);
                // Opening balances are read as of the day before startDate. For a range starting
                // exactly at ALL_TIME_START, an empty map stands for opening balances of zero.
                Map<String, BigDecimal> openingNative =
                        startDate.isAfter(ALL_TIME_START)
                                ? dashboardService.getSafeBalanceNativeByCurrency(openingDate) : Map.of();
                // closingRate is the fallback, so when no Sale or Purchase stamp exists on or
                // before openingDate, the opening and closing rates are equal.
                BigDecimal openingRate = rateAsOf(openingDate, closingRate);
                // Flows run from midnight at the start of startDate to midnight after endDate.
                // Passing base for both currency arguments and a rate of ONE keeps the result in
                // base currency.
                BigDecimal flowsBase = cashCollectedService.getCashCollected(
                        startDate.atStartOfDay(), endExclusive.atStartOfDay(), base, base, BigDecimal.ONE);
                cashFx = FxGainLossCalculator.cashFxGainLossBase(
                        openingNative, closingNative, openingRate, closingRate, flowsBase, base);
            }
        }
        // Debt and cash figures are signed, so a cash loss can offset a debt gain.
        return cashFx.add(debtFx);
    }

    /**
     * All-time FX gain/(loss) in base currency, from {@link #ALL_TIME_START} to today,
     * using the current closing balances and the effective rate as the current rate.
     */
    public BigDecimal allTimeFxGainLossBase() {
        // endDate is today, so closingRate never takes the historical branch here.
        LocalDate today = LocalDate.now();
        // A null todaysRate makes closingRate use the effective rate, and the no-argument balance
        // call gives current balances rather than balances read as of a date.
        return fxGainLossBase(ALL_TIME_START, today, null, dashboardService.getSafeBalanceNativeByCurrency());
    }

    /**
     * Period's closing rate: the caller's rate when it is above 1, else the effective
     * rate; for an end date before today, the latest recorded rate on or before
     * {@code endDate} is used instead, falling back to that rate.
     */
    public BigDecimal closingRate(LocalDate endDate, BigDecimal todaysRate) {
        // A rate is taken from the caller only when it is above 1; null, 1 or 0.95 all switch to
        // the effective rate.
        BigDecimal today = (todaysRate != null && todaysRate.compareTo(BigDecimal.ONE) > 0)
                ? todaysRate : effectiveRateService.getEffectiveRate();
        // For a past end date the stamped rate on or before that date wins, with today's rate used
        // only as the fallback. For today or a later date, today's rate is used directly.
        return endDate.isBefore(LocalDate.now()) ? rateAsOf(endDate, today) : today;
    }

    /**
     * Rate for a historical date: the most recent rate stamped on or before
     * {@code date} across the Sale/Purchase records, used when it is above 1;
     * otherwise {@code fallback}. Timestamps are compared in
     * {@code yyyy-MM-dd HH:mm:ss} form against the start of the following day.
     */
    public BigDecimal rateAsOf(LocalDate date, BigDecimal fallback) {
        // For date D the cutoff is D+1 at 00:00:00, so stamps at any time on D fall before it.
        String endExclusive = LocalDateTime.of(date.plusDays(1), LocalTime.MIDNIGHT).format(DT_FMT);
        // Each row is read as [stamp, rate]; firstRowOrNull yields null when the query returns
        // nothing.
        Object[] sale = CurrencyReportAggregator.firstRowOrNull(saleRepository.findLatestCurrencyRateBefore(endExclusive));
        Object[] purchase = CurrencyReportAggregator.firstRowOrNull(purchaseRepository.findLatestCurrencyRateBefore(endExclusive));
        // Take the later of the two stamps.
        Object[] latest = sale;
        // Purchase replaces sale only when its stamp is strictly later, so on equal stamps the
        // sale rate is kept.
        if (purchase != null && (latest == null
                || String.valueOf(purchase[0]).compareTo(String.valueOf(latest[0])) > 0)) {
            latest = purchase;
        }
        // A row whose rate column is null falls back just as a missing row does.
        if (latest != null && latest[1] != null) {
            BigDecimal r = DbUtil.toDecimal(latest[1]);
            // A stored rate of 1 or less, or one DbUtil cannot convert, gives the fallback.
            return (r != null && r.compareTo(BigDecimal.ONE) > 0) ? r : fallback;
        }
        return fallback;
    }

    private static BigDecimal orZero(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }
}
