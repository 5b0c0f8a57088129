/*
 * Creates journals at startup for source documents that have none yet, in the fixed order opening
 * stock, sale revenue, sale COGS, purchases, expenses, payments. Each stage reads the set of
 * reference ids already journalised and filters the candidate document ids against it. It then
 * hands the remainder to batch, which runs every id in its own TransactionTemplate transaction and
 * counts successes and failures. Repositories and AccountingService are fetched through
 * ObjectProvider on each use. Two boolean properties control the run: resetJournals may first
 * delete SALE and PURCHASE entries, and backfillEnabled gates every backfill stage.
 */
package com.landabex.accounting.seeder;

import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Backfills journal entries for documents that have not been journalised yet.
 *
 * <h3>NON-DESTRUCTIVE BY DESIGN</h3>
 * All IDs are compared against those already journalised.  Only missing
 * entries are created, so the seeder can run on every startup without
 * producing duplicates.  Sales that already carry a 4100/4200 revenue line
 * are skipped.
 *
 * <h3>Document order</h3>
 * <pre>
 *   1. OPENING_STOCK adjustments
 *   2. SALE revenue               (4100/4200)
 *   3. SALE COGS                  (5100)
 *   4. PURCHASE journals
 *   5. EXPENSE journals
 *   6. PAYMENT journals           (PAYMENT_IN / PAYMENT_OUT)
 * </pre>
 *
 * Each document is journalised in its own transaction by {@link #batch}; a failing
 * document is logged and skipped.
 */
@Slf4j
@Component
@Order(60)
@Profile("desktop")
@RequiredArgsConstructor
public class AccountingHistorySeeder implements CommandLineRunner {

    /**
     * Collaborators are held as ObjectProviders and resolved by the accessor methods below each
     * time they are called, not at construction.
     */
    private final ObjectProvider<SaleRepository> saleRepositoryProvider;
    private final ObjectProvider<PurchaseRepository> purchaseRepositoryProvider;
    private final ObjectProvider<ExpenseRepository> expenseRepositoryProvider;
    private final ObjectProvider<PaymentRepository> paymentRepositoryProvider;
    private final ObjectProvider<StockAdjustmentRepository> stockAdjustmentRepositoryProvider;
    private final ObjectProvider<JournalEntryRepository>  journalEntryRepositoryProvider;
    private final ObjectProvider<JournalEntryLineRepository> lineRepositoryProvider;
    private final ObjectProvider<AccountingService> accountingServiceProvider;
    /**
     * Gives each document, and the reset delete, its own transaction boundary.
     */
    private final TransactionTemplate transactionTemplate;

    private SaleRepository saleRepository()          { return saleRepositoryProvider.getObject(); }
    private PurchaseRepository purchaseRepository()  { return purchaseRepositoryProvider.getObject(); }
    private ExpenseRepository expenseRepository()    { return expenseRepositoryProvider.getObject(); }
    private PaymentRepository paymentRepository()    { return paymentRepositoryProvider.getObject(); }
    private StockAdjustmentRepository stockAdjustmentRepository() { return stockAdjustmentRepositoryProvider.getObject(); }
    private JournalEntryRepository journalEntryRepository() { return journalEntryRepositoryProvider.getObject(); }
    private JournalEntryLineRepository lineRepository() { return lineRepositoryProvider.getObject(); }
    /**
     * Every journalise call goes through this accessor; an exception thrown from the service is
     * what batch counts as skipped.
     */
    private AccountingService accountingService() { return accountingServiceProvider.getObject(); }

    /**
     * When {@code true} (property {@code accounting.backfill.reset-journals=true}),
     * SALE and PURCHASE journal entries are deleted before the backfill re-runs.
     * Defaults to {@code false}.
     */
    @Value("${accounting.backfill.reset-journals:false}")
    private boolean resetJournals;

    /**
     * When {@code true} (property {@code accounting.backfill.backfill-enable=true}),
     * journal entries are backfilled for any documents not yet journalised.
     * Defaults to {@code false}, in which case {@link #run} performs no backfill.
     */
    @Value("${accounting.backfill.backfill-enable:false}")
    private boolean backfillEnabled;

    // ── Entry point ───────────────────────────────────────────────────────────

    @Override
    public void run(String... args) {
        // Reset runs before the backfill switch is checked. Resetting with backfill disabled
        // therefore deletes SALE and PURCHASE entries and does not recreate them until a later run
        // with backfill enabled.
        if (resetJournals) resetSaleAndPurchaseJournals();
        if (!backfillEnabled) {
            return;
        }

        // Stages run one after another, and each commits per document before the next stage builds
        // its done set. Revenue and COGS for sales are checked separately because each is detected
        // by a different account.
        backfillOpeningStock();
        backfillSales();
        backfillSaleCogs();
        backfillPurchases();
        backfillExpenses();
        backfillPayments();
    }

    /**
     * Deletes all SALE and PURCHASE journal entries so they can be re-generated
     * with the current logic.  Called before the main backfill
     * when {@code resetJournals=true}.
     */
    private void resetSaleAndPurchaseJournals() {
        // The entries are loaded outside any transaction; only the delete below is wrapped in one.
        List<JournalEntry> toDelete = journalEntryRepository()
                .findByReferenceTypeIn(java.util.Arrays.asList(ReferenceType.SALE, ReferenceType.PURCHASE));
        if (toDelete.isEmpty()) {
            log.info("AccountingHistorySeeder [reset]: no SALE/PURCHASE entries to delete");
            return;
        }
        log.info("AccountingHistorySeeder [reset]: deleting {} SALE/PURCHASE entries", toDelete.size());
        // All entries are deleted in a single transaction, so a failure leaves every SALE and
        // PURCHASE entry in place.
        transactionTemplate.executeWithoutResult(
                s -> journalEntryRepository().deleteAll(toDelete));
        log.info("AccountingHistorySeeder [reset]: done — re-backfill will now run with corrected cash split");
    }

    // ── Opening Stock ─────────────────────────────────────────────────────────

    private void backfillOpeningStock() {
        // The done set covers every STOCK_ADJUSTMENT journal, whatever its reason, but only
        // OPENING_STOCK adjustments are candidates. The logged done count can therefore exceed the
        // number of opening-stock adjustments.
        Set<Long> done = journalEntryRepository().findReferenceIdsByType(ReferenceType.STOCK_ADJUSTMENT);
        List<Long> pending = stockAdjustmentRepository()
                .findIdsByReason(AdjustmentReason.OPENING_STOCK)
                .stream().filter(id -> !done.contains(id)).collect(Collectors.toList());

        if (pending.isEmpty()) {
            log.info("AccountingHistorySeeder [opening-stock]: {} already done — skipping", done.size());
            return;
        }
        log.info("AccountingHistorySeeder [opening-stock]: backfilling {} ({} already done)",
                pending.size(), done.size());
        // c[0] is the number journalised; c[1] is the number whose transaction threw and was
        // rolled back.
        int[] c = batch(pending, id -> accountingService().journaliseStockAdjustment(id));
        log.info("AccountingHistorySeeder [opening-stock]: {} ok, {} skipped", c[0], c[1]);
    }

    // ── Sales ─────────────────────────────────────────────────────────────────

    private void backfillSales() {
        // Skip sales that already carry a 4100 or 4200 revenue line
        Set<Long> done = new HashSet<>(lineRepository()
                .findReferenceIdsWithAccount(ReferenceType.SALE, "4100"));
        // A sale counts as done if it has a line on either revenue account, so the done set is the
        // union of both id sets. Copying into a new HashSet gives a mutable set to merge into.
        done.addAll(lineRepository().findReferenceIdsWithAccount(ReferenceType.SALE, "4200"));

        // Only active sales are candidates; a sale that already has a COGS line but no revenue
        // line is still pending here.
        List<Long> pending = saleRepository().findAllActiveIds().stream()
                .filter(id -> !done.contains(id)).collect(Collectors.toList());

        if (pending.isEmpty()) {
            log.info("AccountingHistorySeeder [sales]: {} already done — skipping", done.size());
            return;
        }
        log.info("AccountingHistorySeeder [sales]: backfilling {} ({} already done)",
                pending.size(), done.size());
        int[] c = batch(pending, id -> {
            // Original cash is the paid amount minus the linked payments, floored at zero.
            BigDecimal paidAmount = saleRepository().findById(id)
                    .map(s -> s.getPaidAmount()).orElse(null);
            // originalCash stays null when the sale cannot be found, and that null is passed
            // through to journaliseSale.
            BigDecimal originalCash = null;
            if (paidAmount != null) {
                BigDecimal linkedPmts = paymentRepository().sumLinkedPaymentsForSale(id);
                // Example: paidAmount 1000 with linked payments of 300 gives 700; paidAmount 200
                // with linked payments of 300 would be -100 and is raised to 0.
                originalCash = paidAmount.subtract(linkedPmts).max(BigDecimal.ZERO);
            }
            accountingService().journaliseSale(id, originalCash);
        });
        log.info("AccountingHistorySeeder [sales]: {} ok, {} skipped", c[0], c[1]);
    }

    // ── Sale COGS ─────────────────────────────────────────────────────────────

    /**
     * Backfills COGS for every active sale that doesn't yet carry a 5100 line.
     * A sale counts as done once any of its journal lines targets account 5100.
     */
    private void backfillSaleCogs() {
        // Done is recomputed from 5100 lines alone, independently of the revenue check, so a sale
        // can be pending here whatever happened to it in the revenue stage.
        Set<Long> done = lineRepository().findReferenceIdsWithAccount(ReferenceType.SALE, "5100");
        List<Long> pending = saleRepository().findAllActiveIds().stream()
                .filter(id -> !done.contains(id)).collect(Collectors.toList());

        if (pending.isEmpty()) {
            log.info("AccountingHistorySeeder [COGS]: {} already done — skipping", done.size());
            return;
        }
        log.info("AccountingHistorySeeder [COGS]: backfilling {} sales ({} already done)",
                pending.size(), done.size());
        int[] c = batch(pending, id -> accountingService().backfillSaleCogs(id));
        log.info("AccountingHistorySeeder [COGS]: {} ok, {} skipped", c[0], c[1]);
    }

    // ── Purchases ─────────────────────────────────────────────────────────────

    private void backfillPurchases() {
        // Any PURCHASE journal entry marks a purchase as done; unlike sales, no account is
        // inspected.
        Set<Long> done = journalEntryRepository().findReferenceIdsByType(ReferenceType.PURCHASE);
        List<Long> pending = purchaseRepository().findAllActiveIds().stream()
                .filter(id -> !done.contains(id)).collect(Collectors.toList());

        if (pending.isEmpty()) {
            log.info("AccountingHistorySeeder [purchases]: {} already done — skipping", done.size());
            return;
        }
        log.info("AccountingHistorySeeder [purchases]: backfilling {} ({} already done)",
                pending.size(), done.size());
        // Same cash split as for sales, using the payments linked to the purchase.
        int[] c = batch(pending, id -> {
            // Original cash is the paid amount minus the linked payments, floored at zero.
            BigDecimal paidAmount = purchaseRepository().findById(id)
                    .map(p -> p.getPaidAmount()).orElse(null);
            BigDecimal originalCash = null;
            if (paidAmount != null) {
                BigDecimal linkedPmts = paymentRepository().sumLinkedPaymentsForPurchase(id);
                originalCash = paidAmount.subtract(linkedPmts).max(BigDecimal.ZERO);
            }
            // A null originalCash is passed when the purchase is not found.
            accountingService().journalisePurchase(id, originalCash);
        });
        log.info("AccountingHistorySeeder [purchases]: {} ok, {} skipped", c[0], c[1]);
    }

    // ── Expenses ──────────────────────────────────────────────────────────────

    private void backfillExpenses() {
        // Expenses need no extra data; the id alone is handed to journaliseExpense.
        Set<Long> done = journalEntryRepository().findReferenceIdsByType(ReferenceType.EXPENSE);
        List<Long> pending = expenseRepository().findAllActiveIds().stream()
                .filter(id -> !done.contains(id)).collect(Collectors.toList());

        if (pending.isEmpty()) {
            log.info("AccountingHistorySeeder [expenses]: {} already done — skipping", done.size());
            return;
        }
        log.info("AccountingHistorySeeder [expenses]: backfilling {} ({} already done)",
                pending.size(), done.size());
        int[] c = batch(pending, id -> accountingService().journaliseExpense(id));
        log.info("AccountingHistorySeeder [expenses]: {} ok, {} skipped", c[0], c[1]);
    }

    // ── Payments ──────────────────────────────────────────────────────────────

    private void backfillPayments() {
        // A payment's journal is keyed as either PAYMENT_IN or PAYMENT_OUT, so both sets are
        // merged before filtering.
        Set<Long> doneIn  = journalEntryRepository().findReferenceIdsByType(ReferenceType.PAYMENT_IN);
        Set<Long> doneOut = journalEntryRepository().findReferenceIdsByType(ReferenceType.PAYMENT_OUT);
        Set<Long> done = new HashSet<>(doneIn);
        done.addAll(doneOut);

        // Unlike the other stages, candidates come from findAllIds with no active filter.
        List<Long> pending = paymentRepository().findAllIds().stream()
                .filter(id -> !done.contains(id)).collect(Collectors.toList());

        if (pending.isEmpty()) {
            log.info("AccountingHistorySeeder [payments]: {} already done — skipping", done.size());
            return;
        }
        log.info("AccountingHistorySeeder [payments]: backfilling {} ({} already done)",
                pending.size(), done.size());
        int[] c = batch(pending, id -> accountingService().journalisePayment(id));
        log.info("AccountingHistorySeeder [payments]: {} ok, {} skipped", c[0], c[1]);
    }

    // ── Helper ────────────────────────────────────────────────────────────────

    private int[] batch(List<Long> ids, java.util.function.Consumer<Long> action) {
        // The counters keep running across individual failures; each id is handled independently
        // of the others.
        int ok = 0, skipped = 0;
        for (Long id : ids) {
            try {
                // Each id gets a fresh transaction, so an exception rolls back only that
                // document's work and leaves earlier commits in place.
                transactionTemplate.executeWithoutResult(s -> action.accept(id));
                ok++;
            } catch (Exception e) {
                log.warn("AccountingHistorySeeder: id={} skipped — {}", id, e.getMessage());
                skipped++;
            }
        }
        // Returned as {ok, skipped}; for an empty list both are 0.
        return new int[]{ok, skipped};
    }
}
