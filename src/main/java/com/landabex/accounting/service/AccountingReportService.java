/*
 * Builds the accounting statements and checks from journal-line totals per account code: trial
 * balance, P&L, balance sheet, chart of accounts with per-shareholder equity sub-rows, a bad-debt
 * preview, a reconciliation against operational tables, and a paged journal listing. Most
 * statements call a line-repository aggregate, key its rows by account code, and turn debit and
 * credit into a signed balance by account type. The chart of accounts first computes the 3200
 * balance, then hands it to the retained-earnings builder so the per-shareholder rows plus an
 * Unallocated row add up to it. Balance checks pass when the difference is under a tolerance
 * rather than exactly zero.
 */
package com.landabex.accounting.service;

import com.landabex.accounting.dto.AccountBalanceSummary;
import com.landabex.accounting.dto.BadDebtPreviewDto;
import com.landabex.accounting.dto.BalanceSheetDto;
import com.landabex.accounting.dto.ChartOfAccountsDto;
import com.landabex.accounting.dto.JournalEntryDto;
import com.landabex.accounting.dto.LastRevaluationDto;
import com.landabex.accounting.dto.ProfitAndLossDto;
import com.landabex.accounting.dto.ReconciliationDto;
import com.landabex.accounting.dto.TrialBalanceDto;
import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.entity.JournalEntryLine;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.enums.AccountType;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.AccountRepository;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.SaleItemRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.util.DbUtil;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Read-only queries for every financial statement endpoint.
 * <p>
 * Statements roll up from journal lines grouped by {@link com.landabex.accounting.entity.Account}, and
 * the {@code reconcile} endpoint cross-checks those totals against the operational tables.
 */
@Service
@Transactional(readOnly = true)
@RequiredArgsConstructor
public class AccountingReportService {

    private final JournalEntryLineRepository lineRepository;
    private final JournalEntryRepository journalEntryRepository;
    private final AccountRepository accountRepository;
    private final SaleRepository saleRepository;
    private final SaleItemRepository saleItemRepository;
    private final ClientRepository clientRepository;
    private final SupplierRepository supplierRepository;
    private final ExpenseRepository expenseRepository;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    private final ShareholderRepository shareholderRepository;

    /**
     * Start date used when a report has no lower bound, so the range covers all posted history.
     */
    private static final LocalDate EPOCH = LocalDate.of(1970, 1, 1);
    private static final LocalDate FAR_FUTURE = LocalDate.of(9999, 12, 31);
    /**
     * Multiplier for turning a ratio into a percentage in the gross-margin figure.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    /**
     * The four "Other Expenses" (بنود شبه تشغيلية) accounts that sit below-the-line in the P&L —
     * they don't eat into gross margin; Operating Income is reported before them.
     */
    private static final Set<String> OTHER_EXPENSE_CODES = Set.of("5260", "5300", "5350", "5400");

    // ───────────────────────── Trial Balance ─────────────────────────

    public TrialBalanceDto getTrialBalance(LocalDate from, LocalDate to) {
        // A null bound falls back to all history up to today, so both arguments are optional.
        LocalDate f = from != null ? from : EPOCH;
        LocalDate t = to   != null ? to   : LocalDate.now();

        // Keyed by account code; Collectors.toMap throws IllegalStateException if the aggregate
        // returns the same code twice.
        Map<String, AccountBalanceSummary> balanceMap =
                lineRepository.getBalancesBetween(f, t).stream()
                        .collect(Collectors.toMap(AccountBalanceSummary::getCode, s -> s));

        // Accounts come from the account table, not from the balances, so an account with no
        // postings in the range still gets a line with zero debit, credit and net.
        List<TrialBalanceDto.TrialBalanceLine> lines =
                accountRepository.findAllByActiveTrueAndParentIsNotNullOrderByCode().stream()
                        .map(a -> {
                            AccountBalanceSummary s = balanceMap.get(a.getCode());
                            BigDecimal dr = s != null ? orZero(s.getTotalDebit())  : BigDecimal.ZERO;
                            BigDecimal cr = s != null ? orZero(s.getTotalCredit()) : BigDecimal.ZERO;
                            // The net uses the type's normal side, so a liability with credit 800
                            // and debit 300 shows 500, not -500.
                            BigDecimal net = normalBalance(a.getType(), dr, cr);
                            return new TrialBalanceDto.TrialBalanceLine(
                                    a.getCode(), a.getNameEn(), a.getNameAr(), a.getType().name(),
                                    dr, cr, net);
                        })
                        .collect(Collectors.toList());

        // The two totals add raw debits and credits, not nets, so they match only if every posting
        // in the range balances.
        BigDecimal totalDr = lines.stream()
                .map(TrialBalanceDto.TrialBalanceLine::getTotalDebit)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalCr = lines.stream()
                .map(TrialBalanceDto.TrialBalanceLine::getTotalCredit)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Balanced means the gap is strictly under 1: totals of 1000.40 and 999.80 differ by 0.60
        // and pass, while an exact difference of 1 fails.
        boolean balanced = totalDr.subtract(totalCr).abs().compareTo(BigDecimal.ONE) < 0;

        return new TrialBalanceDto(f, t, lines, totalDr, totalCr, balanced);
    }

