/*
 * Builds a period report for a date range: revenue with consignment commission, cost and gross
 * profit from per-line sale data, expenses, stock adjustments, inventory and vault valuations,
 * credit balances and FX figures, converted into a chosen display currency. generateSummary is the
 * main path: it turns the dates into datetime bounds and formatted strings, queries each
 * repository, folds line rows through LineRevenueAggregator accumulators, and passes every figure
 * into one ReportSummaryDto. buildRevenueSeries supplies the daily and monthly trend lists to both
 * generateSummary and exportPdf, and getCategoryProducts repeats the line-item pass for a single
 * category. No mutable state is kept between calls, so every figure is recomputed on each request.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.repository.FixedAssetRepository;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.ReportSummaryDto;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ConsignmentSettlementRepository;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleItemRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.service.CashCollectedService;
import com.landabex.backend.service.DashboardService;
import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.service.FxGainLossService;
import com.landabex.backend.service.ReportService;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.CurrencyReportAggregator;
import com.landabex.backend.util.DbUtil;
import com.landabex.backend.util.FxGainLossCalculator;
import com.landabex.backend.util.InventoryValuation;
import com.landabex.backend.util.LineRevenueAggregator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless Spring service; Lombok generates one constructor taking every final field below, so
 * adding a dependency only means adding another private final field.
 */
@Service
@RequiredArgsConstructor
public class ReportServiceImpl implements ReportService {

    // Fixed format for the date strings handed to the native queries.
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Repositories are read-only sources here; every method that uses them is either read-only
     * transactional or only reads through generateSummary.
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
    /**
     * Supplies the base currency, which is the fallback display currency and the currency that
     * commissions, stock adjustments and inventory values are treated as stored in.
     */
    private final PackagedClientFeatures clientFeatures;
    /**
     * Turns a finished ReportSummaryDto into PDF bytes; exportPdf is its only caller here.
     */
    private final ReportPdfService reportPdfService;
    private final DashboardService dashboardService;
    private final EffectiveRateService effectiveRateService;
    /**
     * Produces the cash-collected figure already in the display currency, which fxRateDifference
     * later subtracts from the vault movement.
     */
    private final CashCollectedService cashCollectedService;
    private final FixedAssetRepository fixedAssetRepository;
    private final JournalEntryLineRepository journalEntryLineRepository;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    /**
     * Gives the FX gain or loss in base currency and the closing rate used to express it in the
     * display currency.
     */
    private final FxGainLossService fxGainLossService;

    /**
     * Native queries take their bounds as text in DT_FMT, so every string bound in this class goes
     * through here rather than being formatted inline.
     */
    private static String dtStr(LocalDateTime dt) { return dt.format(DT_FMT); }

    // Each breakdown query returns two native buckets (amounts already in the display
    // currency and amounts in base); CurrencyReportAggregator combines them into one
    // display-currency figure.
    @Override
    @Transactional(readOnly = true)
    public ReportSummaryDto generateSummary(LocalDate startDate, LocalDate endDate, String displayCurrency, BigDecimal todaysRate) {
        // Start is inclusive at midnight of startDate; with the next-day bound below, a one-day
        // report covers exactly 24 hours.
        LocalDateTime start = startDate.atStartOfDay();
        // Use next day's start as the upper bound, so the selected end date is fully included
        LocalDateTime end = endDate.plusDays(1).atStartOfDay();

        // Read once per call so every conversion in this summary uses the same base currency.
        String base = clientFeatures.getBaseCurrency();
        // A null display currency means reporting in base, so conversions between base and display
        // become identity conversions at the given rate.
        String display = displayCurrency != null ? displayCurrency : base;
        // Without a supplied rate, convert at 1:1.
        BigDecimal rate = todaysRate != null ? todaysRate : BigDecimal.ONE;

        // --- 1. Revenue ---
        Object[] revenueBreakdown = CurrencyReportAggregator.firstRow(saleRepository.findRevenueBreakdown(dtStr(start), dtStr(end), display, base));
        // Index 0 of the breakdown row is the amount already in the display currency and index 1
        // the amount in base; toDecimalOrZero turns a null bucket into zero.
        BigDecimal totalRevenue = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(revenueBreakdown[0]),
                DbUtil.toDecimalOrZero(revenueBreakdown[1]),
                base, display, rate);

        // Consignment commission is stored in base currency and added to revenue in the displayed currency.
        BigDecimal commissionRevenue = CurrencyConverter.baseToDisplay(
                consignmentSettlementRepository.sumCommissionInRange(start, end), base, display, rate);
        // Commission is added after the sales total so it appears in revenue but never in the
        // top-product or category figures built from line items.
        totalRevenue = totalRevenue.add(commissionRevenue);

