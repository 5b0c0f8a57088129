/*
 * Builds two read-only equity reports for shareholders. The dashboard summary joins the
 * shareholder list from ShareholderService with one grouped credit/debit sum over account code
 * 3150, keyed by shareholder id, so each partner's capital is credit minus debit. The equity
 * statement fetches each shareholder's account statement for the date range and sorts its typed
 * transaction rows into contribution, withdrawal, profit-share and retained-earnings-allocation
 * columns. It then rolls each opening balance forward to a closing balance, drops rows that are
 * entirely zero and appends a summed total row. The class-level read-only transaction covers both
 * public methods.
 */
package com.landabex.accounting.service.impl;

import com.landabex.accounting.dto.PartnerCapitalSummary;
import com.landabex.accounting.dto.PartnerEquityRow;
import com.landabex.accounting.dto.ShareholderDashboardSummaryDto;
import com.landabex.accounting.dto.ShareholderDto;
import com.landabex.accounting.dto.ShareholderEquityStatementDto;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.accounting.service.ShareholderEquityReportService;
import com.landabex.accounting.service.ShareholderService;
import com.landabex.backend.dto.AccountStatementDto;
import com.landabex.backend.service.AccountStatementService;

import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Per-partner equity reads.
 *
 * <p>The dashboard summary lists shareholders with their capital balance on the per-partner
 * Capital sub-accounts (account code 3150), skipping inactive shareholders with a zero balance;
 * each card shows ownership% + capital balance. The equity statement walks {@link
 * AccountStatementService#getShareholderStatement} per shareholder and sorts its transaction
 * types into {@link PartnerEquityRow}'s columns, reusing the statement's existing typed parse
 * rather than a separate aggregate query.
 *
 * <p>Each shareholder's statement query is bounded by their entry count in the range.
 */
@Service
@RequiredArgsConstructor
@Transactional(readOnly = true)
public class ShareholderEquityReportServiceImpl implements ShareholderEquityReportService {

    /**
     * Used only by the equity statement, which reads shareholders as entities in the order this
     * repository returns them.
     */
    private final ShareholderRepository shareholderRepository;
    private final ShareholderService shareholderService;
    private final AccountStatementService accountStatementService;
    /**
     * Supplies the grouped capital sums for the dashboard. Per-partner statements come from
     * accountStatementService instead.
     */
    private final JournalEntryLineRepository lineRepository;

    @Override
    public ShareholderDashboardSummaryDto getDashboardSummary() {
        // Every shareholder the service returns is considered, active or not. The filter below
        // decides which ones appear.
        List<ShareholderDto> all = shareholderService.getAll();
        // Build the per-shareholder capital map from a single grouped query (avoids N+1).
        // net = credit - debit.
        java.util.Map<Long, java.math.BigDecimal> capitalByShareholder = new java.util.HashMap<>();
        // Each row holds the shareholder id at index 0, the credit sum at index 1 and the debit
        // sum at index 2. If a second row had the same id, put would overwrite the first.
        for (Object[] row : lineRepository.sumCreditDebitByShareholderForAccountCode("3150")) {
            Long id = com.landabex.backend.util.DbUtil.toLong(row[0]);
            // Both sides are rounded to scale 4 before subtracting. For example, a credit of
            // 1000.00005 becomes 1000.0001 and a debit of 250 becomes 250.0000, giving a capital
            // of 750.0001.
            java.math.BigDecimal credit = roundBase(com.landabex.backend.util.DbUtil.toDecimalOrZero(row[1]));
            java.math.BigDecimal debit = roundBase(com.landabex.backend.util.DbUtil.toDecimalOrZero(row[2]));
            capitalByShareholder.put(id, credit.subtract(debit));
        }
        List<PartnerCapitalSummary> partners = new ArrayList<>();
        for (ShareholderDto sh : all) {
            // Inactive + zero-balance: skip — they neither own a slice NOR carry capital.
            // Inactive with non-zero balance: keep visible.
            java.math.BigDecimal capital = capitalByShareholder.getOrDefault(sh.id(), java.math.BigDecimal.ZERO);
            if (!sh.active() && capital.signum() == 0) continue;
            // Inactive partners show 0% ownership.
            java.math.BigDecimal ownershipPercentage = sh.active()
                    ? sh.ownershipPercentage()
                    : java.math.BigDecimal.ZERO;
            partners.add(new PartnerCapitalSummary(sh.id(), sh.name(), sh.active(),
                    ownershipPercentage, capital));
        }
        return new ShareholderDashboardSummaryDto(partners);
    }

    @Override
    public ShareholderEquityStatementDto getEquityStatement(LocalDate from, LocalDate to) {
        List<PartnerEquityRow> rows = new ArrayList<>();
        for (Shareholder sh : shareholderRepository.findAllByOrderByName()) {
            // Makes one statement call per shareholder, so the cost grows with the number of
            // shareholders and their entries in the range.
            AccountStatementDto statement = accountStatementService.getShareholderStatement(sh.getId(), from, to);
            PartnerEquityRow row = bucketStatement(sh.getId(), sh.getName(), statement);
            // Closing is derived from the five checked columns, so it is also zero whenever this
            // check passes.
            if (isAllZero(row)) continue;
            rows.add(row);
        }
        return new ShareholderEquityStatementDto(from, to, rows, sumRows(rows));
    }

    /**
     * Credit-side columns add credit and subtract debit. Withdrawals add debit and subtract
     * credit, so they come out positive and are subtracted from closing. Example: opening 500, a
     * contribution credit of 200, a profit-share credit of 30 and a withdrawal debit of 50 give a
     * closing balance of 680.
     */
    private PartnerEquityRow bucketStatement(Long shareholderId, String name, AccountStatementDto statement) {
        java.math.BigDecimal contributions = java.math.BigDecimal.ZERO;
        java.math.BigDecimal withdrawals = java.math.BigDecimal.ZERO;
        java.math.BigDecimal profitShare = java.math.BigDecimal.ZERO;
        java.math.BigDecimal reAllocation = java.math.BigDecimal.ZERO;

        for (AccountStatementDto.TransactionRow row : statement.getTransactions()) {
            java.math.BigDecimal credit = row.getCredit() == null ? java.math.BigDecimal.ZERO : row.getCredit();
            java.math.BigDecimal debit = row.getDebit() == null ? java.math.BigDecimal.ZERO : row.getDebit();
            switch (row.getType()) {
                case SHAREHOLDER_CONTRIBUTION -> contributions = contributions.add(credit).subtract(debit);
                case SHAREHOLDER_WITHDRAWAL -> withdrawals = withdrawals.add(debit).subtract(credit);
                // Loss-share rows land in the same column, so a debit-side loss lowers profitShare
                // and can make it negative.
                case SHAREHOLDER_PROFIT_SHARE, SHAREHOLDER_LOSS_SHARE ->
                        profitShare = profitShare.add(credit).subtract(debit);
                case SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION ->
                        reAllocation = reAllocation.add(credit).subtract(debit);
                // Rows of other types enter no column and do not affect the closing balance.
                default -> { /* other transaction types are not bucketed */ }
            }
        }
        java.math.BigDecimal opening = statement.getOpeningBalance();
        java.math.BigDecimal closing = opening
                .add(contributions).add(profitShare).subtract(withdrawals).add(reAllocation);
        return new PartnerEquityRow(shareholderId, name,
                opening, contributions, profitShare, withdrawals, reAllocation, closing);
    }

    private boolean isAllZero(PartnerEquityRow row) {
        return row.openingBalance().signum() == 0
                && row.contributions().signum() == 0
                && row.profitShare().signum() == 0
                && row.withdrawals().signum() == 0
                && row.retainedEarningsAllocation().signum() == 0;
    }

    private PartnerEquityRow sumRows(List<PartnerEquityRow> rows) {
        java.math.BigDecimal opening = java.math.BigDecimal.ZERO;
        java.math.BigDecimal contributions = java.math.BigDecimal.ZERO;
        java.math.BigDecimal profitShare = java.math.BigDecimal.ZERO;
        java.math.BigDecimal withdrawals = java.math.BigDecimal.ZERO;
        java.math.BigDecimal reAllocation = java.math.BigDecimal.ZERO;
        java.math.BigDecimal closing = java.math.BigDecimal.ZERO;
        for (PartnerEquityRow r : rows) {
            opening = opening.add(r.openingBalance());
            contributions = contributions.add(r.contributions());
            profitShare = profitShare.add(r.profitShare());
            withdrawals = withdrawals.add(r.withdrawals());
            reAllocation = reAllocation.add(r.retainedEarningsAllocation());
            closing = closing.add(r.closingBalance());
        }
        // The total row carries a null id so it is not taken for a real shareholder. With no rows,
        // every column of the total is zero.
        return new PartnerEquityRow(null, "Total",
                opening, contributions, profitShare, withdrawals, reAllocation, closing);
    }

    /**
     * HALF_UP at scale 4, so 2.00005 becomes 2.0001 and 2.00004 becomes 2.0000.
     */
    private static java.math.BigDecimal roundBase(java.math.BigDecimal amount) {
        return amount.setScale(4, RoundingMode.HALF_UP);
    }
}
