/*
 * Runs at startup under the desktop profile. For each of four transaction kinds, it loads the SYP
 * rows whose currencyRate is below 20 and passes each id to a per-kind corrector, each call in its
 * own TransactionTemplate transaction. A corrector re-reads and re-checks the row, scales its rate
 * and display amounts by ten, and saves it. It then scales the journal entries that reference the
 * row and logs a warning if the display amount does not reconcile with baseAmount. An Order of
 * Integer.MAX_VALUE places it after runners with lower order values, including
 * TotalAmountDustBackfillRunner at Integer.MAX_VALUE - 13.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.entity.JournalEntryLine;
import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Correction runner for SYP-mode transactions (Sale, Purchase, Expense,
 * ShareholderTransaction) whose `currencyRate` is below 20, i.e. posted at a
 * 10x-too-low exchange rate. Each matching row is corrected by multiplying by 10:
 *   - `currencyRate` itself
 *   - the display-currency amount fields of that entity
 *   - only `foreignAmount` on the lines of its journal entries (never the
 *     base amount, debit or credit)
 *   - the journal entries' exchange rate
 *
 * Each row is corrected in its own transaction so one failure never rolls back
 * unrelated corrections. Desktop profile only. Re-running after everything is
 * fixed finds nothing matching `currencyRate < 20` and no-ops.
 */
@Component
@Slf4j
@Order(Integer.MAX_VALUE)
@Profile("desktop")
@RequiredArgsConstructor
public class SypRateTypoTenXCorrectionRunner implements CommandLineRunner {

    private static final BigDecimal TEN = BigDecimal.TEN;
    /**
     * Strict upper bound: a rate of 14.5 matches and becomes 145, while a rate of exactly 20 is
     * skipped by both the query and the in-transaction re-check.
     */
    private static final BigDecimal RATE_THRESHOLD = new BigDecimal("20");
    // Tolerance for the post-fix reconciliation warning only.
    private static final BigDecimal RECONCILE_TOLERANCE = new BigDecimal("0.05");

    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final ExpenseRepository expenseRepository;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    private final JournalEntryRepository journalEntryRepository;
    /**
     * Gives each row its own transaction, so a failure rolls back only that row's entity and
     * journal changes.
     */
    private final TransactionTemplate transactionTemplate;

    @Override
    public void run(String... args) {
        // The four kinds run one after another, and a failing row does not stop the later kinds
        // because correctAll catches per-row exceptions.
        int salesFixed = correctAll(
                saleRepository.findByCurrencyModeAndCurrencyRateLessThan("SYP", RATE_THRESHOLD),
                Sale::getId, this::correctSale);
        int purchasesFixed = correctAll(
                purchaseRepository.findByCurrencyModeAndCurrencyRateLessThan("SYP", RATE_THRESHOLD),
                Purchase::getId, this::correctPurchase);
        int expensesFixed = correctAll(
                expenseRepository.findByCurrencyModeAndCurrencyRateLessThan("SYP", RATE_THRESHOLD),
                Expense::getId, this::correctExpense);
        int shareholderTxFixed = correctAll(
                shareholderTransactionRepository.findByCurrencyModeAndCurrencyRateLessThan("SYP", RATE_THRESHOLD),
                ShareholderTransaction::getId, this::correctShareholderTransaction);

        if (salesFixed == 0 && purchasesFixed == 0 && expensesFixed == 0 && shareholderTxFixed == 0) {
            log.debug("SypRateTypoTenXCorrectionRunner: nothing to fix.");
        } else {
            log.info("SypRateTypoTenXCorrectionRunner: corrected {} sale(s), {} purchase(s), {} expense(s), {} shareholder transaction(s) posted at a 10x-too-low exchange rate",
                    salesFixed, purchasesFixed, expensesFixed, shareholderTxFixed);
        }
    }

    /**
     * Takes rows that were already fetched and keeps only their ids, so correctOne re-loads each
     * row inside a fresh transaction. If the callback throws, the template rolls that transaction
     * back and rethrows, and the row is logged and not counted. A callback that returns early
     * still counts, so the total is transactions committed, not rows changed.
     */
    private <T> int correctAll(List<T> affected, Function<T, Long> idOf, Consumer<Long> correctOne) {
        int fixed = 0;
        for (T row : affected) {
            Long id = idOf.apply(row);
            try {
                transactionTemplate.executeWithoutResult(status -> correctOne.accept(id));
                fixed++;
            } catch (Exception e) {
                log.warn("SypRateTypoTenXCorrectionRunner: {} #{} skipped — {}",
                        row.getClass().getSimpleName(), id, e.getMessage());
            }
        }
        return fixed;
    }