        // --- 2. Top Selling Products & Category Breakdown + Aggregate Cost ---
        // Reduced in Java over the per-line query for the whole range; each line's own
        // recorded cost feeds the period's cost figure.
        Map<Long, LineRevenueAggregator.Accumulator> productAcc = new LinkedHashMap<>();   // non-system products only
        // Names are kept beside the accumulators; putIfAbsent keeps the first name seen for an id,
        // so a product renamed mid-period shows its earliest name in the period.
        Map<Long, String> productNames = new LinkedHashMap<>();
        // Unlike productAcc, this map takes system products too, so category totals can exceed the
        // sum of the top-product figures; a null category id forms its own group.
        Map<Long, LineRevenueAggregator.Accumulator> categoryAcc = new LinkedHashMap<>();  // every line, unfiltered
        Map<Long, String> categoryNames = new LinkedHashMap<>();
        // Cost total for the gross-profit figure, read back later through getRevenue with the
        // report rate.
        LineRevenueAggregator.Accumulator costAcc = new LineRevenueAggregator.Accumulator(); // in display currency
        // Base-currency cost accumulated in parallel — feeds only the FX gain/loss calculation below.
        LineRevenueAggregator.Accumulator costAccBase = new LineRevenueAggregator.Accumulator();

        // Columns read here: 0 product id, 1 name, 2 system flag, 3 category id, 4 category name,
        // 6 sale type, 7 to 9 quantity, line price times quantity and sale subtotal, 10 currency
        // mode, 11 and 12 sale base and total amounts, 13 line cost, 14 sale rate. Column 5 is not
        // read.
        for (Object[] row : saleItemRepository.findLineItemsInRange(dtStr(start), dtStr(end))) {
            // A null product id is kept as a null key, so lines without a product are grouped
            // together rather than dropped.
            Long productId = row[0] != null ? ((Number) row[0]).longValue() : null;
            String productName = (String) row[1];
            // The flag may arrive as a Boolean or as a number.
            boolean isSystemProduct = row[2] instanceof Boolean b ? b : (row[2] != null && ((Number) row[2]).intValue() != 0);
            // Category ids come back as any Number type from the native query, so they are
            // normalised to Long to keep map keys consistent.
            Long categoryId = row[3] != null ? ((Number) row[3]).longValue() : null;
            String categoryName = (String) row[4];
            // The sale type is passed to the aggregator, which decides per line how the amounts
            // count toward revenue and cost.
            String saleType = (String) row[6];
            // Null numeric columns become zero, so a line with a missing amount adds nothing
            // instead of failing the whole report.
            BigDecimal quantity = DbUtil.toDecimalOrZero(row[7]);
            BigDecimal linePriceQty = DbUtil.toDecimalOrZero(row[8]);
            BigDecimal saleSubtotal = DbUtil.toDecimalOrZero(row[9]);
            String currencyMode = (String) row[10];
            BigDecimal saleBaseAmount = DbUtil.toDecimalOrZero(row[11]);
            BigDecimal saleTotalAmount = DbUtil.toDecimalOrZero(row[12]);
            BigDecimal lineCost = DbUtil.toDecimalOrZero(row[13]);
            // The sale's stored currency rate (null when none was recorded).
            BigDecimal saleCurrencyRate = row[14] != null ? DbUtil.toDecimal(row[14]) : null;

            // Top Products: non-system products only
            if (!isSystemProduct) {
                // computeIfAbsent creates the accumulator on the first line of a product;
                // LinkedHashMap keeps first-seen order, which decides ties after the stable sort
                // below.
                LineRevenueAggregator.Accumulator acc = productAcc.computeIfAbsent(productId, k -> new LineRevenueAggregator.Accumulator());
                productNames.putIfAbsent(productId, productName);
                // The sale-level subtotal, base and total amounts travel with each line so the
                // aggregator can work out how much of the sale this line represents.
                LineRevenueAggregator.accumulate(acc, saleType, quantity, linePriceQty, saleSubtotal, saleBaseAmount, saleTotalAmount, currencyMode, base, display);
            }
            // Category Breakdown: every line
            LineRevenueAggregator.Accumulator catAcc = categoryAcc.computeIfAbsent(categoryId, k -> new LineRevenueAggregator.Accumulator());
            // Every line reaches this point, including system products, so categories always
            // reflect the full sale content.
            categoryNames.putIfAbsent(categoryId, categoryName);
            // Same arguments as the product call, so a line counts identically in its product and
            // its category.
            LineRevenueAggregator.accumulate(catAcc, saleType, quantity, linePriceQty, saleSubtotal, saleBaseAmount, saleTotalAmount, currencyMode, base, display);

            // accumulateCost also receives the sale's stored rate, which accumulate does not; the
            // report rate only enters when getRevenue is read.
            LineRevenueAggregator.accumulateCost(costAcc, saleType, lineCost, currencyMode, saleCurrencyRate, base, display);
            // Same cost kept in base currency, used only for the FX gain/loss line.
            LineRevenueAggregator.accumulateCost(costAccBase, saleType, lineCost, currencyMode, saleCurrencyRate, base, base);
        }

        // Top 10 Selling Products (sorted by quantity desc)
        List<ReportSummaryDto.TopProductReport> topProducts = productAcc.entrySet().stream()
                .map(e -> new ReportSummaryDto.TopProductReport(
                        productNames.get(e.getKey()),
                        e.getValue().getQuantitySold(),
                        e.getValue().getRevenue(base, display, rate)))
                .sorted(Comparator.comparing(ReportSummaryDto.TopProductReport::getQuantitySold).reversed())
                .limit(10)
                .collect(Collectors.toList());

