/*
 * Builds the figures behind the dashboard, the safe (vault) balance, the daily cash drawer and the
 * onboarding checklist. It reads aggregate rows from many repositories and combines them in Java
 * with BigDecimal arithmetic. Row queries return Object[] tuples that are unpacked by column
 * index, and a null currency mode falls back to the base currency from PackagedClientFeatures.
 * Amounts move between base and display currency through CurrencyConverter,
 * CurrencyReportAggregator, LineRevenueAggregator and InventoryValuation. The two heaviest
 * results, dashboard stats and business metrics, are kept in memory per display currency and rate
 * for ten seconds and are cleared whenever a listed write event commits; the other public methods
 * compute fresh on every call.
 */
package com.landabex.backend.service;

import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.event.BalanceAdjustmentPostedEvent;
import com.landabex.accounting.event.CostAdjustmentPostedEvent;
import com.landabex.accounting.event.CurrencyExchangePostedEvent;
import com.landabex.accounting.event.ExpenseCancelledEvent;
import com.landabex.accounting.event.ExpenseEditedEvent;
import com.landabex.accounting.event.ExpensePostedEvent;
import com.landabex.accounting.event.ManufacturingOrderPostedEvent;
import com.landabex.accounting.event.PaymentCancelledEvent;
import com.landabex.accounting.event.PaymentPostedEvent;
import com.landabex.accounting.event.PaymentSupplierChangedEvent;
import com.landabex.accounting.event.PurchaseCancelledEvent;
import com.landabex.accounting.event.PurchaseEditedEvent;
import com.landabex.accounting.event.PurchasePostedEvent;
import com.landabex.accounting.event.SaleCancelledEvent;
import com.landabex.accounting.event.SaleEditedEvent;
import com.landabex.accounting.event.SalePostedEvent;
import com.landabex.accounting.event.ShareholderTransactionPostedEvent;
import com.landabex.accounting.event.StockAdjustmentPostedEvent;
import com.landabex.accounting.event.SupplierBalanceAdjustmentPostedEvent;
import com.landabex.accounting.repository.FixedAssetRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.BusinessMetricsDto;
import com.landabex.backend.dto.CashDrawerDto;
import com.landabex.backend.dto.DashboardStatsDto;
import com.landabex.backend.dto.OnboardingStatusDto;
import com.landabex.backend.dto.SafeBalanceByCurrencyDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.mapper.SaleMapper;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ConsignmentSettlementRepository;
import com.landabex.backend.repository.CurrencyExchangeRepository;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleItemRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.CurrencyReportAggregator;
import com.landabex.backend.util.DbUtil;
import com.landabex.backend.util.InventoryValuation;
import com.landabex.backend.util.LineRevenueAggregator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Spring service whose final fields are filled by the Lombok-generated constructor. The only
 * mutable state is the two cache maps, which all request threads share and which therefore use
 * ConcurrentHashMap.
 */
@Service
@RequiredArgsConstructor
public class DashboardService {

    /**
     * Repositories below return either scalar sums, which are often nullable and are zeroed at the
     * call sites, or lists of Object[] rows whose columns each caller reads by position. A change
     * to a query's select list must therefore be matched where its rows are unpacked here.
     */
    private final SaleRepository saleRepository;
    private final SaleItemRepository saleItemRepository;
    private final ProductRepository productRepository;
    private final ExpenseRepository expenseRepository;
    private final PurchaseRepository purchaseRepository;
    private final ClientRepository clientRepository;
    private final SupplierRepository supplierRepository;
    private final PaymentRepository paymentRepository;
    private final StockAdjustmentRepository stockAdjustmentRepository;
    private final ConsignmentSettlementRepository consignmentSettlementRepository;
    private final ExpiryAlertService expiryAlertService;
    /**
     * Source of the base currency, which is read on every call rather than stored, so a different
     * value returned there is picked up by the next uncached computation.
     */
    private final PackagedClientFeatures clientFeatures;
    private final CategoryRepository categoryRepository;
    private final CurrencyExchangeRepository currencyExchangeRepository;
    /**
     * Supplies the effective exchange rate used for inventory valuation, and for the vault total
     * when the caller's rate is 1.
     */
    private final EffectiveRateService effectiveRateService;
    /**
     * Computes today's cash collected for both cached dashboard results.
     */
    private final CashCollectedService cashCollectedService;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    private final FixedAssetRepository fixedAssetRepository;
    private final ClientBalanceAdjustmentRepository clientBalanceAdjustmentRepository;
    private final SupplierBalanceAdjustmentRepository supplierBalanceAdjustmentRepository;

    // ──────────────────────────────────────────────────────────
    //  String-based date helpers
    // ──────────────────────────────────────────────────────────

    private static final DateTimeFormatter DT_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Formats to the yyyy-MM-dd HH:mm:ss text that the string-based repository queries compare
     * against, so midnight renders with time 00:00:00. LocalTime.MAX keeps only its seconds here,
     * so the end-of-day bound renders as 23:59:59 with the nanoseconds dropped.
     */
    private static String dtStr(LocalDateTime dt) {
        return dt.format(DT_FMT);
    }

    // ──────────────────────────────────────────────────────────
    //  10-second cached dashboard results.
    //  Each endpoint's computed value is cached per (currency, rate)
    //  for 10 seconds so repeat calls hit memory instead of the DB.
    //
    //  Event-driven invalidation: write services publish domain
    //  events (sale, purchase, payment, expense, etc.). The single
    //  @TransactionalEventListener below catches all of them and
    //  drops both caches. AFTER_COMMIT phase runs the invalidation
    //  only if the underlying write committed; fallbackExecution
    //  makes it still fire when no transaction is active.
    // ──────────────────────────────────────────────────────────
    private static final long DASHBOARD_CACHE_TTL_MS = 10_000L;

    /**
     * Immutable pairing of a computed result with the wall-clock millisecond at which its lookup
     * started. Expired entries are never removed; they are only replaced by the next computation
     * for the same key or dropped by the listener.
     */
    private static final class CacheEntry<T> {
        final T value;
        final long computedAtMs;
        CacheEntry(T value, long computedAtMs) {
            this.value = value;
            this.computedAtMs = computedAtMs;
        }
    }

    /**
     * Per-key cache for getDashboardStats, with keys from cacheKey and values valid for
     * DASHBOARD_CACHE_TTL_MS after they were stored.
     */
    private final ConcurrentHashMap<String, CacheEntry<DashboardStatsDto>> dashboardStatsCache
            = new ConcurrentHashMap<>();
    /**
     * Same scheme for getBusinessMetrics, kept in its own map so the two results never collide on
     * equal keys.
     */
    private final ConcurrentHashMap<String, CacheEntry<BusinessMetricsDto>> businessMetricsCache
            = new ConcurrentHashMap<>();

    /**
     * Builds the key from the currency and the rate's normalised text, so rates of 1.50 and 1.5
     * both give the key USD|1.5. A null rate becomes the literal null, and a null currency is also
     * concatenated as null. A call without a currency is therefore cached apart from an explicit
     * base-currency call, even though both compute against the base currency.
     */
    private static String cacheKey(String displayCurrency, BigDecimal todaysRate) {
        return displayCurrency + "|" + (todaysRate != null ? todaysRate.stripTrailingZeros().toPlainString() : "null");
    }