    // ───────────────────────────── P&L ─────────────────────────────

    public ProfitAndLossDto getProfitAndLoss(LocalDate from, LocalDate to) {
        // Without a start date the P&L runs from 1 January of the current year to today.
        LocalDate f = from != null ? from : LocalDate.now().withDayOfYear(1);
        LocalDate t = to   != null ? to   : LocalDate.now();

        // Exclude year-end-close entries so the report shows each account's actual
        // flow rather than net-zero after the books are closed.
        List<AccountBalanceSummary> rows = lineRepository.getBalancesBetweenExcludingClose(f, t);
        // Same code-keyed map as the trial balance; a missing code yields a null that creditNormal
        // and debitNormal treat as zero.
        java.util.Map<String, AccountBalanceSummary> byCode = rows.stream()
                .collect(Collectors.toMap(AccountBalanceSummary::getCode, r -> r));

        // Example: 4100 credit 10000, 4150 debit 300, 4200 debit 200 give net revenue 9500; COGS
        // 6000 leaves gross profit 3500 and a margin of 3500×100/9500 = 36.84 after HALF_UP to two
        // places.
        BigDecimal grossRevenue  = creditNormal(byCode.get("4100"));
        BigDecimal salesDiscounts = debitNormal(byCode.get("4150"));
        BigDecimal salesReturns   = debitNormal(byCode.get("4200"));
        BigDecimal netRevenue     = grossRevenue.subtract(salesDiscounts).subtract(salesReturns);
        BigDecimal cogs           = debitNormal(byCode.get("5100"));
        BigDecimal grossProfit    = netRevenue.subtract(cogs);
        // Null rather than a number when net revenue is zero, which also keeps divide from
        // throwing ArithmeticException.
        BigDecimal grossMarginPct = netRevenue.signum() == 0
                ? null
                : grossProfit.multiply(HUNDRED).divide(netRevenue, 2, RoundingMode.HALF_UP);

        // Expense accounts other than 5100 and 5200; the Other codes go below the line
        List<ProfitAndLossDto.PnLLine> operatingExpenseLines = new ArrayList<>();
        // Collects expense rows whose code is in OTHER_EXPENSE_CODES; they are subtracted after
        // operating income.
        List<ProfitAndLossDto.PnLLine> otherLines = new ArrayList<>();
        // Only EXPENSE-type rows are listed; 5100 is already in COGS and 5200 is added further
        // down, so skipping both here keeps them from being counted twice.
        for (AccountBalanceSummary r : rows) {
            if (r.getType() != AccountType.EXPENSE) continue;
            if ("5100".equals(r.getCode()) || "5200".equals(r.getCode())) continue;
            BigDecimal amount = debitNormal(r);
            ProfitAndLossDto.PnLLine line = new ProfitAndLossDto.PnLLine(
                    r.getCode(), r.getNameEn(), r.getNameAr(), amount);
            if (OTHER_EXPENSE_CODES.contains(r.getCode())) otherLines.add(line);
            else operatingExpenseLines.add(line);
        }

        // Sub-breakdown by category — if a category aggregation is available we
        // surface each category as a child row instead of a flat 5200 lump sum.
        List<Object[]> catBreakdown = lineRepository.getExpenseCategoryBreakdown(
                f.toString(), t.toString());
        // A non-empty breakdown replaces the single 5200 line entirely; the lump sum is used only
        // when the breakdown returns nothing.
        if (!catBreakdown.isEmpty()) {
            for (Object[] cb : catBreakdown) {
                // The category text serves as both English and Arabic name of the child line.
                String cat = (String) cb[0];
                // Apply roundBase to the DB-derived totals before differencing
                // them so extra fraction digits don't leak into the category line.
                BigDecimal dr = roundBase(DbUtil.toDecimal(cb[1]));
                BigDecimal cr = roundBase(DbUtil.toDecimal(cb[2]));
                // Debit-normal (debit − credit) so credits are netted against debits.
                BigDecimal amount = dr.subtract(cr);
                // A category whose debits and credits cancel, e.g. 250.0000 against 250.0000, is
                // dropped rather than shown as a zero row.
                if (amount.compareTo(BigDecimal.ZERO) == 0) continue;
                // Every category line carries code 5200, so callers can't tell them apart by code,
                // only by name.
                operatingExpenseLines.add(new ProfitAndLossDto.PnLLine(
                        "5200", cat, cat, amount));
            }
        } else {
            // Fallback when no category rows exist: one 5200 line at its debit-normal balance,
            // omitted if zero or if 5200 had no postings.
            AccountBalanceSummary acc5200 = byCode.get("5200");
            if (acc5200 != null) {
                BigDecimal amount = debitNormal(acc5200);
                if (amount.compareTo(BigDecimal.ZERO) != 0) {
                    operatingExpenseLines.add(new ProfitAndLossDto.PnLLine(
                            "5200", acc5200.getNameEn(), acc5200.getNameAr(), amount));
                }
            }
        }

        // Operating expenses include the 5200 category or lump lines added above, but not the
        // other-expense lines.
        BigDecimal totalOperatingExpenses = operatingExpenseLines.stream()
                .map(ProfitAndLossDto.PnLLine::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Example: gross profit 3500 minus operating expenses 1200 gives operating income 2300;
        // other expenses of 300 then leave net income 2000.
        BigDecimal operatingIncome = grossProfit.subtract(totalOperatingExpenses);
        BigDecimal totalOtherExpenses = otherLines.stream()
                .map(ProfitAndLossDto.PnLLine::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal netIncome = operatingIncome.subtract(totalOtherExpenses);

        return ProfitAndLossDto.builder()
                .from(f).to(t)
                .grossRevenue(grossRevenue)
                .salesDiscounts(salesDiscounts)
                .salesReturns(salesReturns)
                .netRevenue(netRevenue)
                .cogs(cogs)
                .grossProfit(grossProfit)
                .grossMarginPct(grossMarginPct)
                .operatingExpenseLines(operatingExpenseLines)
                .totalOperatingExpenses(totalOperatingExpenses)
                .operatingIncome(operatingIncome)
                .otherLines(otherLines)
                .totalOtherExpenses(totalOtherExpenses)
                .netIncome(netIncome)
                .build();
    }

    // ───────────────────────── Balance Sheet ─────────────────────────

    public BalanceSheetDto getBalanceSheet(LocalDate asOf) {
        // A null date means the balance sheet is as of today.
        LocalDate t = asOf != null ? asOf : LocalDate.now();
        // One consistent epoch..asOf window for the whole statement.
        List<AccountBalanceSummary> rows = lineRepository.getBalancesBetween(EPOCH, t);

        List<BalanceSheetDto.BalanceSheetLine> assets = new ArrayList<>();
        List<BalanceSheetDto.BalanceSheetLine> liabilities = new ArrayList<>();
        List<BalanceSheetDto.BalanceSheetLine> equity = new ArrayList<>();
        // Revenue, contra-revenue and expense rows don't become lines; they only move this running
        // profit figure.
        BigDecimal netIncome = BigDecimal.ZERO;

        // Each row's debit and credit are read with orZero, so a null sum counts as zero.
        for (AccountBalanceSummary r : rows) {
            BigDecimal dr = orZero(r.getTotalDebit());
            BigDecimal cr = orZero(r.getTotalCredit());
            // The switch covers every type, and each balance line is added only when non-zero.
            switch (r.getType()) {
                // Asset balances are debit minus credit.
                case ASSET -> { BigDecimal bal = dr.subtract(cr); if (bal.signum() != 0) assets.add(line(r, bal)); }
                // Contra assets also use debit minus credit, so a credit-heavy contra balance
                // comes out negative and lowers total assets.
                case CONTRA_ASSET -> { BigDecimal bal = dr.subtract(cr); if (bal.signum() != 0) assets.add(line(r, bal)); }
                // Liabilities and equity use credit minus debit, so normal balances appear
                // positive.
                case LIABILITY -> { BigDecimal bal = cr.subtract(dr); if (bal.signum() != 0) liabilities.add(line(r, bal)); }
                case EQUITY -> { BigDecimal bal = cr.subtract(dr); if (bal.signum() != 0) equity.add(line(r, bal)); }
                // Example: revenue credit 5000, contra revenue debit 400 and expenses debit 3000
                // give net income 5000 − 400 − 3000 = 1600.
                case REVENUE -> netIncome = netIncome.add(cr.subtract(dr));
                case CONTRA_REVENUE -> netIncome = netIncome.add(cr.subtract(dr));
                case EXPENSE -> netIncome = netIncome.subtract(dr.subtract(cr));
            }
        }
        // Net income from revenue and expense accounts is shown as a synthetic equity
        // row so the balance equation closes.
        if (netIncome.signum() != 0) {
            // Added with an empty code and true as the last argument, unlike real account lines
            // built by line(), which pass false; a loss is added as a negative equity line.
            equity.add(new BalanceSheetDto.BalanceSheetLine("", "Retained Earnings (current)",
                    "الأرباح المحتجزة", netIncome, true));
        }

        BigDecimal totalAssets = sum(assets);
        BigDecimal totalLiabilities = sum(liabilities);
        BigDecimal totalEquity = sum(equity);
        // Same sub-1 tolerance as the trial balance, applied to assets versus liabilities plus
        // equity.
        boolean balanced = totalAssets.subtract(totalLiabilities.add(totalEquity))
                .abs().compareTo(BigDecimal.ONE) < 0;

        return new BalanceSheetDto(t, assets, liabilities, equity,
                totalAssets, totalLiabilities, totalEquity, balanced);
    }

    // ─────────────────────────── Chart of Accounts ───────────────────────────

    public ChartOfAccountsDto getChartOfAccounts() {
        // Balances run from EPOCH through today, so the chart shows lifetime balances as of the
        // call.
        LocalDate today = LocalDate.now();
        Map<String, AccountBalanceSummary> balanceMap =
                lineRepository.getBalancesBetween(EPOCH, today).stream()
                        .collect(Collectors.toMap(AccountBalanceSummary::getCode, s -> s));

        // Every account row is built here; the synthetic shareholder rows are appended after them.
        List<com.landabex.accounting.entity.Account> accounts = accountRepository.findAllByActiveTrueOrderByCode();
        List<ChartOfAccountsDto.AccountRow> rows = accounts.stream().map(a -> {
            AccountBalanceSummary s = balanceMap.get(a.getCode());
            BigDecimal balance = BigDecimal.ZERO;
            if (s != null) {
                BigDecimal dr = orZero(s.getTotalDebit());
                BigDecimal cr = orZero(s.getTotalCredit());
                // Only ASSET, EXPENSE and CONTRA_REVENUE are debit-normal here; every other type,
                // CONTRA_ASSET included, is shown as credit minus debit.
                balance = isDebitNormal(a.getType()) ? dr.subtract(cr) : cr.subtract(dr);
            }
            // Top-level accounts have a null parent code.
            String parentCode = a.getParent() != null ? a.getParent().getCode() : null;
            // Real accounts pass false as the last argument; every shareholder and Unallocated
            // sub-row passes true.
            return new ChartOfAccountsDto.AccountRow(
                    a.getCode(), a.getNameEn(), a.getNameAr(),
                    a.getType().name(), parentCode,
                    a.isSystem(), a.isActive(), balance, false);
        }).collect(Collectors.toList());

        // Append per-shareholder Capital/Drawings sub-rows under 3150 and per-shareholder
        // Retained Earnings sub-rows under 3200.
        BigDecimal totalBalance3200 = rows.stream()
                .filter(r -> "3200".equals(r.getCode()))
                .findFirst()
                .map(ChartOfAccountsDto.AccountRow::getBalance)
                .orElse(BigDecimal.ZERO);
        // Copy the rows into a mutable list before appending sub-rows.
        List<ChartOfAccountsDto.AccountRow> allRows = new ArrayList<>(rows);
        // Sub-rows are appended after all account rows rather than placed after their parents; the
        // parent code is what links them to 3150 or 3200.
        allRows.addAll(buildShareholderCapitalAndDrawingsRows());
        // The retained-earnings builder needs this total to derive its Unallocated row.
        allRows.addAll(buildShareholderRetainedEarningsRows(totalBalance3200));
        return new ChartOfAccountsDto(today, allRows);
    }

    /**
     * The part of the 3200 "Retained Earnings" balance that is not attributed to any
     * shareholder.
     */
    public BigDecimal getUnallocatedRetainedEarnings() {
        // Uses the same arithmetic as the chart's Unallocated row, except that rows here are never
        // skipped for an unknown shareholder. Example: balance 10000, shareholder rows of
        // 6000−1000 and 3000−0 give allocated 8000 and unallocated 2000.
        BigDecimal total = getAccountBalance("3200");
        BigDecimal allocated = BigDecimal.ZERO;
        for (Object[] r : lineRepository.sumCreditDebitByShareholderForAccountCode("3200")) {
            // Index 1 is read as credit and index 2 as debit, so each row contributes credit minus
            // debit, and each side is rounded before the subtraction.
            allocated = allocated.add(roundBase(DbUtil.toDecimalOrZero(r[1]))
                    .subtract(roundBase(DbUtil.toDecimalOrZero(r[2]))));
        }
        return roundBase(total).subtract(allocated);
    }

    /**
     * Fetches the balance of every account and filters for one code; returns zero if the code has
     * no postings through today.
     */
    private BigDecimal getAccountBalance(String code) {
        LocalDate today = LocalDate.now();
        return lineRepository.getBalancesBetween(EPOCH, today).stream()
                .filter(s -> code.equals(s.getCode()))
                .findFirst()
                .map(s -> {
                    BigDecimal dr = orZero(s.getTotalDebit());
                    BigDecimal cr = orZero(s.getTotalCredit());
                    // The sign follows isDebitNormal, so 3200 as an equity account is credit minus
                    // debit.
                    return isDebitNormal(s.getType()) ? dr.subtract(cr) : cr.subtract(dr);
                })
                .orElse(BigDecimal.ZERO);
    }

    /**
     * One Capital row and/or one Drawings row per contributing/withdrawing shareholder under
     * 3150, tagged as sub-rows. Nothing is returned when no shareholder-scoped lines exist.
     */
    private List<ChartOfAccountsDto.AccountRow> buildShareholderCapitalAndDrawingsRows() {
        // Each row is a shareholder id and the summed net of that shareholder's 3150 lines with
        // the given reference type.
        List<Object[]> contributionRows = lineRepository.sumNetByShareholderForAccountCodeAndReferenceType(
                "3150", ReferenceType.SHAREHOLDER_CONTRIBUTION);
        List<Object[]> withdrawalRows = lineRepository.sumNetByShareholderForAccountCodeAndReferenceType(
                "3150", ReferenceType.SHAREHOLDER_WITHDRAWAL);
        // Returning early avoids an empty shareholder lookup when no shareholder-tagged lines
        // exist.
        if (contributionRows.isEmpty() && withdrawalRows.isEmpty()) {
            return List.of();
        }

        // One batched lookup resolves the shareholders of both result lists.
        Map<Long, Shareholder> shareholders = shareholdersById(contributionRows, withdrawalRows);
        List<ChartOfAccountsDto.AccountRow> result = new java.util.ArrayList<>();

        // Capital: the summed net is negative for a contributor; negated, capital is positive.
        for (Object[] r : contributionRows) {
            Long shareholderId = DbUtil.toLong(r[0]);
            Shareholder sh = shareholders.get(shareholderId);
            // Rows whose shareholder is not found are skipped, so their amounts appear in no
            // sub-row.
            if (sh == null) continue;
            // Example: a net of -5000.00004 rounds to -5000.0000 and negates to capital 5000.0000;
            // a zero or positive result is not shown.
            BigDecimal capital = roundBase(DbUtil.toDecimalOrZero(r[1])).negate();
            // Only a positive capital figure gets a row.
            if (capital.signum() > 0) {
                result.add(new ChartOfAccountsDto.AccountRow(
                        "3150-C-" + shareholderId,
                        sh.getName() + " — Capital",
                        sh.getName() + " — رأس المال",
                        AccountType.EQUITY.name(), "3150", false, true, capital, true));
            }
        }

        // Drawings: per-shareholder net for WITHDRAWAL rows is positive (debit > credit).
        // Negate so it is shown as a negative figure.
        for (Object[] r : withdrawalRows) {
            Long shareholderId = DbUtil.toLong(r[0]);
            Shareholder sh = shareholders.get(shareholderId);
            if (sh == null) continue;
            // Example: a net of 1200 becomes drawings of -1200; a zero or negative net, which
            // negates to zero or a positive figure, produces no row.
            BigDecimal drawings = roundBase(DbUtil.toDecimalOrZero(r[1])).negate();
            if (drawings.signum() < 0) {
                result.add(new ChartOfAccountsDto.AccountRow(
                        "3150-D-" + shareholderId,
                        sh.getName() + " — Drawings",
                        sh.getName() + " — مسحوبات",
                        AccountType.EQUITY.name(), "3150", false, true, drawings, true));
            }
        }

        return result;
    }

    private List<ChartOfAccountsDto.AccountRow> buildShareholderRetainedEarningsRows(
            BigDecimal totalBalance3200) {
        // Each row is shareholder id, credit sum and debit sum on 3200.
        List<Object[]> rows = lineRepository.sumCreditDebitByShareholderForAccountCode("3200");
        Map<Long, Shareholder> shareholders = shareholdersById(rows);
        List<ChartOfAccountsDto.AccountRow> result = new java.util.ArrayList<>();
        // Track what is allocated to a shareholder so the rest of the 3200 balance
        // surfaces as an Unallocated row.
        BigDecimal allocated = BigDecimal.ZERO;
        for (Object[] r : rows) {
            Long shareholderId = DbUtil.toLong(r[0]);
            Shareholder sh = shareholders.get(shareholderId);
            // A row for an unknown shareholder is skipped before it is added to allocated, so its
            // amount ends up in the Unallocated row.
            if (sh == null) continue;
            // Each (shareholder,account) SUM is independently full-precision; round to
            // base BEFORE netting so rounding dust cannot accumulate across rows.
            BigDecimal net = roundBase(DbUtil.toDecimalOrZero(r[1]))
                    .subtract(roundBase(DbUtil.toDecimalOrZero(r[2])));
            // Zero nets are added before the skip below, which leaves the total unchanged.
            allocated = allocated.add(net);
            if (net.signum() == 0) continue;
            // The row code joins 3200 and the shareholder id, so each shareholder gets one row.
            result.add(new ChartOfAccountsDto.AccountRow(
                    "3200-" + shareholderId,
                    sh.getName() + " — Retained Earnings",
                    sh.getName() + " — الأرباح المحتجزة",
                    AccountType.EQUITY.name(), "3200", false, true, net, true));
        }

        // Any 3200 balance not allocated to a shareholder is shown as a visible
        // "Unallocated" row.
        BigDecimal unallocated = roundBase(totalBalance3200).subtract(allocated);
        // No Unallocated row is added when the shareholder rows account for the whole balance.
        if (unallocated.signum() != 0) {
            result.add(new ChartOfAccountsDto.AccountRow(
                    "3200-UNALLOCATED", "Unallocated", "غير مخصص",
                    AccountType.EQUITY.name(), "3200", false, true, unallocated, true));
        }
        return result;
    }

    /**
     * SafeVarargs is allowed because the method is private, and it suppresses the generic-varargs
     * warning for the List<Object[]> arguments.
     */
    @SafeVarargs
    private Map<Long, Shareholder> shareholdersById(List<Object[]>... rowLists) {
        // The ids of all lists are merged and deduplicated so one query fetches each shareholder
        // once.
        List<Long> ids = java.util.Arrays.stream(rowLists)
                .flatMap(List::stream)
                .map(r -> DbUtil.toLong(r[0]))
                .distinct()
                .toList();
        // Ids with no matching shareholder are simply absent from the map, which callers treat as
        // rows to skip.
        return shareholderRepository.findAllById(ids).stream()
                .collect(Collectors.toMap(Shareholder::getId, s -> s));
    }

    /**
     * Used by the chart of accounts and getAccountBalance; every type not listed here is treated
     * as credit-normal.
     */
    private static boolean isDebitNormal(com.landabex.accounting.enums.AccountType type) {
        return type == com.landabex.accounting.enums.AccountType.ASSET
                || type == com.landabex.accounting.enums.AccountType.EXPENSE
                || type == com.landabex.accounting.enums.AccountType.CONTRA_REVENUE;
    }

    // ─────────────────────────── Bad Debt Preview ───────────────────────────

    public BadDebtPreviewDto getBadDebtPreview() {
        // Example: journal AR 12000 against operational AR 11500 gives a gap of 500; missing sums
        // count as zero.
        BigDecimal journalAR    = orZero(lineRepository.getNetBalance("1200"));
        BigDecimal operationalAR = orZero(clientRepository.sumNetReceivables());
        BigDecimal gap           = journalAR.subtract(operationalAR);

        List<Object[]> rows = clientRepository.findDeletedClientsWithOutstandingAr();
        List<BadDebtPreviewDto.DeletedClientEntry> clients = rows.stream().map(r -> {
            // Each row is read as id, name and outstanding balance, with the id taken from any
            // Number type the query returns.
            Long id    = ((Number) r[0]).longValue();
            String name = (String) r[1];
            BigDecimal balance = DbUtil.toDecimal(r[2]);
            return new BadDebtPreviewDto.DeletedClientEntry(id, name, balance);
        }).collect(Collectors.toList());

        return new BadDebtPreviewDto(journalAR, operationalAR, gap, clients);
    }

    // ───────────────────────────── Reconcile ─────────────────────────────

    public ReconciliationDto reconcile() {
        // Items are checked in a fixed order of seven, and each compares an operational total with
        // a ledger balance.
        List<ReconciliationDto.CheckItem> items = new ArrayList<>();

        // 1. Net revenue: operational total vs. accounting (Revenue − Contra revenue).
        BigDecimal opRevenue = orZero(saleRepository.findTotalRevenue().orElse(null));
        // The 4100 net balance is negated so revenue counts positively; discounts and
        // returns are subtracted.
        BigDecimal acc4100 = orZero(lineRepository.getNetBalanceExcludingClose("4100")).negate();
        BigDecimal acc4150 = orZero(lineRepository.getNetBalanceExcludingClose("4150"));
        BigDecimal acc4200 = orZero(lineRepository.getNetBalanceExcludingClose("4200"));
        BigDecimal accRevenue = acc4100.subtract(acc4150).subtract(acc4200);
        // Uses the default tolerance of 1, so revenue must agree within a unit.
        items.add(item("reconNetRevenue", "reconNetRevenueSrc", opRevenue, accRevenue));

        // 2. COGS: operational total cost vs. 5100 balance.
        BigDecimal opCogs = orZero(saleItemRepository.findTotalCost().orElse(null));
        // Year-end close entries are excluded here too, so closing the books does not zero out the
        // COGS side of the check.
        BigDecimal accCogs = orZero(lineRepository.getNetBalanceExcludingClose("5100"));
        items.add(item("reconCogs", "reconCogsSrc", opCogs, accCogs));

        // 3. Client receivables: operational net receivables vs. 1200 balance,
        // with a wider tolerance of 500.
        BigDecimal opAr = orZero(clientRepository.sumNetReceivables());
        BigDecimal accAr = orZero(lineRepository.getNetBalance("1200"));
        // Example: operational 10000 against ledger 10450 differs by 450 and passes; 500 or more
        // fails.
        items.add(item("reconAr", "reconArSrc", opAr, accAr, new BigDecimal("500")));

        // 4. Supplier payables: operational net payables vs. 2100 balance (negated),
        // same 500 tolerance as AR.
        BigDecimal opAp = orZero(supplierRepository.sumNetPayables());
        // Negated so a payables balance compares with the operational payables total on the same
        // sign.
        BigDecimal accAp = orZero(lineRepository.getNetBalance("2100")).negate();
        items.add(item("reconAp", "reconApSrc", opAp, accAp, new BigDecimal("500")));

        // 5. Operating expenses: operational total vs. 5200 balance.
        BigDecimal opExpenses = orZero(expenseRepository.sumAllOperatingExpenses());
        // The 5200 balance is compared as returned, without negation.
        BigDecimal accExpenses = orZero(lineRepository.getNetBalanceExcludingClose("5200"));
        items.add(item("reconExpenses", "reconExpensesSrc", opExpenses, accExpenses));

        // 6. Personal withdrawals: operational total vs. 3100 filtered by reference type.
        BigDecimal opWithdrawals = orZero(expenseRepository.sumAllPersonalWithdrawals());
        BigDecimal accWithdrawals = orZero(
                lineRepository.getNetBalanceByReferenceType("3100", ReferenceType.EXPENSE));
        items.add(item("reconWithdrawals", "reconWithdrawalsSrc", opWithdrawals, accWithdrawals));

        // 7. Shareholder capital vs. 3150 — operational SUM(baseAmount)
        //    (contributions − withdrawals). The accounting 3150 net is negated to
        //    compare on the same sign.
        BigDecimal opShareholderNet = orZero(
                shareholderTransactionRepository.sumBaseAmountByType(ShareholderTransaction.Type.CONTRIBUTION))
                .subtract(orZero(
                        shareholderTransactionRepository.sumBaseAmountByType(ShareholderTransaction.Type.WITHDRAWAL)));
        // Both shareholder reference types on 3150 are summed into one net before negation.
        BigDecimal accShareholderRaw = orZero(lineRepository.getNetBalanceByReferenceType(
                "3150", ReferenceType.SHAREHOLDER_CONTRIBUTION)).add(
                orZero(lineRepository.getNetBalanceByReferenceType(
                "3150", ReferenceType.SHAREHOLDER_WITHDRAWAL)));
        // Example: contributions 50000 and withdrawals 8000 give 42000; a ledger raw net of -42000
        // negates to 42000 and passes.
        BigDecimal accShareholderNet = accShareholderRaw.negate();
        items.add(item("reconShareholder", "reconShareholderSrc", opShareholderNet, accShareholderNet));

        // A single failing item makes the overall result false.
        boolean allOk = items.stream().allMatch(ReconciliationDto.CheckItem::isOk);
        return new ReconciliationDto(LocalDate.now(), items, allOk);
    }

    private static ReconciliationDto.CheckItem item(String name, String source,
                                                    BigDecimal operational, BigDecimal accounting) {
        // Default tolerance of 1 for checks that don't pass their own.
        return item(name, source, operational, accounting, BigDecimal.ONE);
    }

    private static ReconciliationDto.CheckItem item(String name, String source,
                                                    BigDecimal operational, BigDecimal accounting,
                                                    BigDecimal tolerance) {
        // Example: 100.00 against 99.20 gives diff 0.80, under 1, so ok; the item stores the
        // signed difference 0.80.
        BigDecimal diff = operational.subtract(accounting).abs();
        // The comparison is strict, so a difference exactly equal to the tolerance fails.
        boolean ok = diff.compareTo(tolerance) < 0;
        return new ReconciliationDto.CheckItem(name, source, operational, accounting,
                operational.subtract(accounting), ok);
    }

    // ───────────────────────── helpers ─────────────────────────

    /** Credit-normal balance (credit − debit); zero for a missing row. */
    private static BigDecimal creditNormal(AccountBalanceSummary row) {
        // A missing row gives zero, not null.
        if (row == null) return BigDecimal.ZERO;
        return orZero(row.getTotalCredit()).subtract(orZero(row.getTotalDebit()));
    }

    /**
     * Debit minus credit, with missing rows and null sums counted as zero.
     */
    private static BigDecimal debitNormal(AccountBalanceSummary row) {
        if (row == null) return BigDecimal.ZERO;
        return orZero(row.getTotalDebit()).subtract(orZero(row.getTotalCredit()));
    }

    /** Signed balance for an account row given its normal balance side. */
    private BigDecimal normalBalance(com.landabex.accounting.enums.AccountType type,
                                     BigDecimal dr, BigDecimal cr) {
        // A switch expression without default must cover every AccountType constant, so these
        // seven are all of them; CONTRA_ASSET is credit-normal here.
        return switch (type) {
            case ASSET, EXPENSE, CONTRA_REVENUE -> dr.subtract(cr);
            case LIABILITY, EQUITY, REVENUE, CONTRA_ASSET -> cr.subtract(dr);
        };
    }

    /** Latest FX re-valuation run, or null when none has been posted yet. */
    public LastRevaluationDto getLastRevaluation() {
        // The latest run is the one with the highest id, not the latest entry date.
        return journalEntryRepository
                .findTopByReferenceTypeOrderByIdDesc(ReferenceType.FX_REVALUATION)
                .map(e -> new LastRevaluationDto(e.getId(), e.getEntryDate(),
                        e.getForeignCurrency(), e.getExchangeRate()))
                .orElse(null);
    }

    /**
     * Paginated journal entries with optional filters (accountCode / from / to / referenceType).
     * An unknown referenceType is ignored. Uses a {@link Specification} so only the
     * predicates for the given filters are added.
     */
    public PaginatedResponse<JournalEntryDto> getJournalEntries(int page, int size,
            String accountCode, LocalDate from, LocalDate to, String referenceType) {

        // The reference type is matched case-insensitively; an unknown value leaves it null, which
        // means no reference-type filter.
        ReferenceType refType = null;
        if (referenceType != null && !referenceType.isBlank()) {
            try { refType = ReferenceType.valueOf(referenceType.toUpperCase()); } catch (IllegalArgumentException ignored) {}
        }
        // The lambda below needs an effectively final copy of the parsed value.
        final ReferenceType rt = refType;

        Specification<JournalEntry> spec = (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            if (accountCode != null && !accountCode.isBlank()) {
                // Inner join to the entry's lines; an entry matches if any of its lines uses the
                // account code.
                Join<JournalEntry, JournalEntryLine> lineJoin = root.join("lines", JoinType.INNER);
                predicates.add(cb.equal(lineJoin.get("account").get("code"), accountCode));
                // Distinct stops an entry with several matching lines from appearing more than
                // once; the null check guards calls where no query is supplied.
                if (query != null) query.distinct(true);
            }
            if (from != null) {
                predicates.add(cb.greaterThanOrEqualTo(root.get("entryDate"), from));
            }
            if (to != null) {
                predicates.add(cb.lessThanOrEqualTo(root.get("entryDate"), to));
            }
            if (rt != null) {
                predicates.add(cb.equal(root.get("referenceType"), rt));
            }
            // With no filters the predicate array is empty, and an empty conjunction is true, so
            // every entry is returned.
            return cb.and(predicates.toArray(new Predicate[0]));
        };

        // Page numbers start at zero; newest entries come first, and id breaks ties between
        // entries on the same date so paging stays stable.
        Pageable pageable = PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "entryDate", "id"));
        // Only the current page's entries are converted to DTOs.
        Page<JournalEntry> entryPage = journalEntryRepository.findAll(spec, pageable);

        List<JournalEntryDto> dtos = entryPage.getContent().stream()
                .map(this::toJournalEntryDto)
                .collect(Collectors.toList());

        // Page metadata is copied from Spring's Page so the client can navigate.
        return new PaginatedResponse<>(dtos, entryPage.getNumber(), entryPage.getSize(),
                entryPage.getTotalElements(), entryPage.getTotalPages(),
                entryPage.isFirst(), entryPage.isLast());
    }