        // Category Breakdown, sorted by revenue desc
        List<ReportSummaryDto.CategoryRevenue> categoryBreakdown = categoryAcc.entrySet().stream()
                .map(e -> new ReportSummaryDto.CategoryRevenue(
                        e.getKey(),
                        categoryNames.get(e.getKey()),
                        e.getValue().getQuantitySold(),
                        e.getValue().getRevenue(base, display, rate)))
                .sorted(Comparator.comparing(ReportSummaryDto.CategoryRevenue::getRevenue).reversed())
                .collect(Collectors.toList());

        // --- 3. Gross Profit & Margin ---
        // The cost accumulator's total is read through getRevenue.
        BigDecimal totalCost = costAcc.getRevenue(base, display, rate);
        // Example: revenue 200.00 and cost 150.00 give gross profit 50.00.
        BigDecimal grossProfit = totalRevenue.subtract(totalCost);
        // Stays zero when revenue is zero or negative, which also avoids dividing by zero.
        BigDecimal profitMargin = BigDecimal.ZERO;
        if (totalRevenue.compareTo(BigDecimal.ZERO) > 0) {
            // Continuing the example, 50 × 100 / 200 = 25.00, rounded HALF_UP to two places.
            profitMargin = grossProfit.multiply(BigDecimal.valueOf(100))
                    .divide(totalRevenue, 2, RoundingMode.HALF_UP);
        }

        // --- 4. General Sales Metadata ---
        Long totalTransactions = saleRepository.countSalesInRange(start, end);
        // Counts are taken separately from the revenue breakdowns and passed straight into the
        // DTO.
        Long totalReturns = saleRepository.countReturnsInRange(start, end);
        Long totalCancelled = saleRepository.countCancelledInRange(start, end);
        Long totalItemsSold = saleRepository.findItemsSoldInRange(start, end);