    /**
     * Single listener for all dashboard cache invalidation. Each listed
     * domain event corresponds to a write that changes aggregates the
     * dashboard reads; the caches are dropped wholesale on any qualifying
     * commit.
     */
    @TransactionalEventListener(
            phase = TransactionPhase.AFTER_COMMIT,
            fallbackExecution = true,
            classes = {
                    SalePostedEvent.class,
                    SaleEditedEvent.class,
                    SaleCancelledEvent.class,
                    PurchasePostedEvent.class,
                    PurchaseEditedEvent.class,
                    PurchaseCancelledEvent.class,
                    PaymentPostedEvent.class,
                    PaymentCancelledEvent.class,
                    PaymentSupplierChangedEvent.class,
                    ExpensePostedEvent.class,
                    ExpenseEditedEvent.class,
                    ExpenseCancelledEvent.class,
                    CurrencyExchangePostedEvent.class,
                    ShareholderTransactionPostedEvent.class,
                    BalanceAdjustmentPostedEvent.class,
                    SupplierBalanceAdjustmentPostedEvent.class,
                    StockAdjustmentPostedEvent.class,
                    CostAdjustmentPostedEvent.class,
                    ManufacturingOrderPostedEvent.class
            })
    public void invalidateDashboardCachesOnWrite() {
        // Drops every key in both maps, whatever currency or rate it was computed for. Because the
        // listener runs after commit, a write that rolls back leaves the cache untouched, and
        // reads keep getting the old figure until it ages out.
        dashboardStatsCache.clear();
        businessMetricsCache.clear();
    }

    // ──────────────────────────────────────────────────────────
    //  Reusable cost sum
    // ──────────────────────────────────────────────────────────

    /**
     * Returns the cost of goods sold for a date range, accumulated per line
     * from {@link com.landabex.backend.repository.SaleItemRepository#findLineItemsInRange}
     * and converted to the display currency.
     */
    private BigDecimal sumCostForRange(LocalDateTime start, LocalDateTime end,
                                       String base, String display, BigDecimal todaysRate) {
        // The accumulator collects per-line cost; LineRevenueAggregator decides how each line's
        // sale type, currency mode and rate affect the running totals.
        LineRevenueAggregator.Accumulator acc = new LineRevenueAggregator.Accumulator();
        // This query takes string bounds, so start and end go through dtStr. The column positions
        // read below (6, 10, 13 and 14) must match that query's select list.
        for (Object[] row : saleItemRepository.findLineItemsInRange(dtStr(start), dtStr(end))) {
            String saleType = (String) row[6];
            // A null line cost becomes zero, so a line without a recorded cost adds nothing
            // instead of failing.
            BigDecimal lineCost = DbUtil.toDecimalOrZero(row[13]);
            String currencyMode = (String) row[10];
            // A missing sale rate stays null rather than zero, which leaves the accumulator to
            // decide how that line is converted.
            BigDecimal saleCurrencyRate = row[14] != null ? DbUtil.toDecimal(row[14]) : null;
            LineRevenueAggregator.accumulateCost(acc,
                    saleType, lineCost,
                    currencyMode, saleCurrencyRate,
                    base, display);
        }
        // The accumulator was fed only costs, yet its total is read through getRevenue, which
        // folds the collected amounts into one figure using base, display and todaysRate.
        return acc.getRevenue(base, display, todaysRate);
    }


    /**
     * Inventory cost value, normalised to base currency. Pulls raw rows from
     * {@link com.landabex.backend.repository.ProductRepository#findValuationRows()}
     * so the BigDecimal multiplication happens in Java.
     */
    public BigDecimal getInventoryCostValue() {
        // The effective rate drives the conversion, not a caller-supplied rate, so this value does
        // not move with the dashboard's chosen display rate.
        BigDecimal rate = effectiveRateService.getEffectiveRate();
        String base = clientFeatures.getBaseCurrency();
        // Columns 0, 1 and 2 of each valuation row are the inputs InventoryValuation multiplies
        // and converts. computeBusinessMetrics uses the same column layout for its selling-price
        // and dead-stock rows.
        return InventoryValuation.sumInBase(productRepository.findValuationRows(), 0, 1, 2, base, rate);
    }

    /**
     * Lifetime safe/vault balance in base currency.
     * IN side  : sales cash collected + payments(IN) + shareholder contributions
     *            + supplier cash refunds + net currency exchanges
     * OUT side : purchases paid + payments(OUT) + expenses + shareholder withdrawals
     *            + client cash refunds
     */
    public BigDecimal getTotalSafeBalanceBase() {
        // Each lifetime sum may come back null when its table has no matching rows; the chained
        // expression below treats every null as zero.
        BigDecimal allTimeSalesCash   = saleRepository.findAllTimeCashCollected();
        BigDecimal allTimePurchasesPaid = purchaseRepository.sumAllPaidAmount();
        // Payments are split by direction with the same base-amount query, IN added and OUT
        // subtracted.
        BigDecimal allTimePaymentsIn   = paymentRepository.sumBaseAmountByType(Payment.PaymentType.IN);
        BigDecimal allTimePaymentsOut  = paymentRepository.sumBaseAmountByType(Payment.PaymentType.OUT);
        BigDecimal allTimeExpenses      = expenseRepository.sumAllBaseAmounts();
        // Shareholder flows are split by type with the same query: contributions add to the safe
        // and withdrawals take from it.
        BigDecimal allTimeShareholderContributions =
                shareholderTransactionRepository.sumBaseAmountByType(
                        com.landabex.accounting.entity.ShareholderTransaction.Type.CONTRIBUTION);
        BigDecimal allTimeShareholderWithdrawals =
                shareholderTransactionRepository.sumBaseAmountByType(
                        com.landabex.accounting.entity.ShareholderTransaction.Type.WITHDRAWAL);
        // Cash refunds recorded on manual balance adjustments: a client refund leaves the safe and
        // a supplier refund enters it.
        BigDecimal clientCashRefunds  = clientBalanceAdjustmentRepository.sumCashRefundBase();
        BigDecimal supplierCashRefunds = supplierBalanceAdjustmentRepository.sumCashRefundBase();

        // Worked example in base units: sales cash 1000, payments in 200, purchases paid 400,
        // payments out 50, expenses 100, contributions 500, withdrawals 0, client refunds 30,
        // supplier refunds 10 and exchange net −5. Traced through the chain, 1000 + 200 − 400 − 50
        // − 100 + 500 − 0 − 30 + 10 − 5 gives 1125.
        return (allTimeSalesCash != null ? allTimeSalesCash : BigDecimal.ZERO)
                .add(allTimePaymentsIn != null ? allTimePaymentsIn : BigDecimal.ZERO)
                .subtract(allTimePurchasesPaid != null ? allTimePurchasesPaid : BigDecimal.ZERO)
                .subtract(allTimePaymentsOut != null ? allTimePaymentsOut : BigDecimal.ZERO)
                .subtract(allTimeExpenses != null ? allTimeExpenses : BigDecimal.ZERO)
                .add(allTimeShareholderContributions != null ? allTimeShareholderContributions : BigDecimal.ZERO)
                .subtract(allTimeShareholderWithdrawals != null ? allTimeShareholderWithdrawals : BigDecimal.ZERO)
                .subtract(clientCashRefunds != null ? clientCashRefunds : BigDecimal.ZERO)
                .add(supplierCashRefunds != null ? supplierCashRefunds : BigDecimal.ZERO)
                .add(sumCurrencyExchangeNetBase());
    }

