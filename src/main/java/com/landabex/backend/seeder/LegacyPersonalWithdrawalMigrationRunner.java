/*
 * Turns active owner-withdrawal expenses into WITHDRAWAL shareholder transactions of one default
 * owner at startup. run follows a raw COUNT pre-check, the repository candidate list and owner
 * resolution. It then checks the closed period per row outside any transaction and runs migrateOne
 * in a separate TransactionTemplate transaction per expense. migrateOne cancels the expense,
 * reverses its journal, saves the withdrawal and journalises it. Collaborators are resolved lazily
 * through ObjectProvider accessors, and the only state across rows is the three counters used for
 * the summary log.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.dto.ShareholderDto;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.accounting.service.AccountingService;
import com.landabex.accounting.service.ShareholderService;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.repository.ExpenseRepository;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Startup migration (desktop profile only) that converts every active legacy
 * <b>personal / OWNER_WITHDRAWAL expense</b> into an equivalent
 * <b>owner withdrawal</b> expressed as a {@link ShareholderTransaction}
 * ({@code WITHDRAWAL}).
 *
 * <p>The original expense is cancelled (and its journal reversed) and the amount
 * is re-posted as a withdrawal of the default owner.
 *
 * <p>This mirrors {@link LegacyGeneralDepositMigrationRunner} — each row its own
 * transaction, single default owner.
 *
 * <h3>Scope / idempotency</h3>
 * {@code desktop} only. Selects every ACTIVE expense that is a personal
 * withdrawal ({@code expense_type = 'OWNER_WITHDRAWAL'}, or a NULL type with a
 * legacy {@code Personal} / {@code OwnerWithdrawal} category). Each converted
 * expense is cancelled, so re-runs are no-ops.
 *
 * <h3>Safety</h3>
 * <ul>
 *   <li>Each row runs in its own transaction — one bad row is logged and skipped.</li>
 *   <li>Skips rows whose expense date falls in a closed fiscal period.</li>
 *   <li>If the default owner cannot be resolved, the runner skips entirely and
 *       logs.</li>
 * </ul>
 */
@Slf4j
@Component
@Profile("desktop")
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RequiredArgsConstructor
public class LegacyPersonalWithdrawalMigrationRunner implements CommandLineRunner {

    /**
     * Each collaborator is looked up through getObject() when its accessor below is called, not at
     * construction.
     */
    private final ObjectProvider<ExpenseRepository> expenseRepositoryProvider;
    private final ObjectProvider<ShareholderRepository> shareholderRepositoryProvider;
    private final ObjectProvider<ShareholderTransactionRepository> shareholderTransactionRepositoryProvider;
    private final ObjectProvider<ShareholderService> shareholderServiceProvider;
    private final ObjectProvider<AccountingService> accountingServiceProvider;
    /**
     * Gives every migrated expense its own transaction boundary; see run.
     */
    private final TransactionTemplate transactionTemplate;
    private final JdbcTemplate jdbcTemplate;

    private ExpenseRepository expenseRepository()                       { return expenseRepositoryProvider.getObject(); }
    private ShareholderRepository shareholderRepository()               { return shareholderRepositoryProvider.getObject(); }
    private ShareholderTransactionRepository shareholderTransactionRepository() {
        return shareholderTransactionRepositoryProvider.getObject();
    }
    private ShareholderService shareholderService()                     { return shareholderServiceProvider.getObject(); }
    private AccountingService accountingService()                       { return accountingServiceProvider.getObject(); }

