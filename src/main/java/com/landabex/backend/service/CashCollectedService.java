/*
 * Computes a period's net cash figure in the display currency by querying each cash source
 * separately and then adding inflows and subtracting outflows. Sales and purchases are built line
 * by line through a LineRevenueAggregator accumulator, which is given each line's own currency
 * mode and rate. The other items come from breakdown rows or base-currency sums that are converted
 * with the caller's rate. Timestamp-keyed records are queried with formatted start and end
 * strings, while date-keyed records use a day range whose end is exclusive. The class holds no
 * state beyond its injected repositories.
 */
package com.landabex.backend.service;

import static com.landabex.backend.util.DbUtil.toDecimal;
import static com.landabex.backend.util.DbUtil.toDecimalOrZero;

import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.repository.FixedAssetRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.CurrencyExchangeRepository;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.CurrencyReportAggregator;
import com.landabex.backend.util.LineRevenueAggregator;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class CashCollectedService {

    /**
     * Within this class the repositories are used only for queries, and every method reads them
     * again on each call.
     */
    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final PaymentRepository paymentRepository;
    private final ExpenseRepository expenseRepository;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    private final FixedAssetRepository fixedAssetRepository;
    private final CurrencyExchangeRepository currencyExchangeRepository;
    private final ClientBalanceAdjustmentRepository clientBalanceAdjustmentRepository;
    private final SupplierBalanceAdjustmentRepository supplierBalanceAdjustmentRepository;

    /**
     * Start and end are passed to the timestamp-keyed queries as strings in this format, not as
     * LocalDateTime values.
     */
    private static final DateTimeFormatter DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private static String dtStr(LocalDateTime dt) {
        return dt.format(DT_FMT);
    }

    /**
     * The time of day is dropped, so date-keyed queries begin at the start of the start
     * timestamp's day.
     */
    private static String startDateStr(LocalDateTime start) {
        return start.toLocalDate().toString();
    }

    /**
     * Gives an exclusive day bound: an end at 15:30 on day D yields D+1, so all of day D is
     * included, while an end of exactly midnight on D yields D, because that instant is already
     * the boundary.
     */
    private static String endDateStrExclusive(LocalDateTime end) {
        LocalDate d = end.toLocalDate();
        boolean isMidnight = end.toLocalTime().equals(LocalTime.MIDNIGHT);
        return isMidnight ? d.toString() : d.plusDays(1).toString();
    }

    /**
     * Net cash collected over the period, in the display currency:
     * <ul>
     *   <li>Sales cash in</li>
     *   <li>Minus purchase cash out</li>
     *   <li>Plus payments IN (paymentType = IN)</li>
     *   <li>Minus payments OUT (paymentType = OUT)</li>
     *   <li>Minus business expenses</li>
     *   <li>Plus shareholder contributions</li>
     *   <li>Minus shareholder withdrawals</li>
     *   <li>Minus fixed asset purchases</li>
     *   <li>Plus fixed asset disposal proceeds</li>
     *   <li>Plus/minus currency exchange net</li>
     *   <li>Minus cash refunds to clients</li>
     *   <li>Plus cash refunds from suppliers</li>
     * </ul>
     */
    public BigDecimal getCashCollected(LocalDateTime start, LocalDateTime end, String baseCurrency, String displayCurrency, BigDecimal todaysRate) {
        // Sales and purchases are summed per line rather than from a two-column breakdown, because
        // each line carries its own currency mode and rate.
        BigDecimal salesCash = sumSalesCashNativeAware(start, end, baseCurrency, displayCurrency, todaysRate);
        BigDecimal purchasesCash = sumPurchasesCashNativeAware(start, end, baseCurrency, displayCurrency, todaysRate);

        // The IN and OUT totals come from one query that takes the enum name as a string; columns
        // 0 and 1 of the first row are passed to combineNativeMatchAndBase in that order, together
        // with the currencies and today's rate.
        Object[] paymentsInBreakdown = CurrencyReportAggregator.firstRow(paymentRepository.findPaymentBreakdownInRangeAndType(dtStr(start), dtStr(end), Payment.PaymentType.IN.name(), displayCurrency, baseCurrency));
        BigDecimal paymentsIn = CurrencyReportAggregator.combineNativeMatchAndBase(
                toDecimalOrZero(paymentsInBreakdown[0]),
                toDecimalOrZero(paymentsInBreakdown[1]),
                baseCurrency,
                displayCurrency,
                todaysRate
        );

        Object[] paymentsOutBreakdown = CurrencyReportAggregator.firstRow(paymentRepository.findPaymentBreakdownInRangeAndType(dtStr(start), dtStr(end), Payment.PaymentType.OUT.name(), displayCurrency, baseCurrency));
        BigDecimal paymentsOut = CurrencyReportAggregator.combineNativeMatchAndBase(
                toDecimalOrZero(paymentsOutBreakdown[0]),
                toDecimalOrZero(paymentsOutBreakdown[1]),
                baseCurrency,
                displayCurrency,
                todaysRate
        );

        // Expenses use the same timestamp strings and the same two-column breakdown pattern as
        // payments.
        Object[] expenseBreakdown = CurrencyReportAggregator.firstRow(expenseRepository.findExpenseBreakdown(dtStr(start), dtStr(end), displayCurrency, baseCurrency));
        BigDecimal expenses = CurrencyReportAggregator.combineNativeMatchAndBase(
                toDecimalOrZero(expenseBreakdown[0]),
                toDecimalOrZero(expenseBreakdown[1]),
                baseCurrency,
                displayCurrency,
                todaysRate
        );

        // From here on, shareholder, fixed asset, exchange and refund queries are keyed by day,
        // from the start's date up to but not including endDateExclusive.
        String startDate = startDateStr(start);
        String endDateExclusive = endDateStrExclusive(end);

        // Contributions and withdrawals are separate queries on the same repository, selected by
        // the type's enum name.
        Object[] shareholderContribBreakdown = CurrencyReportAggregator.firstRow(shareholderTransactionRepository.findBreakdownInRangeAndType(startDate, endDateExclusive, ShareholderTransaction.Type.CONTRIBUTION.name(), displayCurrency, baseCurrency));
        BigDecimal shareholderContributions = CurrencyReportAggregator.combineNativeMatchAndBase(
                toDecimalOrZero(shareholderContribBreakdown[0]),
                toDecimalOrZero(shareholderContribBreakdown[1]),
                baseCurrency,
                displayCurrency,
                todaysRate
        );

        Object[] shareholderWithdrawalBreakdown = CurrencyReportAggregator.firstRow(shareholderTransactionRepository.findBreakdownInRangeAndType(startDate, endDateExclusive, ShareholderTransaction.Type.WITHDRAWAL.name(), displayCurrency, baseCurrency));
        BigDecimal shareholderWithdrawals = CurrencyReportAggregator.combineNativeMatchAndBase(
                toDecimalOrZero(shareholderWithdrawalBreakdown[0]),
                toDecimalOrZero(shareholderWithdrawalBreakdown[1]),
                baseCurrency,
                displayCurrency,
                todaysRate
        );

        LocalDate periodFromDate = start.toLocalDate();
        // The exclusive end is parsed back from its string, so the LocalDate queries below use the
        // same bound as the string-keyed ones.
        LocalDate periodToDateExclusive = LocalDate.parse(endDateExclusive);
        // Fixed asset sums come back as single base-currency totals with no native split, so they
        // are only converted with baseToDisplay at today's rate.
        BigDecimal fixedAssetPurchases = CurrencyConverter.baseToDisplay(
                toDecimalOrZero(fixedAssetRepository.sumBasePurchaseCostInRange(periodFromDate, periodToDateExclusive)),
                baseCurrency, displayCurrency, todaysRate);
        BigDecimal fixedAssetDisposalProceeds = CurrencyConverter.baseToDisplay(
                toDecimalOrZero(fixedAssetRepository.sumDisposalProceedsInRange(periodFromDate, periodToDateExclusive)),
                baseCurrency, displayCurrency, todaysRate);

        // The exchange net is totalled in base currency first, then converted once to the display
        // currency.
        BigDecimal currencyExchangeGainLoss = CurrencyConverter.baseToDisplay(
                sumCurrencyExchangeNetBaseInRange(startDate, endDateExclusive, baseCurrency),
                baseCurrency, displayCurrency, todaysRate);

        // Client refunds are cash paid out and are subtracted in the total, while supplier refunds
        // below are cash received and are added.
        Object[] clientRefundBreakdown = CurrencyReportAggregator.firstRow(clientBalanceAdjustmentRepository.findCashRefundBreakdownInRange(periodFromDate, periodToDateExclusive, displayCurrency, baseCurrency));
        BigDecimal clientCashRefunds = CurrencyReportAggregator.combineNativeMatchAndBase(
                toDecimalOrZero(clientRefundBreakdown[0]),
                toDecimalOrZero(clientRefundBreakdown[1]),
                baseCurrency,
                displayCurrency,
                todaysRate
        );

        Object[] supplierRefundBreakdown = CurrencyReportAggregator.firstRow(supplierBalanceAdjustmentRepository.findCashRefundBreakdownInRange(periodFromDate, periodToDateExclusive, displayCurrency, baseCurrency));
        BigDecimal supplierCashRefunds = CurrencyReportAggregator.combineNativeMatchAndBase(
                toDecimalOrZero(supplierRefundBreakdown[0]),
                toDecimalOrZero(supplierRefundBreakdown[1]),
                baseCurrency,
                displayCurrency,
                todaysRate
        );

        // Purchases, payments out, expenses, withdrawals, asset purchases and client refunds
        // reduce the total; the exchange net is added with its own sign, so a net loss lowers the
        // result.
        return salesCash.subtract(purchasesCash)
                .add(paymentsIn).subtract(paymentsOut)
                .subtract(expenses)
                .add(shareholderContributions).subtract(shareholderWithdrawals)
                .subtract(fixedAssetPurchases).add(fixedAssetDisposalProceeds)
                .add(currencyExchangeGainLoss)
                .subtract(clientCashRefunds).add(supplierCashRefunds);
    }

    /**
     * Each row is one exchange read as columns fromCurrency, fromAmount, fromRate, toCurrency,
     * toAmount, toRate. Both legs are converted to base currency at the row's own rates, and the
     * net grows by the to-leg minus the from-leg; for example, legs worth 90 and 92 in base add
     * +2.
     */
    private BigDecimal sumCurrencyExchangeNetBaseInRange(String start, String end, String baseCurrency) {
        BigDecimal net = BigDecimal.ZERO;
        for (Object[] row : currencyExchangeRepository.findRawRowsInRange(start, end)) {
            String fromCcy = (String) row[0];
            BigDecimal fromAmt = toDecimalOrZero(row[1]);
            // A missing rate is passed on as null rather than zero, leaving it to displayToBase to
            // decide how to convert that leg.
            BigDecimal fromRate = row[2] != null ? toDecimal(row[2]) : null;
            String toCcy = (String) row[3];
            BigDecimal toAmt = toDecimalOrZero(row[4]);
            BigDecimal toRate = row[5] != null ? toDecimal(row[5]) : null;
            BigDecimal fromBase = CurrencyConverter.displayToBase(fromAmt, baseCurrency, fromCcy, fromRate);
            BigDecimal toBase = CurrencyConverter.displayToBase(toAmt, baseCurrency, toCcy, toRate);
            net = net.add(toBase).subtract(fromBase);
        }
        return net;
    }

    /**
     * Row columns are type, cash amount in base, amount applied, currency mode and currency rate.
     * The lines are fed to one accumulator, whose total is then resolved with the base and display
     * currencies and today's rate.
     */
    private BigDecimal sumSalesCashNativeAware(LocalDateTime start, LocalDateTime end, String base, String display, BigDecimal rate) {
        LineRevenueAggregator.Accumulator acc = new LineRevenueAggregator.Accumulator();
        for (Object[] row : saleRepository.findSalesCashLineItemsInRange(dtStr(start), dtStr(end))) {
            String type = (String) row[0];
            BigDecimal cashBase = toDecimalOrZero(row[1]);
            BigDecimal appliedIn = toDecimalOrZero(row[2]);
            String currencyMode = (String) row[3];
            BigDecimal currencyRate = row[4] != null ? toDecimal(row[4]) : null;
            BigDecimal raw;
            int sign;
            if ("SALE".equals(type)) {
                // For example, cash 500 with 120 applied adds 380, while cash 100 with 150 applied
                // adds 0.
                sign = 1;
                // Cash after deducting the applied amount, never below zero.
                raw = cashBase.subtract(appliedIn).max(BigDecimal.ZERO);
            } else if ("RETURN".equals(type)) {
                // A return is subtracted at its full cash amount, with no applied amount deducted.
                sign = -1;
                raw = cashBase;
            } else {
                // Line types other than SALE and RETURN contribute nothing.
                continue;
            }
            // Each line is accumulated using its own currency mode and historical rate, not
            // today's rate.
            LineRevenueAggregator.accumulateHistoricalAmount(acc, sign, raw, currencyMode, currencyRate, base, display);
        }
        return acc.getRevenue(base, display, rate);
    }

    /**
     * Works the same way as the sales sum, with PURCHASE lines reduced by the amount applied out.
     * Because getCashCollected subtracts this result, a purchase return, counted negative here,
     * raises net cash.
     */
    private BigDecimal sumPurchasesCashNativeAware(LocalDateTime start, LocalDateTime end, String base, String display, BigDecimal rate) {
        LineRevenueAggregator.Accumulator acc = new LineRevenueAggregator.Accumulator();
        for (Object[] row : purchaseRepository.findPurchasesCashLineItemsInRange(dtStr(start), dtStr(end))) {
            String type = (String) row[0];
            BigDecimal cashBase = toDecimalOrZero(row[1]);
            BigDecimal appliedOut = toDecimalOrZero(row[2]);
            String currencyMode = (String) row[3];
            BigDecimal currencyRate = row[4] != null ? toDecimal(row[4]) : null;
            BigDecimal raw;
            int sign;
            // For example, cash 300 with 300 applied out counts as 0.
            if ("PURCHASE".equals(type)) {
                sign = 1;
                // Cash after deducting the applied amount, never below zero.
                raw = cashBase.subtract(appliedOut).max(BigDecimal.ZERO);
            } else if ("RETURN".equals(type)) {
                sign = -1;
                raw = cashBase;
            } else {
                // Any other line type is skipped, so a new purchase line type adds nothing until
                // it is given a branch here.
                continue;
            }
            LineRevenueAggregator.accumulateHistoricalAmount(acc, sign, raw, currencyMode, currencyRate, base, display);
        }
        return acc.getRevenue(base, display, rate);
    }

}