    private void correctSale(Long saleId) {
        Sale sale = saleRepository.findById(saleId).orElse(null);
        // Re-check inside the transaction, not just in the query — if it has
        // since been fixed or deleted, there's nothing to do.
        if (sale == null || !"SYP".equals(sale.getCurrencyMode())
                || sale.getCurrencyRate() == null
                || sale.getCurrencyRate().compareTo(RATE_THRESHOLD) >= 0) {
            return;
        }
        // Only display-side values are scaled and baseAmount is untouched: a total of 1500 at rate
        // 15 becomes 15000 at rate 150, which still implies the same base of 100.
        sale.setCurrencyRate(sale.getCurrencyRate().multiply(TEN));
        if (sale.getTotalAmount() != null) sale.setTotalAmount(sale.getTotalAmount().multiply(TEN));
        if (sale.getPaidAmountDisplay() != null) sale.setPaidAmountDisplay(sale.getPaidAmountDisplay().multiply(TEN));
        if (sale.getRoundingAmountDisplay() != null) sale.setRoundingAmountDisplay(sale.getRoundingAmountDisplay().multiply(TEN));
        if (sale.getSettlementDiscountValue() != null) sale.setSettlementDiscountValue(sale.getSettlementDiscountValue().multiply(TEN));
        // Only a FIXED discount is a currency amount; any other discount type is left as stored.
        if ("FIXED".equals(sale.getDiscountType()) && sale.getDiscountValue() != null) {
            sale.setDiscountValue(sale.getDiscountValue().multiply(TEN));
        }
        // Saved before the journal pass in the same transaction, so an exception from the journal
        // or reconcile steps undoes this save too.
        saleRepository.save(sale);

        correctJournalEntries(ReferenceType.SALE, saleId);
        // Runs after the scaling and only logs, so a mismatch never changes data or fails the row.
        reconcileDisplayField(sale.getId(), sale.getTotalAmount(), sale.getCurrencyRate(),
                sale.getBaseAmount());
    }

    private void correctPurchase(Long purchaseId) {
        Purchase purchase = purchaseRepository.findById(purchaseId).orElse(null);
        if (purchase == null || !"SYP".equals(purchase.getCurrencyMode())
                || purchase.getCurrencyRate() == null
                || purchase.getCurrencyRate().compareTo(RATE_THRESHOLD) >= 0) {
            return;
        }
        // Same scaling as for a sale, except that no settlement discount is touched.
        purchase.setCurrencyRate(purchase.getCurrencyRate().multiply(TEN));
        if (purchase.getTotalAmount() != null) purchase.setTotalAmount(purchase.getTotalAmount().multiply(TEN));
        if (purchase.getPaidAmountDisplay() != null) purchase.setPaidAmountDisplay(purchase.getPaidAmountDisplay().multiply(TEN));
        if (purchase.getRoundingAmountDisplay() != null) purchase.setRoundingAmountDisplay(purchase.getRoundingAmountDisplay().multiply(TEN));
        if ("FIXED".equals(purchase.getDiscountType()) && purchase.getDiscountValue() != null) {
            purchase.setDiscountValue(purchase.getDiscountValue().multiply(TEN));
        }
        purchaseRepository.save(purchase);

        correctJournalEntries(ReferenceType.PURCHASE, purchaseId);
        reconcileDisplayField(purchase.getId(), purchase.getTotalAmount(), purchase.getCurrencyRate(),
                purchase.getBaseAmount());
    }

