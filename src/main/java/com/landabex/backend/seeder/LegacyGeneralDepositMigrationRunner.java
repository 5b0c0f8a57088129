/*
 * Turns active GENERAL_DEPOSIT payments into CONTRIBUTION shareholder transactions at startup. run
 * gates on a raw COUNT query, loads candidates through PaymentRepository and resolves one default
 * owner. For each payment it then checks the fiscal period outside any transaction and calls
 * migrateOne inside its own TransactionTemplate transaction. migrateOne cancels the payment,
 * reverses its journal, saves the new transaction and journalises it. Collaborators are fetched
 * lazily through the ObjectProvider accessors, and the only state shared across rows is the three
 * counters summarised in the final log line.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.dto.ShareholderDto;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.accounting.service.AccountingService;
import com.landabex.accounting.service.ShareholderService;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.repository.PaymentRepository;

import java.time.LocalDate;
import java.time.LocalDateTime;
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
 * <b>{@code GENERAL_DEPOSIT}</b> payment into an equivalent <b>capital-contribution
 * shareholder transaction</b>.
 *
 * <p>The original payment is cancelled (and its journal reversed) and the amount
 * is re-posted as a {@code CONTRIBUTION} {@link ShareholderTransaction} of the
 * default owner.
 *
 * <h3>Idempotency</h3>
 * Keyed on {@code payment_category = 'GENERAL_DEPOSIT' AND status = 'ACTIVE'}.
 * Once a payment is cancelled it no longer matches, so re-runs are no-ops.
 *
 * <h3>Safety</h3>
 * <ul>
 *   <li>Each migration row runs in its own transaction — one bad row is logged
 *       and skipped without blocking the rest.</li>
 *   <li>Skips payments whose posting date falls in a closed fiscal period.</li>
 *   <li>If the default owner cannot be resolved, the runner logs and leaves
 *       every row untouched.</li>
 * </ul>
 */
@Slf4j
@Component
@Profile("desktop")
@Order(Ordered.LOWEST_PRECEDENCE - 1)
@RequiredArgsConstructor
public class LegacyGeneralDepositMigrationRunner implements CommandLineRunner {

    /**
     * Each collaborator is looked up through getObject() at call time via the accessors below, not
     * at construction.
     */
    private final ObjectProvider<PaymentRepository> paymentRepositoryProvider;
    private final ObjectProvider<ShareholderRepository> shareholderRepositoryProvider;
    private final ObjectProvider<ShareholderTransactionRepository> shareholderTransactionRepositoryProvider;
    private final ObjectProvider<ShareholderService> shareholderServiceProvider;
    private final ObjectProvider<AccountingService> accountingServiceProvider;
    /**
     * Gives every migrated row its own transaction boundary; see run.
     */
    private final TransactionTemplate transactionTemplate;
    private final JdbcTemplate jdbcTemplate;

    private PaymentRepository paymentRepository()                       { return paymentRepositoryProvider.getObject(); }
    private ShareholderRepository shareholderRepository()               { return shareholderRepositoryProvider.getObject(); }
    private ShareholderTransactionRepository shareholderTransactionRepository() {
        return shareholderTransactionRepositoryProvider.getObject();
    }
    private ShareholderService shareholderService()                     { return shareholderServiceProvider.getObject(); }
    private AccountingService accountingService()                       { return accountingServiceProvider.getObject(); }

