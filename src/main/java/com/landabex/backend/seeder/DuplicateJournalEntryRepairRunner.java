/*
 * Finds, at desktop-profile boot, shareholder-transaction and expense references whose
 * journal-entry count exceeds what their source status allows, rebuilds each one, then reconciles
 * three ledger totals against their source tables. run issues one grouped SQL query through
 * JdbcTemplate. It then hands each offending reference to rebuildOne inside its own
 * TransactionTemplate transaction, so a failure rolls back only that reference. rebuildOne uses
 * the JPA repository to clear, delete and flush the old entries, and AccountingService then posts
 * a fresh one. verify runs only when at least one reference was found; it feeds SQL sums through
 * scalar into check, which logs without throwing.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.accounting.service.AccountingService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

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
 * Boot-time repair of over-posted journal entries for shareholder transactions and expenses.
 *
 * <p><b>What this does.</b> For every shareholder transaction and expense that has MORE journal
 * entries than it should (a cancelled source legitimately carries 2 — original + reversal; any
 * other source carries 1), it deletes all of that reference's journal entries and posts ONE clean
 * entry from the source's current data. Each reference is rebuilt in its own transaction.
 *
 * <p><b>Why this is safe to repeat.</b> It only touches references with an excess of entries, and
 * it re-posts cleanly each time. Once repaired, every reference has the expected count, so the
 * next boot finds nothing to do. Only the three reference types SHAREHOLDER_WITHDRAWAL,
 * SHAREHOLDER_CONTRIBUTION and EXPENSE are examined.
 *
 * <p>After the repair, the affected ledger totals are checked against their source totals.
 *
 * <p>Runs at boot with {@link Ordered#LOWEST_PRECEDENCE}.
 */
@Slf4j
@Component
@Order(Ordered.LOWEST_PRECEDENCE)
@Profile("desktop")
@RequiredArgsConstructor
public class DuplicateJournalEntryRepairRunner implements CommandLineRunner {

    /** Tolerance for the reconciliation check after repair. */
    private static final BigDecimal TOLERANCE = new BigDecimal("0.05");

    private final JdbcTemplate jdbcTemplate;
    /**
     * The repository and service come through ObjectProvider, so they are resolved on each
     * getObject call rather than at construction; the helpers below ask the provider again every
     * time instead of caching the bean.
     */
    private final ObjectProvider<JournalEntryRepository> journalEntryRepositoryProvider;
    private final ObjectProvider<AccountingService> accountingServiceProvider;
    private final TransactionTemplate transactionTemplate;

    private JournalEntryRepository journalEntryRepository() {
        return journalEntryRepositoryProvider.getObject();
    }

    private AccountingService accountingService() {
        return accountingServiceProvider.getObject();
    }

    @Override
    public void run(String... args) {
        List<Map<String, Object>> broken;
        // The HAVING limit comes from a correlated lookup of the source row's status. A CANCELLED
        // expense with 3 entries gives 3 > 2 and is returned; an active one with 2 entries gives 2
        // > 1 and is returned; a cancelled one with 2 is not. A reference whose source row is
        // missing gets a NULL status, which is not 'CANCELLED', so its limit is 1.
        try {
            // A reference is "over-posted" when it has more journal entries than it is entitled
            // to: 1 (original), or 2 if the source is cancelled (original + reversal).
            broken = jdbcTemplate.queryForList(
                    "SELECT e.reference_type, e.reference_id\n"
                  + "FROM acc_journal_entries e\n"
                  + "WHERE e.reference_type IN ('SHAREHOLDER_WITHDRAWAL','SHAREHOLDER_CONTRIBUTION','EXPENSE')\n"
                  + "GROUP BY e.reference_type, e.reference_id\n"
                  + "HAVING COUNT(*) > CASE WHEN (\n"
                  + "         SELECT CASE\n"
                  + "           WHEN e.reference_type = 'EXPENSE'\n"
                  + "             THEN (SELECT status FROM expenses s WHERE s.id = e.reference_id)\n"
                  + "           ELSE (SELECT status FROM shareholder_transactions s WHERE s.id = e.reference_id)\n"
                  + "         END\n"
                  + "       ) = 'CANCELLED' THEN 2 ELSE 1 END\n");
        } catch (Exception ex) {
            // Any failure of the query, not only a missing table, ends the whole run for this boot
            // with a debug message, so nothing is repaired and verify is not reached.
            log.debug("DuplicateJournalEntryRepairRunner: accounting tables not queryable yet — "
                    + "skipping this boot: {}", ex.getMessage());
            return;
        }

        // With nothing over-posted, verify is skipped too, so an ordinary boot costs only the one
        // query.
        if (broken.isEmpty()) {
            return;
        }

        int repaired = 0;
        int failed = 0;
        for (Map<String, Object> row : broken) {
            // The query only returns the three type names in its IN clause, so valueOf receives
            // one of those. The id is read through Number because the JDBC driver decides the
            // boxed integer type.
            ReferenceType type = ReferenceType.valueOf((String) row.get("reference_type"));
            Long refId = ((Number) row.get("reference_id")).longValue();
            try {
                // Deletion and re-post share this one transaction: if journalising throws, the
                // deletes roll back as well, the reference keeps its old entries and is counted as
                // failed.
                transactionTemplate.executeWithoutResult(s -> rebuildOne(type, refId));
                repaired++;
            } catch (Exception e) {
                failed++;
                // Don't let one failure block the rest; it is retried on the next boot.
                log.warn("DuplicateJournalEntryRepairRunner: {} #{} skipped — {}",
                        type, refId, e.getMessage());
            }
        }
        log.info("DuplicateJournalEntryRepairRunner: rebuilt {} over-posted accounting reference(s) ({} failed)",
                repaired, failed);

        // Reconciliation sums all references of the three types, not only the ones rebuilt here,
        // and a mismatch is only logged.
        verify();
    }