    /**
     * Cheap raw-SQL pre-check for active personal-withdrawal expenses.
     * Converted expenses keep status = CANCELLED, so this returns 0 on every
     * boot after the migration and the JPA path is skipped. Fails open.
     */
    private boolean hasLegacyPersonalWithdrawals() {
        try {
            // The matching rule lives in this query text, while the candidates come from
            // findActivePersonalWithdrawals, a separate query. A change to the rule has to be made
            // in both places to keep the pre-check meaningful.
            Integer count = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM expenses\n"
                            + " WHERE status = 'ACTIVE'\n"
                            + "   AND (expense_type = 'OWNER_WITHDRAWAL'\n"
                            + "        OR (expense_type IS NULL AND category IN ('Personal', 'OwnerWithdrawal')))\n",
                    Integer.class);
            // Only a confirmed zero skips the migration. A null count is treated as present; for
            // example, 0 returns false and 2 returns true.
            return count == null || count > 0;
        } catch (DataAccessException e) {
            log.debug("LegacyPersonalWithdrawalMigrationRunner: pre-check unavailable ({}) — continuing",
                    e.getMessage());
            // Fails open: if the probe cannot run, run goes on to the repository path instead of
            // skipping.
            return true;
        }
    }

    @Override
    public void run(String... args) {
        if (!hasLegacyPersonalWithdrawals()) return;

        // If this list is empty even though the pre-check counted rows, run stops before resolving
        // the owner.
        List<Expense> candidates = expenseRepository().findActivePersonalWithdrawals();
        if (candidates.isEmpty()) {
            return; // Nothing to migrate.
        }

        Shareholder owner;
        try {
            // Owner resolution happens only once candidates exist. The DTO id is reloaded as an
            // entity because setShareholder takes a Shareholder.
            ShareholderDto ownerDto = shareholderService().getOrCreateDefaultOwner();
            owner = shareholderRepository().findById(ownerDto.id())
                    .orElseThrow(() -> new IllegalStateException(
                            "Resolved default owner " + ownerDto.id() + " not found"));
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught, and all expenses then stay ACTIVE for the next
            // boot. Other exception types leave run.
            log.info("LegacyPersonalWithdrawalMigrationRunner: skipped entirely (ambiguous roster) — {}",
                    e.getMessage());
            return;
        }

        // Each candidate increments exactly one of these counters, so their sum equals
        // candidates.size().
        int migrated = 0;
        int skippedClosedPeriod = 0;
        int failed = 0;
        for (Expense expense : candidates) {
            // A missing expense date reaches isPeriodClosed as null, while migrateOne dates the
            // withdrawal today in that case.
            LocalDate expenseDate = expense.getExpenseDate() != null
                    ? expense.getExpenseDate().toLocalDate() : null;
            // Checked outside the row transaction. A skipped expense stays ACTIVE, so the
            // pre-check keeps finding it and it is re-examined on every later boot.
            if (accountingService().isPeriodClosed(expenseDate)) {
                skippedClosedPeriod++;
                continue;
            }
            try {
                final Shareholder finalOwner = owner;
                // A runtime exception from migrateOne rolls back this row's transaction and is
                // rethrown into the catch below. migrated grows only when the call returns
                // normally.
                transactionTemplate.executeWithoutResult(status -> migrateOne(expense, finalOwner));
                migrated++;
            } catch (Exception e) {
                // Catch-all by design — one bad row must not block the rest. The
                // row transaction is rolled back, so the expense stays active and
                // is re-attempted next boot.
                failed++;
                log.warn("LegacyPersonalWithdrawalMigrationRunner: expense id={} skipped — {}",
                        expense.getId(), e.getMessage());
            }
        }

        // Since candidates is non-empty and every row lands in one counter, the summary logs
        // whenever this point is reached.
        if (migrated > 0 || skippedClosedPeriod > 0 || failed > 0) {
            log.info("LegacyPersonalWithdrawalMigrationRunner: migrated {} legacy personal-withdrawal expense(s)"
                            + " to owner \"{}\" ({} skipped — closed fiscal year, {} failed)",
                    migrated, owner.getName(), skippedClosedPeriod, failed);
        }
    }

    /**
     * Converts a single legacy personal withdrawal. Must run inside a transaction
     * so the expense cancellation, journal reversal, and the new withdrawal (and
     * its journal) commit together. Cancels and reverses first, then posts the
     * withdrawal.
     */
    private void migrateOne(Expense expense, Shareholder owner) {
        // Today's date is used when the expense has none, so the withdrawal always carries a date.
        LocalDate transactionDate = expense.getExpenseDate() != null
                ? expense.getExpenseDate().toLocalDate() : LocalDate.now();

        // Only the status changes here; unlike the payment runner, no cancel reason or timestamp
        // is recorded.
        expense.setStatus(Expense.ExpenseStatus.CANCELLED);
        expenseRepository().save(expense);
        // The reversal is requested by id after the cancelled status is saved, inside the same
        // transaction.
        accountingService().reverseExpense(expense.getId());

        ShareholderTransaction tx = new ShareholderTransaction();
        tx.setShareholder(owner);
        tx.setType(ShareholderTransaction.Type.WITHDRAWAL);
        // The expense's amount becomes the total amount. Base amount, currency mode and rate are
        // copied unchanged, so the withdrawal keeps the expense's currency terms.
        tx.setTotalAmount(expense.getAmount());
        tx.setBaseAmount(expense.getBaseAmount());
        tx.setCurrencyMode(expense.getCurrencyMode());
        tx.setCurrencyRate(expense.getCurrencyRate());
        tx.setTransactionDate(transactionDate);
        // Notes are copied as they are, including null, with no reference to the source expense
        // id.
        tx.setNotes(expense.getNotes());
        // The returned entity's id is what journaliseShareholderTransaction receives on the next
        // step.
        ShareholderTransaction saved = shareholderTransactionRepository().save(tx);

        // Journalise the owner withdrawal.
        accountingService().journaliseShareholderTransaction(saved.getId());
    }
}