    /**
     * Cheap raw-SQL pre-check: does this installation carry any active legacy
     * general-deposit payment? The converted payment row is retained as a
     * CANCELLED record, so later boots find nothing and skip the JPA path
     * (this runs on EVERY desktop boot). Only fails open to the full path if
     * the probe itself cannot run.
     */
    private boolean hasLegacyGeneralDeposits() {
        try {
            // Counts the same category and status pair that the repository query in run filters
            // on. The ACTIVE filter is what makes converted rows drop out.
            Integer count = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM payments"
                            + " WHERE payment_category = 'GENERAL_DEPOSIT'"
                            + " AND status = 'ACTIVE'", Integer.class);
            // A null count is read as "maybe present", so only a confirmed zero skips the
            // migration. For example, 0 returns false and 3 returns true.
            return count == null || count > 0;
        } catch (DataAccessException e) {
            log.debug("LegacyGeneralDepositMigrationRunner: pre-check unavailable ({}) — continuing",
                    e.getMessage());
            // Fails open: a probe error sends run down the full repository path rather than
            // silently skipping it.
            return true;
        }
    }

    @Override
    public void run(String... args) {
        if (!hasLegacyGeneralDeposits()) return;

        // The pre-check and this query run separately. If this list comes back empty, run returns
        // before touching the owner roster.
        List<Payment> candidates = paymentRepository().findByPaymentCategoryAndStatus(
                Payment.PaymentCategory.GENERAL_DEPOSIT, Payment.PaymentStatus.ACTIVE);
        if (candidates.isEmpty()) {
            return; // Nothing to migrate.
        }

        // Resolve the default owner the converted contributions land on.
        Shareholder owner;
        try {
            // Reached only when there is at least one candidate. The DTO id is reloaded through
            // ShareholderRepository because setShareholder takes the entity.
            ShareholderDto ownerDto = shareholderService().getOrCreateDefaultOwner();
            owner = shareholderRepository().findById(ownerDto.id())
                    .orElseThrow(() -> new IllegalStateException(
                            "Resolved default owner " + ownerDto.id() + " not found"));
        } catch (IllegalStateException e) {
            // Only IllegalStateException is handled here, which covers both the service call and
            // the missing-entity case above. Every candidate then stays ACTIVE and is tried again
            // on the next boot; other exception types leave run.
            log.info("LegacyGeneralDepositMigrationRunner: skipped entirely (ambiguous roster) — {}",
                    e.getMessage());
            return;
        }

        // Every candidate increments exactly one of these three counters, so their sum equals
        // candidates.size().
        int migrated = 0;
        int skippedClosedPeriod = 0;
        int failed = 0;
        for (Payment payment : candidates) {
            // A missing payment date is passed to isPeriodClosed as null. migrateOne substitutes
            // today's date for the same case.
            LocalDate paymentDate = payment.getPaymentDate() != null
                    ? payment.getPaymentDate().toLocalDate() : null;
            // Checked before the transaction opens. A skipped payment stays ACTIVE, so the
            // pre-check keeps matching it and it is examined again on every later boot.
            if (accountingService().isPeriodClosed(paymentDate)) {
                skippedClosedPeriod++;
                continue;
            }
            try {
                final Shareholder finalOwner = owner;
                // TransactionTemplate rolls back and rethrows when migrateOne throws a runtime
                // exception. So migrated only grows after the row's work has committed.
                transactionTemplate.executeWithoutResult(status -> migrateOne(payment, finalOwner));
                migrated++;
            } catch (Exception e) {
                // Catch-all by design — one bad row must not block the rest.
                // The row transaction is rolled back, so the payment stays
                // active and is re-attempted on the next boot.
                failed++;
                log.warn("LegacyGeneralDepositMigrationRunner: payment id={} skipped — {}",
                        payment.getId(), e.getMessage());
            }
        }

        if (migrated > 0 || skippedClosedPeriod > 0 || failed > 0) {
            // owner is always set here, because the unresolved case returned earlier.
            log.info("LegacyGeneralDepositMigrationRunner: migrated {} legacy general-deposit payment(s)"
                            + " to owner \"{}\" ({} skipped — closed fiscal year, {} failed)",
                    migrated, owner.getName(), skippedClosedPeriod, failed);
        }
    }

    /**
     * Converts a single legacy general deposit. Must be called inside a
     * transaction so the payment cancellation, journal reversal, and the new
     * contribution (and its journal) commit together. The original payment is
     * cancelled and reversed first, then the contribution is saved and
     * journalised.
     */
    private void migrateOne(Payment payment, Shareholder owner) {
        // Falls back to today when the payment has no date, so the contribution is always dated.
        LocalDate transactionDate = payment.getPaymentDate() != null
                ? payment.getPaymentDate().toLocalDate() : LocalDate.now();
        // Captured so the original notes can be appended to the new transaction's notes.
        String originalNotes = payment.getNotes();

        payment.setStatus(Payment.PaymentStatus.CANCELLED);
        // A fixed Arabic cancel reason, stored together with the cancellation timestamp.
        payment.setCancelReason("تم النقل إلى إضافة رأس مال");
        payment.setCancelledAt(LocalDateTime.now());
        // Saved before reversePayment is called by id, so the reversal runs after the cancellation
        // within the same transaction.
        paymentRepository().save(payment);

        // Reverse the original payment's journal entry.
        accountingService().reversePayment(payment.getId());

        ShareholderTransaction tx = new ShareholderTransaction();
        tx.setShareholder(owner);
        tx.setType(ShareholderTransaction.Type.CONTRIBUTION);
        // Total, base amount, currency mode and rate are copied unchanged, so the contribution
        // carries the payment's amount on the same currency terms.
        tx.setTotalAmount(payment.getTotalAmount());
        tx.setBaseAmount(payment.getBaseAmount());
        tx.setCurrencyMode(payment.getCurrencyMode());
        tx.setCurrencyRate(payment.getCurrencyRate());
        tx.setTransactionDate(transactionDate);
        // For example, payment 42 with notes "cash" gives the fixed prefix followed by "42 cash".
        // Null or blank notes give the prefix and "42" alone.
        tx.setNotes("تم النقل من الإيداع رقم " + payment.getId() + noteSuffix(originalNotes));
        // The id of the returned entity is what journaliseShareholderTransaction receives below.
        ShareholderTransaction saved = shareholderTransactionRepository().save(tx);

        // Journalise the contribution.
        accountingService().journaliseShareholderTransaction(saved.getId());
    }

    /**
     * Adds a separating space and the notes only when they are non-null and non-blank; otherwise
     * returns an empty string.
     */
    private String noteSuffix(String originalNotes) {
        return (originalNotes != null && !originalNotes.isBlank()) ? " " + originalNotes : "";
    }
}