    private JournalEntryDto toJournalEntryDto(JournalEntry e) {
        // Each line carries its account's code and both names plus the amounts and description
        // fields.
        List<JournalEntryDto.JournalEntryLineDto> lineDtos = e.getLines().stream()
                .map(l -> new JournalEntryDto.JournalEntryLineDto(
                        l.getAccount().getCode(),
                        l.getAccount().getNameEn(),
                        l.getAccount().getNameAr(),
                        l.getDebitAmount(),
                        l.getCreditAmount(),
                        l.getDescription(),
                        l.getDescriptionKey(),
                        l.getDescriptionParam(),
                        l.getForeignAmount()))
                .collect(Collectors.toList());

        // Enum fields and the reversed entry are turned into names and ids, with null kept when
        // absent.
        return new JournalEntryDto(
                e.getId(), e.getEntryDate(), e.getDescription(),
                e.getReferenceType() != null ? e.getReferenceType().name() : null,
                e.getReferenceId(),
                e.getStatus()        != null ? e.getStatus().name()        : null,
                e.getReversalOf()    != null ? e.getReversalOf().getId() : null,
                e.getForeignCurrency(), e.getExchangeRate(),
                lineDtos);
    }

    /**
     * Null-safe wrapper used on every repository sum, so a null aggregate counts as zero.
     */
    private static BigDecimal orZero(BigDecimal v) { return v != null ? v : BigDecimal.ZERO; }

    private static BigDecimal roundBase(BigDecimal amount) {
        // Example: 12.34565 becomes 12.3457 and 7 becomes 7.0000; amount must not be null.
        return amount.setScale(4, RoundingMode.HALF_UP);
    }
    /**
     * Real account lines pass false as the last argument, in contrast to the synthetic
     * retained-earnings line.
     */
    private static BalanceSheetDto.BalanceSheetLine line(AccountBalanceSummary r, BigDecimal balance) {
        return new BalanceSheetDto.BalanceSheetLine(r.getCode(), r.getNameEn(), r.getNameAr(), balance, false);
    }
    /**
     * An empty section sums to zero.
     */
    private static BigDecimal sum(List<BalanceSheetDto.BalanceSheetLine> lines) {
        return lines.stream().map(BalanceSheetDto.BalanceSheetLine::getBalance).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