    /**
     * Σ (toAmount in base) − Σ (fromAmount in base) across all currency exchanges.
     */
    private BigDecimal sumCurrencyExchangeNetBase() {
        // Each exchange moves value out of one currency and into another. Converting both legs to
        // base and taking the to leg minus the from leg leaves only the difference the exchange
        // created in base terms.
        String base = clientFeatures.getBaseCurrency();
        BigDecimal net = BigDecimal.ZERO;
        // Raw rows so each leg is converted once from its own amount, currency and rate.
        for (Object[] row : currencyExchangeRepository.findAllRawRows()) {
            String fromCcy = (String) row[0];
            // A null leg amount counts as zero, while a null rate is kept as null for
            // displayToBase to handle.
            BigDecimal fromAmt = com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]);
            BigDecimal fromRate = row[2] != null ? com.landabex.backend.util.DbUtil.toDecimal(row[2]) : null;
            String toCcy = (String) row[3];
            BigDecimal toAmt = com.landabex.backend.util.DbUtil.toDecimalOrZero(row[4]);
            BigDecimal toRate = row[5] != null ? com.landabex.backend.util.DbUtil.toDecimal(row[5]) : null;
            // Both legs go through displayToBase, each with its own currency and the rate stored
            // on that leg.
            BigDecimal fromBase = com.landabex.backend.util.CurrencyConverter.displayToBase(fromAmt, base, fromCcy, fromRate);
            BigDecimal toBase = com.landabex.backend.util.CurrencyConverter.displayToBase(toAmt, base, toCcy, toRate);
            // For example, if the from leg converts to 100 in base and the to leg to 98, the net
            // drops by 2. With no exchange rows the result stays zero.
            net = net.add(toBase).subtract(fromBase);
        }
        return net;
    }

    /**
     * Per-currency breakdown of all-time cash flows.
     * Key   = currency mode string (e.g. "USD", "IQD")
     * Value = net native flow for that currency across all time
     *         (positive = net inflow, negative = net outflow).
     *
     * Flows use their native amounts per currency; currency exchanges use
     * raw from/to amounts. Missing currency modes fall back to the base currency.
     */
    public Map<String, BigDecimal> getSafeBalanceNativeByCurrency() {
        // Results go into an insertion-ordered map, so currencies appear in the order they are
        // first met: sales currencies first, then those seen only in later flows.
        String baseCcy = clientFeatures.getBaseCurrency();
        Map<String, BigDecimal> byCurrency = new java.util.LinkedHashMap<>();

        // IN — sales cash collected net of refunds
        for (Object[] row : saleRepository.findAllTimeCashCollectedByCurrency(baseCcy)) {
            // A null currency mode is treated as base, which merges untyped rows into the base
            // entry instead of a null key.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal col = com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]);
            BigDecimal ref = com.landabex.backend.util.DbUtil.toDecimalOrZero(row[2]);
            // Collected minus refunded is merged in; for example, 500 collected and 20 refunded in
            // USD adds 480 to the USD entry. Merging with add sums a currency that repeats across
            // rows or across the flows below.
            byCurrency.merge(mode, col.subtract(ref), BigDecimal::add);
        }

        // IN — payments received
        for (Object[] row : paymentRepository.sumTotalAmountByTypeAllTime(Payment.PaymentType.IN)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            // Payments received add their native amount under their own currency.
            byCurrency.merge(mode, amt, BigDecimal::add);
        }

        // OUT — purchases paid (lifetime, raw amount)
        for (Object[] row : purchaseRepository.sumAllPaidAmountByCurrency()) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            // Outflows are merged as negatives, so one map holds a single running net per
            // currency.
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        // OUT — payments paid
        for (Object[] row : paymentRepository.sumTotalAmountByTypeAllTime(Payment.PaymentType.OUT)) {
            // Outgoing payments are negated under their own currency.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        // OUT — expenses (raw amount, respecting currencyMode)
        for (Object[] row : expenseRepository.sumAllExpensesByCurrency()) {
            // Expenses are subtracted in the currency they were recorded in, with no conversion.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        // OUT + IN — currency exchanges (fromCurrency goes out, toCurrency comes in)
        for (Object[] row : currencyExchangeRepository.sumByFromCurrency()) {
            // An exchange touches two entries. The from-side total is subtracted from its currency
            // here, and the next loop adds the to-side total to its own currency. Exchanging 100
            // of one currency for 150 of another therefore moves −100 and +150, not a converted
            // difference.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }
        for (Object[] row : currencyExchangeRepository.sumByToCurrency()) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt, BigDecimal::add);
        }

        // IN — shareholder contributions (deposit into vault)
        for (Object[] row : shareholderTransactionRepository.sumTotalAmountByTypeAllTime(
                com.landabex.accounting.entity.ShareholderTransaction.Type.CONTRIBUTION)) {
            // Contributions add under their own currency; the withdrawal loop that follows
            // subtracts under its own currency.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt, BigDecimal::add);
        }

        // OUT — shareholder withdrawals (pull out of vault)
        for (Object[] row : shareholderTransactionRepository.sumTotalAmountByTypeAllTime(
                com.landabex.accounting.entity.ShareholderTransaction.Type.WITHDRAWAL)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        // OUT — fixed-asset purchases (paid from vault)
        for (Object[] row : fixedAssetRepository.sumPurchaseCostByCurrency()) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            // Zero costs are skipped, so a currency with only zero-cost assets does not gain an
            // empty entry.
            if (amt.signum() != 0) byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        // IN — fixed-asset disposal proceeds (cash into vault, booked in base currency)
        BigDecimal fixedAssetDisposalProceeds = fixedAssetRepository.sumDisposalProceedsForAllAssets();
        // Disposal proceeds arrive as one scalar with no currency column and always go to the base
        // entry; null or zero adds nothing.
        if (fixedAssetDisposalProceeds != null && fixedAssetDisposalProceeds.signum() != 0) {
            byCurrency.merge(baseCcy, fixedAssetDisposalProceeds, BigDecimal::add);
        }

        // OUT — manual client balance adjustments that recorded CASH refunds
        // (paid to the client out of the safe).
        for (Object[] row : clientBalanceAdjustmentRepository.sumCashRefundByCurrency()) {
            // Client cash refunds are negated because the safe paid them out.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            byCurrency.merge(mode, DbUtil.toDecimalOrZero(row[1]).negate(), BigDecimal::add);
        }

        // IN — manual supplier balance adjustments that recorded CASH refunds
        // (received from the supplier into the safe).
        for (Object[] row : supplierBalanceAdjustmentRepository.sumCashRefundByCurrency()) {
            // Supplier cash refunds are added without negation because the safe received them.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            byCurrency.merge(mode, DbUtil.toDecimalOrZero(row[1]), BigDecimal::add);
        }

        // Round every per-currency entry to 2 dp.
        byCurrency.replaceAll((mode, amt) -> amt.setScale(2, java.math.RoundingMode.HALF_UP));
        // Entries were rounded to two places with HALF_UP just above, so 10.005 becomes 10.01. A
        // currency whose flows cancel out stays in the map as 0.00.
        return byCurrency;
    }

    /**
     * Bounded version of {@link #getSafeBalanceNativeByCurrency()}: returns the
     * per-currency vault net as of {@code endInclusive} only (currency split
     * intact, never collapsed to base).
     */
    public Map<String, BigDecimal> getSafeBalanceNativeByCurrency(LocalDate endInclusive) {
        // Mirrors the lifetime method bucket for bucket but bounds every query at the end of
        // endInclusive. Depending on the query, the bound is passed as a formatted string, a
        // LocalDateTime or the LocalDate itself.
        String baseCcy = clientFeatures.getBaseCurrency();
        Map<String, BigDecimal> byCurrency = new java.util.LinkedHashMap<>();
        // Exclusive bound for the string-based queries is the start of the following day. For day
        // D, every row stamped before D+1 at 00:00:00 counts, which includes the whole of D.
        String endExclusive = dtStr(endInclusive.plusDays(1).atStartOfDay());

        for (Object[] row : saleRepository.findCashCollectedByCurrencyUpTo(baseCcy, endExclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal col = com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]);
            BigDecimal ref = com.landabex.backend.util.DbUtil.toDecimalOrZero(row[2]);
            byCurrency.merge(mode, col.subtract(ref), BigDecimal::add);
        }

        // Payment queries take the same next-midnight bound, as a LocalDateTime instead of a
        // string.
        for (Object[] row : paymentRepository.sumTotalAmountByTypeUpTo(
                Payment.PaymentType.IN, endInclusive.plusDays(1).atStartOfDay())) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt, BigDecimal::add);
        }

        // Purchases paid up to the cut-off are subtracted per currency, as in the lifetime method.
        for (Object[] row : purchaseRepository.sumPaidAmountByCurrencyUpTo(endExclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        for (Object[] row : paymentRepository.sumTotalAmountByTypeUpTo(
                Payment.PaymentType.OUT, endInclusive.plusDays(1).atStartOfDay())) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        for (Object[] row : expenseRepository.sumExpensesByCurrencyUpTo(endExclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        // Exchange, shareholder, fixed-asset and cash-refund queries receive endInclusive as a
        // LocalDate, so the inclusive cut-off is applied inside each of those queries.
        for (Object[] row : currencyExchangeRepository.sumByFromCurrencyUpTo(endInclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }
        for (Object[] row : currencyExchangeRepository.sumByToCurrencyUpTo(endInclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt, BigDecimal::add);
        }

        for (Object[] row : shareholderTransactionRepository.sumTotalAmountByTypeUpTo(
                com.landabex.accounting.entity.ShareholderTransaction.Type.CONTRIBUTION, endInclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt, BigDecimal::add);
        }
        for (Object[] row : shareholderTransactionRepository.sumTotalAmountByTypeUpTo(
                com.landabex.accounting.entity.ShareholderTransaction.Type.WITHDRAWAL, endInclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            byCurrency.merge(mode, amt.negate(), BigDecimal::add);
        }

        // Zero purchase costs are skipped, as in the lifetime method.
        for (Object[] row : fixedAssetRepository.sumPurchaseCostByCurrencyUpTo(endInclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            java.math.BigDecimal amt = com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]);
            if (amt.signum() != 0) byCurrency.merge(mode, amt.negate(), java.math.BigDecimal::add);
        }

        // Proceeds again go to the base entry only, and null or zero is skipped.
        java.math.BigDecimal fixedAssetDisposalProceeds = fixedAssetRepository.sumDisposalProceedsUpTo(endInclusive);
        if (fixedAssetDisposalProceeds != null && fixedAssetDisposalProceeds.signum() != 0) {
            byCurrency.merge(baseCcy, fixedAssetDisposalProceeds, java.math.BigDecimal::add);
        }

        // Same cash-refund buckets as the unbounded path, bounded by the end date.
        for (Object[] row : clientBalanceAdjustmentRepository.sumCashRefundByCurrencyUpTo(endInclusive)) {
            // Client refunds are negated and supplier refunds added, with the same signs as the
            // lifetime method.
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            byCurrency.merge(mode, com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]).negate(), BigDecimal::add);
        }
        for (Object[] row : supplierBalanceAdjustmentRepository.sumCashRefundByCurrencyUpTo(endInclusive)) {
            String mode = row[0] != null ? (String) row[0] : baseCcy;
            byCurrency.merge(mode, com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]), BigDecimal::add);
        }
        // Same two-place HALF_UP rounding as the lifetime map.
        byCurrency.replaceAll((mode, amt) -> amt.setScale(2, java.math.RoundingMode.HALF_UP));
        return byCurrency;
    }

    public DashboardStatsDto getDashboardStats(String displayCurrency, BigDecimal todaysRate) {
        // Read-through cache: a hit younger than ten seconds is returned as is; otherwise the
        // stats are recomputed and stored. System.currentTimeMillis is read once and serves both
        // the age check and the new entry's timestamp.
        String key = cacheKey(displayCurrency, todaysRate);
        CacheEntry<DashboardStatsDto> cached = dashboardStatsCache.get(key);
        long now = System.currentTimeMillis();
        // Age is measured from when the lookup started. For example, an entry stored at t=1000 ms
        // serves requests up to t=10999 and is recomputed at t=11000.
        if (cached != null && (now - cached.computedAtMs) < DASHBOARD_CACHE_TTL_MS) {
            return cached.value;
        }
        // Two callers that miss the same key at once each compute the stats, and no lock is held;
        // the later put replaces the earlier one.
        DashboardStatsDto computed = computeDashboardStats(displayCurrency, todaysRate);
        dashboardStatsCache.put(key, new CacheEntry<>(computed, now));
        return computed;
    }

    private DashboardStatsDto computeDashboardStats(String displayCurrency, BigDecimal todaysRate) {
        // A null display currency falls back to base and a null rate to 1, so a call without
        // arguments computes against the base currency at rate 1.
        String base = clientFeatures.getBaseCurrency();
        String display = displayCurrency != null ? displayCurrency : base;
        BigDecimal rate = todaysRate != null ? todaysRate : BigDecimal.ONE;

        // Lifetime revenue adds consignment commissions to sales revenue, and profit is that minus
        // lifetime cost of goods. No currency conversion is applied to these three values here.
        BigDecimal totalRevenue = saleRepository.findTotalRevenue().orElse(BigDecimal.ZERO)
                .add(consignmentSettlementRepository.sumCommissionAllTime());
        BigDecimal totalCost    = saleItemRepository.findTotalCost().orElse(BigDecimal.ZERO);
        BigDecimal totalProfit  = totalRevenue.subtract(totalCost);
        long totalSales         = saleRepository.countActiveSales();

        // LocalDate.now uses the system default clock and time zone, so today depends on the
        // server's zone setting.
        LocalDate today        = LocalDate.now();
        LocalDateTime startOfDay = today.atStartOfDay();
        // LocalTime.MAX makes today's window reach the last nanosecond of the day.
        LocalDateTime endOfDay   = today.atTime(LocalTime.MAX);

        // Today cash collected comes from CashCollectedService so the same
        // cash rule is enforced in one place.
        BigDecimal todayCashCollected = cashCollectedService.getCashCollected(startOfDay, endOfDay, base, display, rate);
        // May be null when there are no credit sales today; the DTO construction below substitutes
        // zero.
        BigDecimal todayCreditSales      = saleRepository.findDailyCreditSales(startOfDay, endOfDay);

        // Lifetime calculations for total metrics
        BigDecimal totalWastageCost = stockAdjustmentRepository.calculateTotalWastageCostAllTime();
        // Both stock-adjustment totals are lifetime sums and may be null; they are zeroed when the
        // DTO is built.
        BigDecimal totalInventoryGain = stockAdjustmentRepository.calculateTotalInventoryGainAllTime();

        // ── Safe Balance: per-currency native amounts ──
        // Both the collapsed total and the per-currency list come from one
        // native map. A rate of 1 falls back to the effective rate for the
        // collapsed total.
        Map<String, BigDecimal> currencyNet = getSafeBalanceNativeByCurrency();
        // compareTo is used rather than equals, so 1, 1.0 and 1.00 all count as one and switch to
        // the effective rate. Since a null rate was defaulted to 1 above, a call without a rate
        // also gets the effective rate for the vault total.
        BigDecimal vaultRate = rate.compareTo(BigDecimal.ONE) != 0
                ? rate
                : effectiveRateService.getEffectiveRate();
        // The per-currency map is folded into one safe total using the base currency, the display
        // currency and vaultRate.
        BigDecimal totalSafeBalance = CurrencyReportAggregator
                .combineCurrentHoldingsByCurrency(currencyNet, base, display, vaultRate);
        // Currencies whose rounded net lies within 0.001 of zero are left out of the list, so 0.00
        // is dropped while 0.01 or −0.01 stays. The collapsed total above is still built from the
        // unfiltered map.
        java.util.List<SafeBalanceByCurrencyDto> safeBalanceByCurrency = currencyNet.entrySet().stream()
                .filter(e -> e.getValue().abs().compareTo(BigDecimal.valueOf(0.001)) > 0)
                .map(e -> new SafeBalanceByCurrencyDto(e.getKey(), e.getValue()))
                .collect(java.util.stream.Collectors.toList());

        // Null stock-adjustment and credit-sale sums become zero here.
        return new DashboardStatsDto(
                totalRevenue, totalProfit, totalCost,
                totalWastageCost != null ? totalWastageCost : BigDecimal.ZERO,
                totalInventoryGain != null ? totalInventoryGain : BigDecimal.ZERO,
                totalSales,
                todayCashCollected,
                todayCreditSales != null ? todayCreditSales : BigDecimal.ZERO,
                totalSafeBalance,
                safeBalanceByCurrency
        );
    }

    /** All-time net profit in base currency. */
    public BigDecimal getNetProfitAllTimeBase() {
        // Uses the same lifetime revenue and cost queries as the dashboard, then subtracts
        // operating expenses and wastage and adds inventory gain. Each nullable sum counts as
        // zero.
        BigDecimal totalRevenue = saleRepository.findTotalRevenue().orElse(BigDecimal.ZERO)
                .add(consignmentSettlementRepository.sumCommissionAllTime());
        BigDecimal totalCost    = saleItemRepository.findTotalCost().orElse(BigDecimal.ZERO);
        BigDecimal grossProfit  = totalRevenue.subtract(totalCost);
        BigDecimal operatingExpenses = expenseRepository.sumAllOperatingExpenses();
        BigDecimal totalWastageCost = stockAdjustmentRepository.calculateTotalWastageCostAllTime();
        BigDecimal totalInventoryGain = stockAdjustmentRepository.calculateTotalInventoryGainAllTime();

        // Example: revenue 1000 with cost 600 gives a gross profit of 400. Operating expenses 150,
        // wastage 20 and gain 5 then give 400 − 150 − 20 + 5 = 235.
        return grossProfit
                .subtract(operatingExpenses != null ? operatingExpenses : BigDecimal.ZERO)
                .subtract(totalWastageCost != null ? totalWastageCost : BigDecimal.ZERO)
                .add(totalInventoryGain != null ? totalInventoryGain : BigDecimal.ZERO);
    }

    public BusinessMetricsDto getBusinessMetrics(String displayCurrency, BigDecimal todaysRate) {
        // Same ten-second read-through scheme as getDashboardStats, but in its own map; concurrent
        // misses may also compute twice here.
        String key = cacheKey(displayCurrency, todaysRate);
        CacheEntry<BusinessMetricsDto> cached = businessMetricsCache.get(key);
        long now = System.currentTimeMillis();
        if (cached != null && (now - cached.computedAtMs) < DASHBOARD_CACHE_TTL_MS) {
            return cached.value;
        }
        BusinessMetricsDto computed = computeBusinessMetrics(displayCurrency, todaysRate);
        businessMetricsCache.put(key, new CacheEntry<>(computed, now));
        return computed;
    }

    private BusinessMetricsDto computeBusinessMetrics(String displayCurrency, BigDecimal todaysRate) {
        // Defaults mirror computeDashboardStats: a null currency means base and a null rate means
        // 1. Unlike the vault total there, a rate of 1 is used as given, with no effective-rate
        // fallback for today's conversions.
        String base = clientFeatures.getBaseCurrency();
        String display = displayCurrency != null ? displayCurrency : base;
        BigDecimal conversionRate = todaysRate != null ? todaysRate : BigDecimal.ONE;

        LocalDate today        = LocalDate.now();
        LocalDateTime startOfDay = today.atStartOfDay();
        LocalDateTime endOfDay   = today.atTime(LocalTime.MAX);

        // ── Today's Performance ──

        // All sale revenue for today — split into (native_match, base) so
        // matching-currency rows keep their original native amount rather
        // than round-tripping through base.
        Object[] todayRevenueBreakdown = CurrencyReportAggregator.firstRow(
                saleRepository.findRevenueBreakdown(
                        dtStr(startOfDay), dtStr(endOfDay), display, base));
        // firstRow yields the single aggregate row. Column 0 holds sales already in the display
        // currency and column 1 the remainder in base, and both are merged into one figure using
        // base, display and conversionRate.
        BigDecimal todayRevenue = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(todayRevenueBreakdown[0]),
                DbUtil.toDecimalOrZero(todayRevenueBreakdown[1]),
                base, display, conversionRate);
        // Consignment commissions are in base currency and are converted to display here.
        todayRevenue = todayRevenue.add(CurrencyConverter.baseToDisplay(
                consignmentSettlementRepository.sumCommissionInRange(startOfDay, endOfDay),
                base, display, conversionRate));

        // Both counts may be null and are zeroed when the DTO is built. A null transaction count
        // also skips the average-order query below.
        Long todayTransactions       = saleRepository.findDailyTransactionCount(startOfDay, endOfDay);
        Long todayItemsSold          = saleRepository.findDailyItemsSold(startOfDay, endOfDay);

        // Revenue minus cost-of-goods-sold — gross profit.
        BigDecimal todayCost   = sumCostForRange(startOfDay, endOfDay, base, display, conversionRate);
        // Cost is summed with the same base, display and conversionRate as revenue before the
        // subtraction; for example, revenue 800 and cost 550 give a gross profit of 250.
        BigDecimal todayProfit = todayRevenue.subtract(todayCost);

        BigDecimal averageOrderValue      = saleRepository.findAverageOrderValue();
        // Today's average is queried only when there was at least one transaction; otherwise it is
        // zero and no query runs for an empty day.
        BigDecimal averageOrderValueToday = (todayTransactions != null && todayTransactions > 0)
                ? saleRepository.findAverageOrderValueToday(startOfDay, endOfDay)
                : BigDecimal.ZERO;

        // ── Profit Margin (lifetime) ──
        BigDecimal totalRevenue  = saleRepository.findTotalRevenue().orElse(BigDecimal.ZERO)
                .add(consignmentSettlementRepository.sumCommissionAllTime());
        // Lifetime figures are recomputed here with the same queries as computeDashboardStats,
        // independently of that cached result.
        BigDecimal totalCost     = saleItemRepository.findTotalCost().orElse(BigDecimal.ZERO);
        BigDecimal totalProfit   = totalRevenue.subtract(totalCost);
        BigDecimal profitMargin  = BigDecimal.ZERO;
        // Margin is profit over revenue as a percentage: 500 profit on 2000 revenue divides to
        // 0.2500 at four places, and times 100 it gives 25.00 after rescaling. Zero or negative
        // revenue leaves the margin at zero, which also keeps the division from running with a
        // zero divisor.
        if (totalRevenue.compareTo(BigDecimal.ZERO) > 0) {
            profitMargin = totalProfit.divide(totalRevenue, 4, RoundingMode.HALF_UP)
                    .multiply(BigDecimal.valueOf(100))
                    .setScale(2, RoundingMode.HALF_UP);
        }

        // ── Inventory Metrics ─────────────────────────────────────────────────────
        Long lowStockProductsCount   = productRepository.countLowStockProducts();
        Long outOfStockProductsCount = productRepository.countOutOfStockProducts();
        // Expiry counts come from ExpiryAlertService, and the near-expiry count uses that
        // service's default window.
        long expiredBatchesCount     = expiryAlertService.countExpiredBatches();
        long expiringSoonBatchesCount = expiryAlertService.countExpiringSoonBatches(ExpiryAlertService.DEFAULT_WITHIN_DAYS);

        // Inventory values use the effective rate, not the caller's conversionRate.
        // getInventoryCostValue fetches the same rate again internally.
        BigDecimal rate               = effectiveRateService.getEffectiveRate();
        BigDecimal inventoryCostValue = getInventoryCostValue();

        // Inventory at selling price, same Java-side conversion as cost value.
        BigDecimal inventorySellingValue =
                InventoryValuation.sumInBase(productRepository.findSellingValuationRows(), 0, 1, 2, base, rate);

        // Expected profit = selling - cost
        BigDecimal inventoryExpectedProfit = inventorySellingValue.subtract(inventoryCostValue);

        // Dead stock cutoff: 30 days back
        java.time.LocalDateTime deadStockSince = java.time.LocalDateTime.now().minusDays(30);
        // Dead stock is judged against a cutoff 30 days before the current time, not before the
        // start of today. The count and the cost value share that same cutoff instant.
        Long deadStockProductsCount = productRepository.countDeadStockProducts(deadStockSince);
        BigDecimal deadStockCostValue =
                InventoryValuation.sumInBase(productRepository.findDeadStockValuationRows(deadStockSince), 0, 1, 2, base, rate);

        // ── Financial Metrics ──────
        BigDecimal todayExpenses        = expenseRepository.sumBaseAmountInRange(startOfDay, endOfDay);
        // Today's and lifetime expenses are base-amount sums; unlike today's operating expenses,
        // they are not converted to display.
        BigDecimal totalExpenses        = expenseRepository.sumAllBaseAmounts();

        // Operating breakdown → [nativeMatchAmt, baseAmt]
        Object[] todayOperatingBreakdown = CurrencyReportAggregator.firstRow(
                expenseRepository.findOperatingExpenseBreakdown(
                        dtStr(startOfDay), dtStr(endOfDay), display, base));
        // Operating expenses use the same two-column split as revenue and are merged into one
        // figure with conversionRate.
        BigDecimal todayOperatingExpenses = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(todayOperatingBreakdown[0]),
                DbUtil.toDecimalOrZero(todayOperatingBreakdown[1]),
                base, display, conversionRate);

        // Today's personal withdrawals are reported on their own and do not enter today's net
        // profit below.
        BigDecimal todayPersonalWithdrawals = expenseRepository.sumPersonalWithdrawalsInRange(startOfDay, endOfDay);

        // Today's expenses and personal withdrawals are zeroed when null; the operating figure and
        // gross profit are passed through as computed.
        BigDecimal safeTodayExpenses    = todayExpenses != null ? todayExpenses : BigDecimal.ZERO;
        BigDecimal safeTodayOperating   = todayOperatingExpenses;
        BigDecimal safeTodayPersonal    = todayPersonalWithdrawals != null ? todayPersonalWithdrawals : BigDecimal.ZERO;
        BigDecimal safeTodayProfit      = todayProfit;

        // Stock-adjustment totals come back in base currency; today's values
        // are converted to display before they enter today's net profit.
        BigDecimal todayWastageCostRaw   = stockAdjustmentRepository.calculateTotalWastageCost(dtStr(startOfDay), dtStr(endOfDay));
        BigDecimal totalWastageCostRaw   = stockAdjustmentRepository.calculateTotalWastageCostAllTime();
        BigDecimal todayInventoryGainRaw = stockAdjustmentRepository.calculateTotalInventoryGain(dtStr(startOfDay), dtStr(endOfDay));
        BigDecimal totalInventoryGainRaw = stockAdjustmentRepository.calculateTotalInventoryGainAllTime();

        // Today's wastage and gain are converted to display before they enter today's net profit,
        // while the lifetime totals stay in base.
        BigDecimal safeTodayWastage = com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                todayWastageCostRaw != null ? todayWastageCostRaw : BigDecimal.ZERO, base, display, conversionRate);
        BigDecimal safeTotalWastage = totalWastageCostRaw != null ? totalWastageCostRaw : BigDecimal.ZERO;
        BigDecimal safeTodayGain = com.landabex.backend.util.CurrencyConverter.baseToDisplay(
                todayInventoryGainRaw != null ? todayInventoryGainRaw : BigDecimal.ZERO, base, display, conversionRate);
        BigDecimal safeTotalGain    = totalInventoryGainRaw != null ? totalInventoryGainRaw : BigDecimal.ZERO;

        // Today's net profit is gross profit minus operating expenses minus wastage plus gain, for
        // example 250 − 80 − 10 + 5 = 165. Total expenses, personal withdrawals and purchases are
        // not subtracted.
        BigDecimal todayNetProfit  = safeTodayProfit
                .subtract(safeTodayOperating)
                .subtract(safeTodayWastage)
                .add(safeTodayGain);

        // ── Purchase Metrics ───────
        // Purchase breakdown → [nativeMatchAmt, baseAmt]
        Object[] todayPurchaseBreakdown = CurrencyReportAggregator.firstRow(
                purchaseRepository.findPurchaseBreakdown(
                        dtStr(startOfDay), dtStr(endOfDay), display, base));
        // Today's purchases use the same two-column split converted with conversionRate. The
        // lifetime total and today's received count that follow stay unconverted.
        BigDecimal todayPurchases = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(todayPurchaseBreakdown[0]),
                DbUtil.toDecimalOrZero(todayPurchaseBreakdown[1]),
                base, display, conversionRate);
        BigDecimal totalPurchases   = purchaseRepository.sumAllBaseAmounts();
        Long todayPurchasesCount    = purchaseRepository.countReceivedInRange(startOfDay, endOfDay);

        // ── Payment Metrics — scoped to today ────────────────────────────────────
        BigDecimal paymentsInToday  = paymentRepository.sumBaseAmountInRangeAndType(startOfDay, endOfDay, com.landabex.backend.entity.Payment.PaymentType.IN);
        BigDecimal paymentsOutToday = paymentRepository.sumBaseAmountInRangeAndType(startOfDay, endOfDay, com.landabex.backend.entity.Payment.PaymentType.OUT);
        // Payment sums for today are base amounts with no display conversion, and a null sum means
        // no payments in that direction, so it becomes zero.
        BigDecimal safePmtIn       = paymentsInToday != null ? paymentsInToday : BigDecimal.ZERO;
        BigDecimal safePmtOut      = paymentsOutToday != null ? paymentsOutToday : BigDecimal.ZERO;

        // ── Cash Collected — handled by CashCollectedService
        BigDecimal todayCashCollected = cashCollectedService.getCashCollected(startOfDay, endOfDay, base, display, conversionRate);
        // Today's credit sales and credit purchases are passed through as returned and are zeroed
        // in the DTO if null.
        BigDecimal todayCreditSales      = saleRepository.findDailyCreditSales(startOfDay, endOfDay);
        BigDecimal todayPurchaseCredit   = purchaseRepository.sumCreditAmountInRange(startOfDay, endOfDay);
        // Live outstanding receivables / payables aggregates.
        BigDecimal outstandingClientDebt  = clientRepository.sumOutstandingReceivables()
                .setScale(2, java.math.RoundingMode.HALF_UP);
        // Both outstanding balances are rounded to two places with HALF_UP before the DTO is
        // built.
        BigDecimal outstandingSupplierDebt = supplierRepository.sumOutstandingPayables()
                .setScale(2, java.math.RoundingMode.HALF_UP);

        // ── Assemble DTO ──────────────────────────────────────────────────────────
        return new BusinessMetricsDto(
                todayRevenue != null ? todayRevenue : BigDecimal.ZERO,
                todayTransactions != null ? todayTransactions : 0L,
                todayItemsSold != null ? todayItemsSold : 0L,
                todayProfit != null ? todayProfit : BigDecimal.ZERO,
                averageOrderValue != null ? averageOrderValue : BigDecimal.ZERO,
                averageOrderValueToday != null ? averageOrderValueToday : BigDecimal.ZERO,
                profitMargin,
                lowStockProductsCount != null ? lowStockProductsCount : 0L,
                outOfStockProductsCount != null ? outOfStockProductsCount : 0L,
                expiredBatchesCount,
                expiringSoonBatchesCount,
                inventoryCostValue != null ? inventoryCostValue : BigDecimal.ZERO,
                inventorySellingValue != null ? inventorySellingValue : BigDecimal.ZERO,
                inventoryExpectedProfit != null ? inventoryExpectedProfit : BigDecimal.ZERO,
                deadStockProductsCount != null ? deadStockProductsCount : 0L,
                deadStockCostValue != null ? deadStockCostValue : BigDecimal.ZERO,
                safeTodayExpenses,
                safeTodayOperating,
                safeTodayPersonal,
                totalExpenses != null ? totalExpenses : BigDecimal.ZERO,
                safeTodayWastage,
                safeTotalWastage,
                safeTodayGain,
                safeTotalGain,
                todayNetProfit,
                todayPurchases != null ? todayPurchases : BigDecimal.ZERO,
                totalPurchases != null ? totalPurchases : BigDecimal.ZERO,
                todayPurchasesCount != null ? todayPurchasesCount : 0L,
                todayCashCollected,
                todayCreditSales != null ? todayCreditSales : BigDecimal.ZERO,
                todayPurchaseCredit != null ? todayPurchaseCredit : BigDecimal.ZERO,
                outstandingClientDebt != null ? outstandingClientDebt : BigDecimal.ZERO,
                outstandingSupplierDebt != null ? outstandingSupplierDebt : BigDecimal.ZERO,
                safePmtIn,
                safePmtOut
        );
    }

    @Transactional(readOnly = true)
    public List<SaleDto> getTodayTransactions() {
        // Today is taken from the system default clock, and the window runs from midnight to the
        // last instant of the day.
        LocalDate today = LocalDate.now();
        LocalDateTime startOfDay = today.atStartOfDay();
        LocalDateTime endOfDay = today.atTime(LocalTime.MAX);

        // Each sale is mapped to a DTO while the read-only transaction opened by the annotation is
        // still active.
        return saleRepository.findTodaySales(startOfDay, endOfDay)
                .stream()
                .map(SaleMapper::toDto)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public List<CashDrawerDto> getCashDrawerSummary(java.time.LocalDate date) {
        // A null openHour selects the full calendar day, so the closeHour of 0 passed here is
        // never used.
        return getCashDrawerSummary(date, null, 0);
    }

    @Transactional(readOnly = true)
    public List<CashDrawerDto> getCashDrawerSummary(java.time.LocalDate date, Integer openHour, int closeHour) {
        LocalDateTime start, end;
        // Shift hours apply only when an open hour is given and differs from the close hour. Equal
        // hours, like a null open hour, fall back to midnight to midnight.
        if (openHour != null && openHour.intValue() != closeHour) {
            // Open before close is a same-day shift, and open after close wraps past midnight:
            // open 22 with close 6 covers 22:00 on date to 06:00 the next day. Hours outside 0 to
            // 23 make atTime throw a DateTimeException.
            if (openHour < closeHour) {
                // Normal shift: [date T openHour, date T closeHour)
                start = date.atTime(openHour, 0);
                end = date.atTime(closeHour, 0);
            } else {
                // Overnight shift: [date T openHour, date+1 T closeHour)
                start = date.atTime(openHour, 0);
                end = date.plusDays(1).atTime(closeHour, 0);
            }
        } else {
            start = date.atStartOfDay();
            end = date.plusDays(1).atStartOfDay();
        }

        // String date boundaries for the string-based repository queries.
        String startStr = dtStr(start);
        String endStr   = dtStr(end);

        // Each per-currency map holds the rows as returned, and a null currency goes under the
        // base currency. Because put is used, a currency appearing in two rows keeps only the last
        // one.
        List<Object[]> expenseRows = expenseRepository.sumExpensesByCurrencyInRange(startStr, endStr);
        Map<String, BigDecimal> expenseByCurrency = new java.util.LinkedHashMap<>();
        for (Object[] er : expenseRows) {
            String mode = (String) er[0] != null ? (String) er[0] : clientFeatures.getBaseCurrency();
            BigDecimal amt = DbUtil.toDecimalOrZero(er[1]);
            expenseByCurrency.put(mode, amt);
        }

        List<Object[]> purchaseRows = purchaseRepository.sumPurchasesByCurrencyInRange(startStr, endStr);
        Map<String, BigDecimal> purchaseByCurrency = new java.util.LinkedHashMap<>();
        for (Object[] pr : purchaseRows) {
            String mode = (String) pr[0] != null ? (String) pr[0] : clientFeatures.getBaseCurrency();
            BigDecimal amt = DbUtil.toDecimalOrZero(pr[1]);
            purchaseByCurrency.put(mode, amt);
        }

        // Payment maps use LocalDateTime bounds over the same window as sales, expenses and
        // purchases.
        Map<String, BigDecimal> paymentsInByCurrency = sumPaymentsByCurrency(start, end, com.landabex.backend.entity.Payment.PaymentType.IN);
        Map<String, BigDecimal> paymentsOutByCurrency = sumPaymentsByCurrency(start, end, com.landabex.backend.entity.Payment.PaymentType.OUT);

        // Currency exchanges — net cash effect per currency
        Map<String, BigDecimal> exchangeInByCurrency = new java.util.LinkedHashMap<>();
        // Exchange, shareholder and cash-refund sums below are keyed by the calendar date, date to
        // date+1, not by the shift window computed above. Their currency column is used as
        // returned, with no base fallback.
        for (Object[] row : currencyExchangeRepository.sumByToCurrencyOnDate(date)) {
            exchangeInByCurrency.put((String) row[0], DbUtil.toDecimalOrZero(row[1]));
        }
        Map<String, BigDecimal> exchangeOutByCurrency = new java.util.LinkedHashMap<>();
        for (Object[] row : currencyExchangeRepository.sumByFromCurrencyOnDate(date)) {
            exchangeOutByCurrency.put((String) row[0], DbUtil.toDecimalOrZero(row[1]));
        }

        Map<String, BigDecimal> depositsByCurrency = new java.util.LinkedHashMap<>();
        for (Object[] row : shareholderTransactionRepository.sumTotalAmountByCurrencyInRangeAndType(
                date, date.plusDays(1),
                com.landabex.accounting.entity.ShareholderTransaction.Type.CONTRIBUTION)) {
            depositsByCurrency.put((String) row[0], DbUtil.toDecimalOrZero(row[1]));
        }
        Map<String, BigDecimal> withdrawalsByCurrency = new java.util.LinkedHashMap<>();
        for (Object[] row : shareholderTransactionRepository.sumTotalAmountByCurrencyInRangeAndType(
                date, date.plusDays(1),
                com.landabex.accounting.entity.ShareholderTransaction.Type.WITHDRAWAL)) {
            withdrawalsByCurrency.put((String) row[0], DbUtil.toDecimalOrZero(row[1]));
        }

        // Manual client balance adjustments that recorded CASH refunds.
        Map<String, BigDecimal> clientCashRefundsByCurrency = new java.util.LinkedHashMap<>();
        for (Object[] row : clientBalanceAdjustmentRepository.sumCashRefundByCurrencyInRange(
                date, date.plusDays(1))) {
            clientCashRefundsByCurrency.put((String) row[0], DbUtil.toDecimalOrZero(row[1]));
        }
        // Manual supplier balance adjustments that recorded CASH receipts (mirror:
        // they ADD back into the safe instead of subtracting).
        Map<String, BigDecimal> supplierCashRefundsByCurrency = new java.util.LinkedHashMap<>();
        for (Object[] row : supplierBalanceAdjustmentRepository.sumCashRefundByCurrencyInRange(
                date, date.plusDays(1))) {
            supplierCashRefundsByCurrency.put((String) row[0], DbUtil.toDecimalOrZero(row[1]));
        }

        // Collects every currency that got a row from the sales query, so the pass after it adds
        // rows only for currencies without sales.
        java.util.Set<String> allModes = new java.util.LinkedHashSet<>();
        // Each row is read as currency, collected, refunded, sales count and returns count; null
        // counts become zero.
        List<Object[]> rows = saleRepository.findCashDrawerSummary(
                startStr, endStr,
                clientFeatures.getBaseCurrency());
        List<CashDrawerDto> result = rows.stream().map(row -> {
            String mode           = (String) row[0];
            BigDecimal collected  = DbUtil.toDecimalOrZero(row[1]);
            BigDecimal refunded   = DbUtil.toDecimalOrZero(row[2]);
            long salesCount       = row[3] != null ? ((Number) row[3]).longValue() : 0;
            long returnsCount     = row[4] != null ? ((Number) row[4]).longValue() : 0;
            BigDecimal cashOut     = expenseByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal purchases   = purchaseByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal pmtIn       = paymentsInByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal pmtOut      = paymentsOutByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal exIn        = exchangeInByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal exOut       = exchangeOutByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal deposits    = depositsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal withdrawals = withdrawalsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal clientCashRefunds   = clientCashRefundsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            BigDecimal supplierCashRefunds = supplierCashRefundsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
            // Drawer net per currency adds sales collected, payments in, exchanges in, deposits
            // and supplier refunds. It subtracts refunds, expenses, purchases, payments out,
            // exchanges out, withdrawals and client refunds. For example, collected 1000, refunded
            // 50, expenses 200 and payments in 100 give 850.
            BigDecimal net = collected
                    .subtract(refunded)
                    .subtract(cashOut)
                    .subtract(purchases)
                    .add(pmtIn)
                    .subtract(pmtOut)
                    .add(exIn)
                    .subtract(exOut)
                    .add(deposits)
                    .subtract(withdrawals)
                    .subtract(clientCashRefunds)
                    .add(supplierCashRefunds);
            // Recorded during mapping so the extra-currency pass can skip this currency. The pass
            // depends on this sequential stream having been fully consumed by collect before it
            // starts.
            allModes.add(mode);
            return new CashDrawerDto(mode, collected, refunded, cashOut, purchases, pmtIn, pmtOut, exIn, exOut, deposits, withdrawals, clientCashRefunds, supplierCashRefunds, net, salesCount, returnsCount);
        }).collect(Collectors.toList());

        // Currencies with other cash activity but no sales cash on this day —
        // surface them as their own rows so they don't disappear from the drawer.
        java.util.Set<String> extraModes = new java.util.LinkedHashSet<>();
        // Union of every currency seen in any non-sales map, in first-seen order.
        extraModes.addAll(expenseByCurrency.keySet());
        extraModes.addAll(purchaseByCurrency.keySet());
        extraModes.addAll(paymentsInByCurrency.keySet());
        extraModes.addAll(paymentsOutByCurrency.keySet());
        extraModes.addAll(exchangeInByCurrency.keySet());
        extraModes.addAll(exchangeOutByCurrency.keySet());
        extraModes.addAll(depositsByCurrency.keySet());
        extraModes.addAll(withdrawalsByCurrency.keySet());
        extraModes.addAll(clientCashRefundsByCurrency.keySet());
        extraModes.addAll(supplierCashRefundsByCurrency.keySet());
        for (String mode : extraModes) {
            // Only currencies without a sales row get an extra row. Collected, refunded and both
            // counts are zero, so the net comes from the other flows alone.
            if (!allModes.contains(mode)) {
                BigDecimal cashOut       = expenseByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal purchases     = purchaseByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal pmtIn         = paymentsInByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal pmtOut        = paymentsOutByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal exIn          = exchangeInByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal exOut         = exchangeOutByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal deposits      = depositsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal withdrawals   = withdrawalsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal clientCashRefunds   = clientCashRefundsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal supplierCashRefunds = supplierCashRefundsByCurrency.getOrDefault(mode, BigDecimal.ZERO);
                BigDecimal net = BigDecimal.ZERO
                        .subtract(cashOut)
                        .subtract(purchases)
                        .add(pmtIn)
                        .subtract(pmtOut)
                        .add(exIn)
                        .subtract(exOut)
                        .add(deposits)
                        .subtract(withdrawals)
                        .subtract(clientCashRefunds)
                        .add(supplierCashRefunds);
                // Extra rows are appended after all sales rows in the result.
                result.add(new CashDrawerDto(mode, BigDecimal.ZERO, BigDecimal.ZERO, cashOut, purchases, pmtIn, pmtOut, exIn, exOut, deposits, withdrawals, clientCashRefunds, supplierCashRefunds, net, 0, 0));
            }
        }

        return result;
    }

    private Map<String, BigDecimal> sumPaymentsByCurrency(LocalDateTime start, LocalDateTime end, com.landabex.backend.entity.Payment.PaymentType type) {
        // Sums payments of one direction per currency between start and end. A null currency goes
        // under base, and a repeated currency keeps only the last row.
        Map<String, BigDecimal> map = new java.util.LinkedHashMap<>();
        for (Object[] row : paymentRepository.sumPaymentsByCurrencyInRangeAndType(start, end, type)) {
            String mode = (String) row[0] != null ? (String) row[0] : clientFeatures.getBaseCurrency();
            BigDecimal amt = DbUtil.toDecimalOrZero(row[1]);
            map.put(mode, amt);
        }
        return map;
    }

    /**
     * Name of the default category; categories with exactly this name are left out of the
     * onboarding count.
     */
    private static final String DEFAULT_UNCATEGORIZED_NAME = "غير مصنف";

    /**
     * Empty-state diagnostic for the home screen: whether user categories,
     * products, a capital deposit and a sale exist, evaluated from live
     * aggregates.
     */
    @Transactional
    public OnboardingStatusDto getOnboardingStatus() {
        // Counts categories that are not system, not deleted and not the default-named one, so
        // only categories users made themselves count.
        long categoryCount = categoryRepository.countBySystemFalseAndDeletedFalseAndNameNot(DEFAULT_UNCATEGORIZED_NAME);
        long productCount  = productRepository.countBySystemFalseAndDeletedFalse();
        // Capital counts as deposited when either a general-deposit payment or a shareholder
        // contribution exists; one alone is enough.
        boolean hasCapitalDeposit =
                paymentRepository.existsByPaymentCategory(Payment.PaymentCategory.GENERAL_DEPOSIT)
                        || shareholderTransactionRepository.existsByType(ShareholderTransaction.Type.CONTRIBUTION);
        // A sale counts once the active-sale count is above zero, using the same query as the
        // dashboard's total sales.
        boolean hasSale = saleRepository.countActiveSales() > 0;

        // Categories and products are reported both as a flag and with their count; capital and
        // sales are reported as flags only.
        return new OnboardingStatusDto(
                categoryCount > 0,
                categoryCount,
                productCount > 0,
                productCount,
                hasCapitalDeposit,
                hasSale
        );
    }
}