    private void correctExpense(Long expenseId) {
        Expense expense = expenseRepository.findById(expenseId).orElse(null);
        if (expense == null || !"SYP".equals(expense.getCurrencyMode())
                || expense.getCurrencyRate() == null
                || expense.getCurrencyRate().compareTo(RATE_THRESHOLD) >= 0) {
            return;
        }
        expense.setCurrencyRate(expense.getCurrencyRate().multiply(TEN));
        // Besides the rate, amount is the only value scaled, and it is also the display value
        // passed to the reconciliation check.
        if (expense.getAmount() != null) expense.setAmount(expense.getAmount().multiply(TEN));
        expenseRepository.save(expense);

        correctJournalEntries(ReferenceType.EXPENSE, expenseId);
        reconcileDisplayField(expense.getId(), expense.getAmount(), expense.getCurrencyRate(),
                expense.getBaseAmount());
    }

    private void correctShareholderTransaction(Long txId) {
        ShareholderTransaction tx = shareholderTransactionRepository.findById(txId).orElse(null);
        if (tx == null || !"SYP".equals(tx.getCurrencyMode())
                || tx.getCurrencyRate() == null
                || tx.getCurrencyRate().compareTo(RATE_THRESHOLD) >= 0) {
            return;
        }
        tx.setCurrencyRate(tx.getCurrencyRate().multiply(TEN));
        if (tx.getTotalAmount() != null) tx.setTotalAmount(tx.getTotalAmount().multiply(TEN));
        shareholderTransactionRepository.save(tx);

        // The switch expression maps each of the three shareholder types to its journal reference
        // type. A null type throws here, which rolls back this row's transaction, including the
        // save above, and correctAll logs the row as skipped.
        ReferenceType refType = switch (tx.getType()) {
            case CONTRIBUTION -> ReferenceType.SHAREHOLDER_CONTRIBUTION;
            case WITHDRAWAL -> ReferenceType.SHAREHOLDER_WITHDRAWAL;
            case RETAINED_EARNINGS_ALLOCATION -> ReferenceType.SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION;
        };
        correctJournalEntries(refType, txId);
        reconcileDisplayField(tx.getId(), tx.getTotalAmount(), tx.getCurrencyRate(), tx.getBaseAmount());
    }

    /**
     * Scales every journal entry linked to the reference: the entry's exchange rate and each
     * line's foreignAmount are multiplied by ten, while debit and credit stay as they are, so
     * base-currency balances do not move. An entry with a null rate still has its lines scaled,
     * and if no entries are linked, saveAll receives an empty list.
     */
    private void correctJournalEntries(ReferenceType type, Long referenceId) {
        List<JournalEntry> entries = journalEntryRepository.findByReferenceTypeAndReferenceId(type, referenceId);
        for (JournalEntry entry : entries) {
            if (entry.getExchangeRate() != null) {
                entry.setExchangeRate(entry.getExchangeRate().multiply(TEN));
            }
            for (JournalEntryLine line : entry.getLines()) {
                if (line.getForeignAmount() != null) {
                    line.setForeignAmount(line.getForeignAmount().multiply(TEN));
                }
            }
        }
        journalEntryRepository.saveAll(entries);
    }

    /**
     * Warns when displayAmount / currencyRate doesn't match baseAmount within
     * {@code RECONCILE_TOLERANCE} after the correction, so such rows get a
     * manual review.
     */
    private void reconcileDisplayField(Long id, BigDecimal displayAmount, BigDecimal currencyRate,
                                       BigDecimal baseAmount) {
        // Guards the division: a null or non-positive rate, or a missing amount, skips the check
        // without logging.
        if (currencyRate == null || currencyRate.signum() <= 0
                || displayAmount == null || baseAmount == null) {
            return;
        }
        // A fixed scale of 6 with HALF_UP avoids the ArithmeticException that BigDecimal throws on
        // non-terminating quotients such as 100/3. For example, 15000 / 150 = 100.000000, and
        // against a baseAmount of 100.03 the difference of 0.03 is within 0.05, so no warning is
        // logged.
        BigDecimal impliedBase = displayAmount.divide(currencyRate, 6, RoundingMode.HALF_UP);
        BigDecimal diff = impliedBase.subtract(baseAmount).abs();
        // Only a difference strictly above the tolerance warns, so a difference of exactly 0.05
        // passes.
        if (diff.compareTo(RECONCILE_TOLERANCE) > 0) {
            log.warn("SypRateTypoTenXCorrectionRunner: #{} displayAmount/currencyRate ({}) doesn't reconcile with baseAmount ({}) within tolerance after correction — needs manual review",
                    id, impliedBase.toPlainString(), baseAmount.toPlainString());
        }
    }
}