        // Average order value: sale-only revenue over the sales count.
        Object[] saleOnlyBreakdown = CurrencyReportAggregator.firstRow(saleRepository.findSaleOnlyRevenueBreakdown(dtStr(start), dtStr(end), display, base));
        // Sale-only revenue is used instead of totalRevenue, so commission does not inflate the
        // average order value.
        BigDecimal saleOnlyRevenue = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(saleOnlyBreakdown[0]),
                DbUtil.toDecimalOrZero(saleOnlyBreakdown[1]),
                base, display, rate);
        // Guards both a null and a zero count; for example 1000.00 over 3 sales gives 333.33.
        BigDecimal averageOrderValue = (totalTransactions != null && totalTransactions != 0L)
                ? saleOnlyRevenue.divide(BigDecimal.valueOf(totalTransactions), 2, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;

        // --- 5. Daily & Monthly Revenue Trends (Including Consignment Commission) ---
        RevenueSeries series = buildRevenueSeries(start, end, base, display, rate);
        // Same series that exportPdf rebuilds when printing in another currency.
        List<ReportSummaryDto.DailyRevenue> dailyRevenue = series.daily();
        List<ReportSummaryDto.MonthlyRevenue> monthlyRevenue = series.monthly();

        // --- 6. Inventory Valuation ---
        // Both values are summed in base currency at the effective rate, regardless of the display currency.
        BigDecimal effectiveRate = effectiveRateService.getEffectiveRate();
        // Inventory rows are read for the current stock, not for the report range.
        List<Object[]> inventoryRows = productRepository.findValuationRows();
        // Indices 0, 1 and 2 tell sumInBase which columns of each row to read; both valuation
        // queries must return that same layout.
        BigDecimal inventoryCostValue = InventoryValuation.sumInBase(inventoryRows, 0, 1, 2, base, effectiveRate);
        BigDecimal inventorySellingValue = InventoryValuation.sumInBase(
                productRepository.findSellingValuationRows(), 0, 1, 2, base, effectiveRate);

        // --- 7. Expenses & Expense Breakdown ---
        Object[] expenseBreakdown = CurrencyReportAggregator.firstRow(expenseRepository.findDisplayedExpenseBreakdown(dtStr(start), dtStr(end), display, base));
        // Total of displayed expenses; operating expenses and withdrawals below are separate
        // breakdowns and are not derived from this total.
        BigDecimal totalExpenses = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(expenseBreakdown[0]),
                DbUtil.toDecimalOrZero(expenseBreakdown[1]),
                base, display, rate);

        // Operating expenses are the ones deducted from net profit.
        Object[] operatingBreakdown = CurrencyReportAggregator.firstRow(expenseRepository.findOperatingExpenseBreakdown(dtStr(start), dtStr(end), display, base));
        // Only this operating figure reduces net profit; totalExpenses is reported but not
        // subtracted.
        BigDecimal operatingExpenses = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(operatingBreakdown[0]),
                DbUtil.toDecimalOrZero(operatingBreakdown[1]),
                base, display, rate);
        // Personal withdrawals are reported separately and not deducted from net profit.
        Object[] withdrawalBreakdown = CurrencyReportAggregator.firstRow(expenseRepository.findPersonalWithdrawalBreakdown(dtStr(start), dtStr(end), display, base));
        BigDecimal personalWithdrawals = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(withdrawalBreakdown[0]),
                DbUtil.toDecimalOrZero(withdrawalBreakdown[1]),
                base, display, rate);

        // Expense category breakdown: category, count, amount in display currency.
        List<Object[]> expenseRows = expenseRepository.findCategoryBreakdownWithCurrencyInRange(dtStr(start), dtStr(end), display, base);
        // Row layout: 0 category, 1 count, 2 amount in display currency, 3 amount in base; the two
        // amounts are combined like the totals. The count column is unboxed directly, so it is
        // expected to be non-null.
        List<ReportSummaryDto.ExpenseBreakdown> expensesBreakdown = expenseRows.stream()
                .map(row -> new ReportSummaryDto.ExpenseBreakdown(
                        (String) row[0],
                        ((Number) row[1]).longValue(),
                        CurrencyReportAggregator.combineNativeMatchAndBase(
                                DbUtil.toDecimalOrZero(row[2]),
                                DbUtil.toDecimalOrZero(row[3]),
                                base, display, rate)))
                .collect(Collectors.toList());

        // These defaults make the DTO carry zero rather than null for the three expense totals.
        BigDecimal safeTotal = totalExpenses != null ? totalExpenses : BigDecimal.ZERO;
        BigDecimal safeOperating = operatingExpenses != null ? operatingExpenses : BigDecimal.ZERO;
        BigDecimal safePersonal = personalWithdrawals != null ? personalWithdrawals : BigDecimal.ZERO;

        // Stock adjustments are recorded in the base currency, so convert to display.
        BigDecimal wastageRaw = stockAdjustmentRepository.calculateTotalWastageCost(dtStr(start), dtStr(end));
        // Both stock-adjustment totals come back nullable, hence the defaulting on the next lines.
        BigDecimal gainRaw = stockAdjustmentRepository.calculateTotalInventoryGain(dtStr(start), dtStr(end));
        // Null totals become zero before conversion, so baseToDisplay always receives a value.
        BigDecimal safeWastage = CurrencyConverter.baseToDisplay(wastageRaw != null ? wastageRaw : BigDecimal.ZERO, base, display, rate);
        BigDecimal safeGain = CurrencyConverter.baseToDisplay(gainRaw != null ? gainRaw : BigDecimal.ZERO, base, display, rate);

        // Net profit: gross profit minus operating expenses, minus wastage, plus inventory gain.
        BigDecimal netProfit = grossProfit
                .subtract(safeOperating)
                .subtract(safeWastage)
                .add(safeGain);

        // --- 8. Purchases, Cash & Vault ---
        // Received purchases in the range.
        Object[] purchaseBreakdown = CurrencyReportAggregator.firstRow(purchaseRepository.findPurchaseBreakdown(dtStr(start), dtStr(end), display, base));
        // Purchases are reported alongside the other figures but play no part in the profit
        // figures.
        BigDecimal totalPurchasesAmount = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(purchaseBreakdown[0]),
                DbUtil.toDecimalOrZero(purchaseBreakdown[1]),
                base, display, rate);
        // Counted on datetime bounds rather than strings; the DTO falls back to 0 when this is
        // null.
        Long totalPurchasesCount = purchaseRepository.countReceivedInRange(start, end);

        // Already in the display currency; also the amount the vault movement is compared against
        // in fxRateDifference.
        BigDecimal cashCollected = cashCollectedService.getCashCollected(start, end, base, display, rate);

        // The vault is valued at the supplied rate, or at the effective rate when none (1:1) was given.
        BigDecimal vaultRate = (todaysRate != null && todaysRate.compareTo(BigDecimal.ONE) != 0)
                ? todaysRate : effectiveRateService.getEffectiveRate();
        // Closing vault balances by currency, fetched once and shared by the vault valuation,
        // fxRateDifference and the FX gain/loss call.
        Map<String, BigDecimal> vaultNativeAtEnd = dashboardService.getSafeBalanceNativeByCurrency(endDate);
        // Valued at vaultRate, which can differ from rate: a supplied rate of exactly 1 is treated
        // as no rate and replaced by the effective rate.
        BigDecimal vaultBalance = CurrencyReportAggregator.combineCurrentHoldingsByCurrency(vaultNativeAtEnd, base, display, vaultRate);

        // Net book value: base purchase cost of active assets minus their accumulated depreciation.
        BigDecimal fixedAssetsNetBookValue = fixedAssetRepository.sumBasePurchaseCostForActiveAssets()
                .subtract(journalEntryLineRepository.sumAccumulatedDepreciationForActiveAssets());

        // Needs the closing balances and cash collected computed above, so it must stay after
        // both.
        BigDecimal fxRateDifference = fxRateDifference(vaultNativeAtEnd, startDate, base, display, vaultRate,
                cashCollected);
        // FX gain/loss is computed in base by FxGainLossService, converted to the display
        // currency and added to net profit.
        BigDecimal fxGainLoss = BigDecimal.ZERO;
        // Any non-zero base amount leads to an FX line; a zero result leaves fxGainLoss at zero
        // and netProfit untouched.
        BigDecimal fxBase = fxGainLossService.fxGainLossBase(startDate, endDate, vaultRate, vaultNativeAtEnd);
        if (fxBase.signum() != 0) {
            // When display equals base, netProfit is already a base figure and is reused;
            // otherwise the pre-FX profit is recomputed in base with the parallel base cost total.
            BigDecimal netBeforeFxBase = display.equals(base)
                    ? netProfit
                    : netProfitBeforeFxInBase(start, end, base, costAccBase.getRevenue(base, base, BigDecimal.ONE));
            // The closing rate takes vaultRate as its second argument, so the FX line and the
            // vault valuation start from the same rate input.
            BigDecimal closingRate = fxGainLossService.closingRate(endDate, vaultRate);
            // netBeforeFxBase plus fxBase is net profit after FX in base, passed alongside the
            // display-currency netProfit so the helper can express the FX line in display terms.
            fxGainLoss = FxGainLossCalculator.fxLineInDisplay(
                    fxBase, netBeforeFxBase.add(fxBase), netProfit, base, display, closingRate);
            // Rounded to two places only on this path; when no FX applies, netProfit keeps
            // whatever scale the earlier arithmetic produced.
            netProfit = netProfit.add(fxGainLoss).setScale(2, RoundingMode.HALF_UP);
        }

        // --- 9. Credit Ledger Data ---
        BigDecimal creditSales = saleRepository.findDailyCreditSales(start, end);
        // Purchase credit for the range; zero replaces null when the DTO is built.
        BigDecimal purchaseCredit = purchaseRepository.sumCreditAmountInRange(start, end);
        // These four ledger totals are balances as they stand, not limited to the range, rounded
        // HALF_UP to two places, so 10.005 becomes 10.01.
        BigDecimal outstandingClientDebt = clientRepository.sumOutstandingReceivables().setScale(2, RoundingMode.HALF_UP);
        BigDecimal outstandingSupplierDebt = supplierRepository.sumOutstandingPayables().setScale(2, RoundingMode.HALF_UP);
        BigDecimal supplierAdvances = supplierRepository.sumSupplierAdvances().setScale(2, RoundingMode.HALF_UP);
        BigDecimal clientCreditBalances = clientRepository.sumClientCreditBalances().setScale(2, RoundingMode.HALF_UP);
        // General deposits: legacy deposit payments plus shareholder contributions in the period.
        Object[] depositBreakdown = CurrencyReportAggregator.firstRow(paymentRepository.findGeneralDepositBreakdown(dtStr(start), dtStr(end), display, base));
        // Deposit payments from the payments table, later added to shareholder contributions for
        // the single deposits figure.
        BigDecimal legacyGeneralDeposits = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(depositBreakdown[0]), DbUtil.toDecimalOrZero(depositBreakdown[1]),
                base, display, rate);
        // Shareholder transactions are queried with date-only bounds.
        Object[] contributionBreakdown = CurrencyReportAggregator.firstRow(shareholderTransactionRepository.findContributionBreakdown(
                start.toLocalDate().toString(), end.toLocalDate().toString(), display, base));
        // The upper string is the day after endDate, because end already points at the next
        // midnight; start gives startDate itself.
        BigDecimal shareholderContributionsInPeriod = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(contributionBreakdown[0]), DbUtil.toDecimalOrZero(contributionBreakdown[1]),
                base, display, rate);
        // Both parts are already in display currency, so they can be added directly.
        BigDecimal totalGeneralDeposits = legacyGeneralDeposits.add(shareholderContributionsInPeriod);

        // Settlement discounts use the same two-bucket combination as the other range totals.
        Object[] settlementBreakdown = CurrencyReportAggregator.firstRow(saleRepository.findSettlementDiscountBreakdown(dtStr(start), dtStr(end), display, base));
        BigDecimal totalSettlementDiscounts = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(settlementBreakdown[0]),
                DbUtil.toDecimalOrZero(settlementBreakdown[1]),
                base, display, rate);

        // Arguments are positional and must follow the ReportSummaryDto constructor order exactly;
        // swapping two BigDecimal figures would compile and put values in the wrong fields.
        ReportSummaryDto dto = new ReportSummaryDto(
                startDate, endDate, totalRevenue, totalCost, grossProfit, profitMargin,
                totalTransactions, totalReturns, totalCancelled, totalItemsSold, averageOrderValue,
                topProducts, dailyRevenue, monthlyRevenue, categoryBreakdown,
                inventoryCostValue, inventorySellingValue,
                safeTotal, safeOperating, safePersonal, expensesBreakdown,
                safeWastage, safeGain, netProfit,
                totalPurchasesAmount != null ? totalPurchasesAmount : BigDecimal.ZERO,
                totalPurchasesCount != null ? totalPurchasesCount : 0L,
                cashCollected,
                creditSales != null ? creditSales : BigDecimal.ZERO,
                purchaseCredit != null ? purchaseCredit : BigDecimal.ZERO,
                outstandingClientDebt != null ? outstandingClientDebt : BigDecimal.ZERO,
                outstandingSupplierDebt != null ? outstandingSupplierDebt : BigDecimal.ZERO,
                totalGeneralDeposits != null ? totalGeneralDeposits : BigDecimal.ZERO,
                totalSettlementDiscounts != null ? totalSettlementDiscounts : BigDecimal.ZERO,
                vaultBalance, fixedAssetsNetBookValue,
                supplierAdvances, clientCreditBalances,
                fxRateDifference, fxGainLoss);
        // The DTO is returned as built; exportPdf may replace its daily and monthly lists
        // afterwards.
        return dto;
    }

    /**
     * The vault's net movement over the period (closing minus opening native balances),
     * valued at the vault rate, minus the cash collected. Zero when the vault is empty,
     * holds only the display currency, or the difference is below 0.01.
     */
    private BigDecimal fxRateDifference(Map<String, BigDecimal> vaultNativeAtEnd, LocalDate startDate, String base,
                                        String display, BigDecimal vaultRate, BigDecimal cashCollected) {
        // No vault data at the end date means no movement to measure.
        if (vaultNativeAtEnd == null || vaultNativeAtEnd.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Everything already held in the viewing currency: no rate difference to measure.
        if (vaultNativeAtEnd.keySet().stream().allMatch(display::equals)) {
            // Checks only the closing currencies, so a vault that held another currency at the
            // start but only the display currency at the end also yields zero.
            return BigDecimal.ZERO;
        }
        // Closing balances minus the balances at the end of the day before the period.
        Map<String, BigDecimal> periodNetNative = new LinkedHashMap<>(vaultNativeAtEnd);
        // Opening balances are taken at the end of the day before startDate, so movements on
        // startDate count in the period. merge subtracts each opening amount, and a currency held
        // only at the opening becomes negative: closing 500 and opening 300 give 200, opening-only
        // 50 gives −50.
        dashboardService.getSafeBalanceNativeByCurrency(startDate.minusDays(1)).forEach((mode, opening) ->
                periodNetNative.merge(mode, opening != null ? opening.negate() : BigDecimal.ZERO, BigDecimal::add));

        // The net movement per currency is valued in display terms at vaultRate, the same rate
        // used for the vault balance.
        BigDecimal periodNetAtTodaysRate = CurrencyReportAggregator.combineCurrentHoldingsByCurrency(
                periodNetNative, base, display, vaultRate);
        // Example: a movement worth 1200.004 minus 1000.00 collected gives 200.00 after HALF_UP
        // rounding.
        BigDecimal difference = periodNetAtTodaysRate
                .subtract(cashCollected != null ? cashCollected : BigDecimal.ZERO)
                .setScale(2, RoundingMode.HALF_UP);

        // A few cents of residue is not reported.
        return difference.abs().compareTo(new BigDecimal("0.01")) < 0 ? BigDecimal.ZERO : difference;
    }

    /**
     * Net profit before FX, entirely in base currency: revenue plus commissions, minus the
     * given base cost, minus operating expenses and wastage, plus inventory gain.
     */
    private BigDecimal netProfitBeforeFxInBase(LocalDateTime start, LocalDateTime end, String base,
                                               BigDecimal costBase) {
        // Same revenue query as generateSummary but with base as both display and target currency
        // and a rate of 1, so every amount stays in base.
        Object[] rev = CurrencyReportAggregator.firstRow(saleRepository.findRevenueBreakdown(dtStr(start), dtStr(end), base, base));
        // Commission is added without conversion because it is already stored in base; orZero
        // covers a null sum.
        BigDecimal revenueBase = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(rev[0]), DbUtil.toDecimalOrZero(rev[1]), base, base, BigDecimal.ONE)
                .add(orZero(consignmentSettlementRepository.sumCommissionInRange(start, end)));
        // Mirrors the display-currency net profit by taking operating expenses only, leaving
        // personal withdrawals out.
        Object[] op = CurrencyReportAggregator.firstRow(expenseRepository.findOperatingExpenseBreakdown(dtStr(start), dtStr(end), base, base));
        BigDecimal operatingBase = CurrencyReportAggregator.combineNativeMatchAndBase(
                DbUtil.toDecimalOrZero(op[0]), DbUtil.toDecimalOrZero(op[1]), base, base, BigDecimal.ONE);
        // Stock adjustment totals are used raw since they are stored in base.
        BigDecimal wastageBase = orZero(stockAdjustmentRepository.calculateTotalWastageCost(dtStr(start), dtStr(end)));
        BigDecimal gainBase = orZero(stockAdjustmentRepository.calculateTotalInventoryGain(dtStr(start), dtStr(end)));
        // Same formula as the display net profit: revenue minus cost minus operating minus wastage
        // plus gain.
        return revenueBase.subtract(costBase).subtract(operatingBase).subtract(wastageBase).add(gainBase);
    }

    /**
     * Null-to-zero helper used only by the base-currency profit path.
     */
    private static BigDecimal orZero(BigDecimal v) { return v != null ? v : BigDecimal.ZERO; }

    /**
     * Builds the PDF from a base-currency summary, then swaps in print-currency daily and monthly
     * series when a usable foreign rate is given. Only those two lists are converted here; every
     * other figure stays in base, and the print currency and rate are passed on to the PDF
     * service.
     */
    @Override
    public byte[] exportPdf(LocalDate startDate, LocalDate endDate, String lang, String currencyMode,
            double currencyRate, String storeName) {
        // Aggregate in the base currency at a 1:1 rate.
        String base = clientFeatures.getBaseCurrency();
        // The summary is always generated in base at 1:1, whatever currency is printed.
        ReportSummaryDto summary = generateSummary(startDate, endDate, base, BigDecimal.ONE);

        // Printing stays in base when no mode is given, the mode matches base ignoring case, or
        // the rate is zero, negative or NaN, since NaN > 0.0 is false.
        boolean printingInBase = currencyMode == null || currencyMode.equalsIgnoreCase(base) || !(currencyRate > 0.0);
        // Only the revenue series is rebuilt; the same half-open range as generateSummary is
        // recreated from the dates.
        if (!printingInBase) {
            // Rebuild the revenue series in the print currency at the supplied rate.
            RevenueSeries printed = buildRevenueSeries(startDate.atStartOfDay(), endDate.plusDays(1).atStartOfDay(),
                    base, currencyMode, BigDecimal.valueOf(currencyRate));
            // Overwrites the base-currency lists produced by generateSummary for this summary
            // object only.
            summary.setDailyRevenue(printed.daily());
            summary.setMonthlyRevenue(printed.monthly());
        }
        // currencyMode and currencyRate are forwarded even when the series were not rebuilt.
        return reportPdfService.generate(summary, lang, currencyMode, currencyRate, storeName);
    }

    /**
     * Per-product revenue, cost and profit for a single category over the same line-item
     * query as {@link #generateSummary}. Sorted by revenue desc.
     */
    @Override
    @Transactional(readOnly = true)
    public List<ReportSummaryDto.CategoryProductReport> getCategoryProducts(LocalDate startDate, LocalDate endDate, Long categoryId, String displayCurrency, BigDecimal todaysRate) {
        // Same half-open range and currency defaults as generateSummary, so the two reports agree
        // on which lines fall in the period.
        LocalDateTime start = startDate.atStartOfDay();
        LocalDateTime end = endDate.plusDays(1).atStartOfDay();
        String base = clientFeatures.getBaseCurrency();
        String display = displayCurrency != null ? displayCurrency : base;
        BigDecimal rate = todaysRate != null ? todaysRate : BigDecimal.ONE;

        // Revenue and cost are kept in separate maps keyed by product id but always filled
        // together for each line.
        Map<Long, LineRevenueAggregator.Accumulator> revenueAcc = new LinkedHashMap<>();
        Map<Long, LineRevenueAggregator.Accumulator> costAcc = new LinkedHashMap<>();
        // First name seen for a product id is kept.
        Map<Long, String> productNames = new LinkedHashMap<>();

        // The whole range is fetched and filtered in Java, so the query returns every category's
        // lines.
        for (Object[] row : saleItemRepository.findLineItemsInRange(dtStr(start), dtStr(end))) {
            Long rowCategoryId = row[3] != null ? ((Number) row[3]).longValue() : null;
            // Objects.equals means a null categoryId selects the lines whose category is null.
            if (!Objects.equals(rowCategoryId, categoryId)) continue;

            // Uses the same column positions as the loop in generateSummary; the system-product
            // flag is not read, so system products appear here.
            Long productId = row[0] != null ? ((Number) row[0]).longValue() : null;
            String productName = (String) row[1];
            String saleType = (String) row[6];
            BigDecimal quantity = DbUtil.toDecimalOrZero(row[7]);
            BigDecimal linePriceQty = DbUtil.toDecimalOrZero(row[8]);
            BigDecimal saleSubtotal = DbUtil.toDecimalOrZero(row[9]);
            String currencyMode = (String) row[10];
            BigDecimal saleBaseAmount = DbUtil.toDecimalOrZero(row[11]);
            BigDecimal saleTotalAmount = DbUtil.toDecimalOrZero(row[12]);
            BigDecimal lineCost = DbUtil.toDecimalOrZero(row[13]);
            BigDecimal saleCurrencyRate = row[14] != null ? DbUtil.toDecimal(row[14]) : null;

            // Recorded before accumulating so every product id in revenueAcc has a name.
            productNames.putIfAbsent(productId, productName);
            // Revenue per product, fed the same arguments as the summary's product and category
            // accumulators.
            LineRevenueAggregator.accumulate(revenueAcc.computeIfAbsent(productId, k -> new LineRevenueAggregator.Accumulator()), saleType, quantity, linePriceQty, saleSubtotal, saleBaseAmount, saleTotalAmount, currencyMode, base, display);
            // Cost uses the sale's stored rate like the summary cost, so category cost totals line
            // up with totalCost.
            LineRevenueAggregator.accumulateCost(costAcc.computeIfAbsent(productId, k -> new LineRevenueAggregator.Accumulator()), saleType, lineCost, currencyMode, saleCurrencyRate, base, display);
        }

        // Products are listed in order of revenue descending; ties keep first-seen order since the
        // sort is stable.
        return revenueAcc.entrySet().stream()
                .map(e -> {
                    BigDecimal revenue = e.getValue().getRevenue(base, display, rate);
                    // Never null: every product id added to revenueAcc got a cost accumulator in
                    // the same loop pass.
                    BigDecimal cost = costAcc.get(e.getKey()).getRevenue(base, display, rate);
                    return new ReportSummaryDto.CategoryProductReport(
                            e.getKey(), productNames.get(e.getKey()), e.getValue().getQuantitySold(),
                            revenue, cost, revenue.subtract(cost));
                })
                .sorted(Comparator.comparing(ReportSummaryDto.CategoryProductReport::getRevenue).reversed())
                .collect(Collectors.toList());
    }

    /** Daily and monthly revenue series for a date range. */
    private record RevenueSeries(List<ReportSummaryDto.DailyRevenue> daily,
                                 List<ReportSummaryDto.MonthlyRevenue> monthly) {}

    /**
     * Builds the daily revenue series (sales plus consignment commission) for a date range,
     * and the monthly series grouped from the daily figures.
     */
    private RevenueSeries buildRevenueSeries(LocalDateTime start, LocalDateTime end,
                                             String base, String display, BigDecimal rate) {
        // Consignment commissions per day, stored in base and converted to display.
        Map<LocalDate, BigDecimal> commissionByDay = new HashMap<>();
        // Commission rows hold the day at index 0 and the base amount at index 1; merge adds up
        // several rows for one day.
        for (Object[] row : consignmentSettlementRepository.sumCommissionByDayInRange(dtStr(start), dtStr(end))) {
            // A non-LocalDate day is parsed from its text form, which must be ISO yyyy-MM-dd.
            LocalDate d = row[0] instanceof LocalDate ? (LocalDate) row[0] : LocalDate.parse(row[0].toString());
            // Each amount is converted at the report rate before summing; toDecimal is used
            // without a zero default here.
            commissionByDay.merge(d, CurrencyConverter.baseToDisplay(DbUtil.toDecimal(row[1]), base, display, rate), BigDecimal::add);
        }

        // Kept in insertion order, but the final list is sorted anyway because commission-only
        // days are appended after the sales days.
        Map<LocalDate, BigDecimal> revenueByDay = new LinkedHashMap<>();
        Map<LocalDate, Long> txnsByDay = new LinkedHashMap<>();
        // Row layout: 0 day, 1 display-currency amount, 2 base amount, 3 transaction count.
        for (Object[] row : saleItemRepository.findDailyRevenueBreakdownInRange(dtStr(start), dtStr(end), display, base)) {
            // The day may arrive as a LocalDate, a java.sql.Date or text.
            LocalDate date;
            // Pattern matching covers the driver returning LocalDate or java.sql.Date; anything
            // else falls back to parsing its text.
            if (row[0] instanceof LocalDate ld) {
                date = ld;
            } else if (row[0] instanceof Date sqlDate) {
                date = sqlDate.toLocalDate();
            } else {
                date = LocalDate.parse(row[0].toString());
            }
            revenueByDay.put(date, CurrencyReportAggregator.combineNativeMatchAndBase(
                    DbUtil.toDecimalOrZero(row[1]), DbUtil.toDecimalOrZero(row[2]), base, display, rate));
            // put keeps the last row for a date, so the query is relied on to return one row per
            // day.
            txnsByDay.put(date, ((Number) row[3]).longValue());
        }
        // Commission-only days still need a chart slot.
        commissionByDay.forEach((d, commission) -> revenueByDay.merge(d, commission, BigDecimal::add));

        // Days with no sales and no commission are absent rather than zero-filled; the transaction
        // count defaults to 0 for commission-only days.
        List<ReportSummaryDto.DailyRevenue> dailyRevenue = revenueByDay.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> new ReportSummaryDto.DailyRevenue(e.getKey(), e.getValue(), txnsByDay.getOrDefault(e.getKey(), 0L)))
                .collect(Collectors.toList());

        // Group the daily figures by month.
        Map<YearMonth, BigDecimal> revByMonth = new LinkedHashMap<>();
        Map<YearMonth, Long> txnsByMonth = new LinkedHashMap<>();
        // Months are summed from the merged daily figures, so monthly revenue includes commission.
        revenueByDay.forEach((d, r) -> revByMonth.merge(YearMonth.from(d), r, BigDecimal::add));
        // Monthly counts come only from sales days, so a month with only commission reports 0
        // transactions.
        txnsByDay.forEach((d, t) -> txnsByMonth.merge(YearMonth.from(d), t, Long::sum));
        // YearMonth sorts chronologically, giving months in calendar order across year boundaries.
        List<ReportSummaryDto.MonthlyRevenue> monthlyRevenue = revByMonth.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(e -> new ReportSummaryDto.MonthlyRevenue(e.getKey().getYear(),
                        e.getKey().getMonthValue(), e.getValue(), txnsByMonth.getOrDefault(e.getKey(), 0L)))
                .collect(Collectors.toList());
        // Both lists come from the same daily map, so monthly totals always equal the sum of their
        // days.
        return new RevenueSeries(dailyRevenue, monthlyRevenue);
    }
}
