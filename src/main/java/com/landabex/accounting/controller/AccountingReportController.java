/*
 * Exposes ledger reports and ledger operations as REST endpoints under /api/accounting/reports,
 * open only to callers holding role ADMIN. The GET reports go to reportService. The POST actions
 * (FX revaluation, bad-debt write-off, period close) and the period-close preview go to
 * accountingService. The controller keeps no state beyond the two injected services. Each handler
 * passes its bound request parameters straight through, except revalue, which supplies today's
 * date when none is given.
 */
package com.landabex.accounting.controller;

import com.landabex.accounting.dto.BadDebtPreviewDto;
import com.landabex.accounting.dto.BadDebtWriteOffDto;
import com.landabex.accounting.dto.BalanceSheetDto;
import com.landabex.accounting.dto.ChartOfAccountsDto;
import com.landabex.accounting.dto.FxRevaluationDto;
import com.landabex.accounting.dto.JournalEntryDto;
import com.landabex.accounting.dto.LastRevaluationDto;
import com.landabex.accounting.dto.PeriodCloseDto;
import com.landabex.accounting.dto.PeriodClosePreviewDto;
import com.landabex.accounting.dto.ProfitAndLossDto;
import com.landabex.accounting.dto.ReconciliationDto;
import com.landabex.accounting.dto.TrialBalanceDto;
import com.landabex.accounting.dto.UnallocatedRetainedEarningsDto;
import com.landabex.accounting.service.AccountingReportService;
import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.dto.PaginatedResponse;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The class-level PreAuthorize applies to every handler below, so no method carries its own check.
 * Under Spring Security's default role prefix, hasRole('ADMIN') matches the authority ROLE_ADMIN.
 */
@RestController
@RequestMapping("/api/accounting/reports")
@RequiredArgsConstructor
@PreAuthorize("hasRole('ADMIN')")
public class AccountingReportController {

    /**
     * Both services are final and set through the Lombok-generated constructor, which Spring uses
     * for injection.
     */
    private final AccountingReportService reportService;
    private final AccountingService accountingService;

    /**
     * GET /api/accounting/reports/chart-of-accounts
     */
    @GetMapping("/chart-of-accounts")
    public ChartOfAccountsDto chartOfAccounts() {
        return reportService.getChartOfAccounts();
    }

    /**
     * GET /api/accounting/reports/unallocated-retained-earnings
     *
     * Returns the retained earnings balance not yet allocated to shareholders.
     */
    @GetMapping("/unallocated-retained-earnings")
    public UnallocatedRetainedEarningsDto unallocatedRetainedEarnings() {
        // Wraps the service's value in the DTO so that this endpoint, like the others, answers
        // with an object rather than a bare value.
        return new UnallocatedRetainedEarningsDto(reportService.getUnallocatedRetainedEarnings());
    }

    /**
     * GET /api/accounting/reports/journal-entries
     * Params: {@code page}, {@code size}, {@code accountCode}, {@code from}, {@code to}, {@code referenceType}
     *   - accountCode   → filters to entries for the given account code
     *   - referenceType → filters by reference type
     */
    @GetMapping("/journal-entries")
    public PaginatedResponse<JournalEntryDto> journalEntries(
            @RequestParam(defaultValue = "0")    int     page,
            @RequestParam(defaultValue = "20")   int     size,
            @RequestParam(required = false)      String  accountCode,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to,
            @RequestParam(required = false)      String  referenceType) {

        // Any filter left out of the query arrives as null and is passed on unchanged, so the
        // service decides what a missing filter or an out-of-range page or size means. Without
        // parameters the call asks for page 0 with 20 entries; nothing here rejects a negative
        // page or size.
        return reportService.getJournalEntries(page, size, accountCode, from, to, referenceType);
    }

    /**
     * Both bounds are optional ISO dates (yyyy-MM-dd). A malformed date fails binding with a 400
     * before the service runs, and a missing one is passed on as null.
     */
    @GetMapping("/trial-balance")
    public TrialBalanceDto trialBalance(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {

        return reportService.getTrialBalance(from, to);
    }

    /**
     * Binds its optional bounds the same way as the trial balance; null bounds are left for the
     * service to interpret.
     */
    @GetMapping("/profit-and-loss")
    public ProfitAndLossDto profitAndLoss(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {

        return reportService.getProfitAndLoss(from, to);
    }

    /**
     * asOf is optional; when it is absent, null reaches getBalanceSheet and the service picks the
     * cut-off.
     */
    @GetMapping("/balance-sheet")
    public BalanceSheetDto balanceSheet(
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate asOf) {

        return reportService.getBalanceSheet(asOf);
    }

    /**
     * GET /api/accounting/reports/reconciliation
     *
     * Runs the ledger reconciliation and returns its findings.
     */
    @GetMapping("/reconciliation")
    public ReconciliationDto reconciliation() {
        // Although mapped as GET, this runs the reconciliation anew on every request, since
        // nothing here caches the result.
        return reportService.reconcile();
    }

    /**
     * GET /api/accounting/reports/last-revaluation
     *
     * Returns the most recent FX revaluation.
     */
    @GetMapping("/last-revaluation")
    public LastRevaluationDto lastRevaluation() {
        return reportService.getLastRevaluation();
    }

    /**
     * POST /api/accounting/reports/revalue
     *
     * Triggers FX Revaluation for the given currency at the given rate.
     *
     * @param currency currency code, e.g. "EUR", "USD"
     * @param newRate  the new rate
     * @param asOf     revaluation date (defaults to today)
     */
    @PostMapping("/revalue")
    public FxRevaluationDto revalue(
            @RequestParam String     currency,
            @RequestParam BigDecimal newRate,
            @RequestParam(required = false)
            @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate asOf) {
        // currency and newRate are required, so a request missing either is rejected during
        // binding. A null asOf becomes LocalDate.now(), which is the date in the server's default
        // time zone, not the caller's.
        return accountingService.performFxRevaluation(currency, newRate,
                asOf != null ? asOf : LocalDate.now());
    }

    /**
     * GET /api/accounting/reports/bad-debt-preview
     *
     * Previews the bad-debt write-off.
     */
    @GetMapping("/bad-debt-preview")
    public BadDebtPreviewDto badDebtPreview() {
        // The preview comes from reportService, while the write-off below goes to
        // accountingService. The controller passes nothing from a preview to a later write-off.
        return reportService.getBadDebtPreview();
    }

    /**
     * POST /api/accounting/reports/write-off-bad-debt
     *
     * Executes the bad-debt write-off.
     */
    @PostMapping("/write-off-bad-debt")
    public BadDebtWriteOffDto writeOffBadDebt() {
        // Takes no input; each POST triggers one call to performBadDebtWriteOff.
        return accountingService.performBadDebtWriteOff();
    }

    /**
     * POST /api/accounting/reports/period-close
     *
     * Performs the fiscal year-end close.
     *
     * @param year calendar year to close
     */
    @PostMapping("/period-close")
    public PeriodCloseDto periodClose(@RequestParam int year) {
        // year is a required int, so a missing or non-numeric value fails binding. No range check
        // is done here.
        return accountingService.performPeriodClose(year);
    }

    /**
     * Takes the same required year as the close itself but only reads, which is why it is a GET.
     * It is served by accountingService, unlike the other report previews.
     */
    @GetMapping("/period-close/preview")
    public PeriodClosePreviewDto previewPeriodClose(@RequestParam int year) {
        return accountingService.previewPeriodClose(year);
    }
}