    /**
     * Deletes all of a reference's journal entries and re-posts a single clean entry.
     *
     * <p>The {@code reversalOf} links are cleared and flushed first so the deletes don't trip the
     * self-reference between entries; the flush after {@code deleteAll} makes sure the deletes
     * reach the database before the re-post inserts the new entry.
     */
    private void rebuildOne(ReferenceType type, Long refId) {
        List<JournalEntry> entries = journalEntryRepository()
                .findByReferenceTypeAndReferenceId(type, refId);
        entries.forEach(e -> e.setReversalOf(null));
        journalEntryRepository().saveAll(entries);
        journalEntryRepository().flush();
        journalEntryRepository().deleteAll(entries);
        journalEntryRepository().flush();

        // Both shareholder types go to one service method. The default branch can't be reached
        // from run, whose query yields only these three types; throwing there would roll back the
        // deletes.
        switch (type) {
            case SHAREHOLDER_WITHDRAWAL:
            case SHAREHOLDER_CONTRIBUTION:
                accountingService().journaliseShareholderTransaction(refId);
                break;
            case EXPENSE:
                accountingService().journaliseExpense(refId);
                break;
            default:
                throw new IllegalStateException("unexpected reference type " + type);
        }
    }

    /**
     * Checks that the affected ledger lines reconcile to their source totals: shareholder
     * withdrawals and contributions (account 3150) and expense cash-out (account 1100). A
     * mismatch is logged as an error rather than aborting.
     */
    private void verify() {
        // Withdrawals are measured as debit minus credit on account 3150, while the two checks
        // below use credit minus debit. Each source sum counts only ACTIVE rows.
        check("shareholder withdrawals (acct 3150)",
                scalar("SELECT COALESCE(SUM(COALESCE(l.debit_amount,0) - COALESCE(l.credit_amount,0)),0)\n"
                        + "FROM acc_journal_entry_lines l\n"
                        + "JOIN acc_journal_entries e ON e.id = l.entry_id\n"
                        + "JOIN acc_accounts a        ON a.id = l.account_id\n"
                        + "WHERE e.reference_type = 'SHAREHOLDER_WITHDRAWAL' AND a.code = '3150'"),
                scalar("SELECT COALESCE(SUM(base_amount),0) FROM shareholder_transactions "
                        + "WHERE type='WITHDRAWAL' AND status='ACTIVE'"));

        check("shareholder contributions (acct 3150)",
                scalar("SELECT COALESCE(SUM(COALESCE(l.credit_amount,0) - COALESCE(l.debit_amount,0)),0)\n"
                        + "FROM acc_journal_entry_lines l\n"
                        + "JOIN acc_journal_entries e ON e.id = l.entry_id\n"
                        + "JOIN acc_accounts a        ON a.id = l.account_id\n"
                        + "WHERE e.reference_type = 'SHAREHOLDER_CONTRIBUTION' AND a.code = '3150'"),
                scalar("SELECT COALESCE(SUM(base_amount),0) FROM shareholder_transactions "
                        + "WHERE type='CONTRIBUTION' AND status='ACTIVE'"));

        check("expenses cash-out (acct 1100)",
                scalar("SELECT COALESCE(SUM(COALESCE(l.credit_amount,0) - COALESCE(l.debit_amount,0)),0)\n"
                        + "FROM acc_journal_entry_lines l\n"
                        + "JOIN acc_journal_entries e ON e.id = l.entry_id\n"
                        + "JOIN acc_accounts a        ON a.id = l.account_id\n"
                        + "WHERE e.reference_type = 'EXPENSE' AND a.code = '1100'"),
                scalar("SELECT COALESCE(SUM(base_amount),0) FROM expenses WHERE status='ACTIVE'"));
    }

    /**
     * The SQL already wraps the sum in COALESCE; a null is still mapped to zero so check never
     * receives null.
     */
    private BigDecimal scalar(String sql) {
        BigDecimal v = jdbcTemplate.queryForObject(sql, BigDecimal.class);
        return v != null ? v : BigDecimal.ZERO;
    }

    private void check(String label, BigDecimal journal, BigDecimal source) {
        // Example: journal 100.00 against source 100.04 differs by 0.04, within TOLERANCE, and
        // logs as reconciled; against 100.06 it differs by 0.06 and logs an error. compareTo
        // ignores scale, so 1.0 and 1.00 compare equal.
        if (journal.subtract(source).abs().compareTo(TOLERANCE) > 0) {
            log.error("DuplicateJournalEntryRepairRunner: {} still does NOT reconcile after repair — "
                    + "journal={} vs source={}. A human needs to inspect the accounting for these "
                    + "references.", label, journal.toPlainString(), source.toPlainString());
        } else {
            log.info("DuplicateJournalEntryRepairRunner: {} reconciles ({}).",
                    label, journal.toPlainString());
        }
    }
}
