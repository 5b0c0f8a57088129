/*
 * Spring startup runner, active only under the desktop profile, that recomputes the stored paid
 * display amount on every ACTIVE sale and then every RECEIVED purchase. Each record is read,
 * recalculated and, if needed, saved inside its own transaction from the shared
 * TransactionTemplate. Two counters shared with those transaction callbacks record how many rows
 * changed, and one summary log line follows both loops.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Backfill: sets {@code paidAmountDisplay} to the correct display-currency
 * reporting value for every ACTIVE sale / RECEIVED purchase whose stored value is wrong.
 *
 * Formula: {@code paidAmountDisplay = toDisplay(max(0, paidAmount − linked_payments − written_off))}.
 *
 * The runner is idempotent: it only acts when the stored value differs from the
 * correct value by more than a small tolerance (0.01).
 */
@Component
@Profile("desktop")
@Order(Ordered.LOWEST_PRECEDENCE - 7)
@Slf4j
@RequiredArgsConstructor
public class PaidAmountDisplayBackfillRunner implements CommandLineRunner {

    /**
     * The absolute difference must be strictly greater than this to trigger a write. For example,
     * stored 10.005 against a correct 10.0000 differs by 0.005 and is left alone, and a difference
     * of exactly 0.01 is also kept.
     */
    private static final BigDecimal EPSILON = new BigDecimal("0.01");

    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final PaymentRepository paymentRepository;
    private final ClientBalanceAdjustmentRepository clientBalanceAdjustmentRepository;
    private final SupplierBalanceAdjustmentRepository supplierBalanceAdjustmentRepository;
    private final PackagedClientFeatures clientFeatures;
    private final TransactionTemplate transactionTemplate;

    @Override
    public void run(String... args) {
        // Read once and reused for every sale and purchase conversion below.
        String base = clientFeatures.getBaseCurrency();
        // The counters are AtomicIntegers because the transaction lambdas cannot reassign captured
        // local variables.
        AtomicInteger salesFixed = new AtomicInteger(0);
        AtomicInteger purchasesFixed = new AtomicInteger(0);

        // ── ACTIVE sales ──────────────────────────────────────────────────────
        for (Sale sale : saleRepository.findAll()) {
            // findAll loads every sale, and the status filter happens here in memory, so sales
            // that are not ACTIVE are never read further or saved.
            if (sale.getStatus() != Sale.SaleStatus.ACTIVE) continue;
            // Each sale gets its own transaction, so saves already done stay committed. A runtime
            // exception is rethrown after rollback, which stops the rest of the run.
            transactionTemplate.executeWithoutResult(status -> {
                BigDecimal paid = sale.getPaidAmount() != null ? sale.getPaidAmount() : BigDecimal.ZERO;
                BigDecimal linked = paymentRepository.sumLinkedPaymentsForSale(sale.getId());
                BigDecimal writtenOff = clientBalanceAdjustmentRepository.sumAmountBySaleId(sale.getId());
                // Any negative result becomes zero. For example, paid 100, linked 30 and written
                // off 80 gives -10, which is stored as 0.
                BigDecimal creationCash = paid.subtract(linked).subtract(writtenOff).max(BigDecimal.ZERO);

                // The conversion uses the sale's own currency mode and rate, and the result is
                // fixed at four decimals so the comparison and the saved value share one scale.
                BigDecimal correctDisplay = CurrencyConverter
                        .baseToDisplay(creationCash, base, sale.getCurrencyMode(), sale.getCurrencyRate())
                        .setScale(4, RoundingMode.HALF_UP);

                // A missing stored value counts as zero, so a null stays null when the correct
                // amount rounds to zero.
                BigDecimal current = sale.getPaidAmountDisplay() != null ? sale.getPaidAmountDisplay() : BigDecimal.ZERO;
                if (current.subtract(correctDisplay).abs().compareTo(EPSILON) > 0) {
                    sale.setPaidAmountDisplay(correctDisplay);
                    saleRepository.save(sale);
                    salesFixed.incrementAndGet();
                }
            });
        }

        // ── RECEIVED purchases ────────────────────────────────────────────────
        for (Purchase purchase : purchaseRepository.findAll()) {
            // This mirrors the sale loop, but it filters on RECEIVED and takes payment links and
            // write-offs from the purchase-side repositories.
            if (purchase.getStatus() != Purchase.PurchaseStatus.RECEIVED) continue;
            transactionTemplate.executeWithoutResult(status -> {
                BigDecimal paid = purchase.getPaidAmount() != null ? purchase.getPaidAmount() : BigDecimal.ZERO;
                BigDecimal linked = paymentRepository.sumLinkedPaymentsForPurchase(purchase.getId());
                BigDecimal writtenOff = supplierBalanceAdjustmentRepository.sumAmountByPurchaseId(purchase.getId());
                BigDecimal creationCash = paid.subtract(linked).subtract(writtenOff).max(BigDecimal.ZERO);

                BigDecimal correctDisplay = CurrencyConverter
                        .baseToDisplay(creationCash, base, purchase.getCurrencyMode(), purchase.getCurrencyRate())
                        .setScale(4, RoundingMode.HALF_UP);

                BigDecimal current = purchase.getPaidAmountDisplay() != null ? purchase.getPaidAmountDisplay() : BigDecimal.ZERO;
                if (current.subtract(correctDisplay).abs().compareTo(EPSILON) > 0) {
                    purchase.setPaidAmountDisplay(correctDisplay);
                    purchaseRepository.save(purchase);
                    purchasesFixed.incrementAndGet();
                }
            });
        }

        // The info line is written only when at least one row changed. Otherwise a debug line is
        // written.
        if (salesFixed.get() > 0 || purchasesFixed.get() > 0) {
            log.info("PaidAmountDisplayBackfillRunner: corrected {} sale(s), {} purchase(s)",
                    salesFixed.get(), purchasesFixed.get());
        } else {
            log.debug("PaidAmountDisplayBackfillRunner: nothing to fix.");
        }
    }
}
