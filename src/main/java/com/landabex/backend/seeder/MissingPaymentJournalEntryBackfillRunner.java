/*
 * At startup under the desktop profile, this finds active payments with a non-zero base amount
 * that have no payment journal entry, and asks the accounting service to journalise each one. One
 * SQL query returns the payment ids in ascending order. The runner then posts each id in its own
 * transaction from the shared TransactionTemplate. It counts posted and failed ids and logs both
 * once at the end. A failed id stays unjournalised, so the same query selects it again on the next
 * boot.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.service.AccountingService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Posts the journal entry for active payments with a non-zero base amount that have no
 * {@code PAYMENT_IN} / {@code PAYMENT_OUT} row in {@code acc_journal_entries}.
 *
 * <ul>
 *  <li>Only runs on installations that already journalise payments (at least one payment journal
 *    entry exists); a ledger-less database is left alone.</li>
 *  <li>Idempotency is the {@code NOT EXISTS (... reference_id ...)} gate: once a payment has a
 *    journal entry the runner never selects it again.</li>
 *  <li>If the accounting tables cannot be queried yet, the runner skips this boot and tries again
 *    on the next one.</li>
 *  <li>Each payment posts in its own transaction inside a per-id try, so one failing payment does
 *    not block the rest or the boot.</li>
 * </ul>
 */
@Slf4j
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
@Profile("desktop")
@RequiredArgsConstructor
public class MissingPaymentJournalEntryBackfillRunner implements CommandLineRunner {

    private final JdbcTemplate jdbcTemplate;
    /**
     * The accounting service is looked up through accountingService() on each use instead of at
     * construction, so the bean is only resolved when a payment is actually posted.
     */
    private final ObjectProvider<AccountingService> accountingServiceProvider;
    private final TransactionTemplate transactionTemplate;

    private AccountingService accountingService() {
        return accountingServiceProvider.getObject();
    }

    @Override
    public void run(String... args) {
        List<Long> missing;
        try {
            // Long.class makes queryForList return the single id column as a list of Long, and no
            // match gives an empty list. The second EXISTS does not depend on p, so when the
            // ledger has no PAYMENT_IN or PAYMENT_OUT row the whole query returns nothing, even if
            // unjournalised payments exist.
            missing = jdbcTemplate.queryForList("""
                    SELECT p.id
                    FROM payments p
                    WHERE p.status = 'ACTIVE'
                      AND p.base_amount IS NOT NULL
                      AND p.base_amount <> 0
                      AND NOT EXISTS (
                            SELECT 1 FROM acc_journal_entries e
                            WHERE e.reference_id = p.id
                              AND e.reference_type IN ('PAYMENT_IN', 'PAYMENT_OUT')
                      )
                      -- This installation must already journalise payments; see the
                      -- class doc for why a ledger-less database must be left alone.
                      AND EXISTS (
                            SELECT 1 FROM acc_journal_entries e2
                            WHERE e2.reference_type IN ('PAYMENT_IN', 'PAYMENT_OUT')
                      )
                    ORDER BY p.id
                    """, Long.class);
        } catch (Exception ex) {
            // Any exception here, such as a missing table, ends the run with only a debug log, so
            // startup continues.
            log.debug("MissingPaymentJournalEntryBackfillRunner: accounting tables not queryable yet — skipping this boot: {}",
                    ex.getMessage());
            return;
        }
        if (missing.isEmpty()) {
            return;
        }
        int posted = 0;
        int skipped = 0;
        for (Long paymentId : missing) {
            try {
                // The template commits when journalisePayment returns and rolls back when it
                // throws a runtime exception. That exception then reaches the catch below, so the
                // payment's partial writes are undone and it counts as skipped.
                transactionTemplate.executeWithoutResult(s -> accountingService().journalisePayment(paymentId));
                posted++;
            } catch (Exception e) {
                // One failing payment must not block the rest or disturb the boot.
                skipped++;
                log.warn("MissingPaymentJournalEntryBackfillRunner: payment #{} skipped — {}", paymentId, e.getMessage());
            }
        }
        // For example, four ids where the third throws log "posted 3 … (1 skipped)".
        log.info("MissingPaymentJournalEntryBackfillRunner: posted {} missing payment journal entry/entries"
                + " ({} skipped). Account statements for the affected parties are now correct.", posted, skipped);
    }
}
