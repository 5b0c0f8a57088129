/*
 * A startup runner, active only under the "desktop" profile, that repairs purchase payment
 * figures. It first checks for the clean marker. It then asks the payment repository for candidate
 * purchase ids and rebuilds each candidate's paid amount and status inside its own transaction, so
 * corrections already committed stay even if a later purchase throws. Repositories are resolved
 * through `ObjectProvider` on every call. The marker is written only by a pass that changes
 * nothing, so a pass that corrects rows runs again on the next start.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.util.CurrencyConverter;
import com.landabex.backend.util.PaymentTolerance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Recalculates the paid amount and payment status of every RECEIVED, not fully paid
 * purchase that has at least one linked OUT payment, and corrects them where they differ.
 *
 * Once nothing is left to fix, a clean marker is stored in app settings and the
 * seeder is skipped on later starts.
 */
@Component
@Profile("desktop")
@Order(55)
@Slf4j
@RequiredArgsConstructor
public class PurchasePaymentStatusSeeder implements CommandLineRunner {

    /**
     * Only the presence of this settings row is checked; its stored value "1" is never read here.
     */
    static final String CLEAN_MARKER_KEY = "seeder.purchasePaymentStatus.clean";

    /**
     * `getObject()` resolves the repository each time it is used instead of holding it from
     * construction.
     */
    private final ObjectProvider<PurchaseRepository>  purchaseRepositoryProvider;
    private final ObjectProvider<PaymentRepository>   paymentRepositoryProvider;
    private final PackagedClientFeatures              clientFeatures;
    private final TransactionTemplate                 transactionTemplate;
    private final AppSettingRepository                appSettingRepository;

    private PurchaseRepository purchaseRepository() {
        return purchaseRepositoryProvider.getObject();
    }

    private PaymentRepository paymentRepository() {
        return paymentRepositoryProvider.getObject();
    }

    @Override
    public void run(String... args) {
        if (appSettingRepository.findById(CLEAN_MARKER_KEY).isPresent()) {
            log.debug("PurchasePaymentStatusSeeder: clean marker present — skipping.");
            return;
        }

        // The query only narrows the candidates; status, payment state and amount are checked per
        // purchase below.
        List<Long> purchaseIds = paymentRepository().findDistinctPurchaseIdsWithLinkedOutPayments();

        if (purchaseIds.isEmpty()) {
            log.info("PurchasePaymentStatusSeeder: no linked OUT payments found — nothing to fix");
            // With no candidates there is nothing that could ever need fixing, so the marker is
            // stored straight away.
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
            return;
        }

        String baseCurrency = clientFeatures.getBaseCurrency();
        // An `AtomicInteger` lets the transaction lambdas, which cannot reassign a local variable,
        // count corrections.
        AtomicInteger totalFixed = new AtomicInteger(0);

        for (Long purchaseId : purchaseIds) {
            transactionTemplate.executeWithoutResult(status -> {
                Purchase purchase = purchaseRepository().findById(purchaseId).orElse(null);
                // A purchase deleted since the id query, or one not in RECEIVED state, is skipped
                // without change.
                if (purchase == null || purchase.getStatus() != Purchase.PurchaseStatus.RECEIVED) {
                    return;
                }
                // Fully paid purchases are left as they are.
                if (purchase.getPaymentStatus() == Purchase.PaymentStatus.PAID) return;

                BigDecimal base = purchase.getBaseAmount() != null
                        ? purchase.getBaseAmount() : BigDecimal.ZERO;
                // A zero or negative base total gives no meaningful paid ratio, so such purchases
                // are left untouched.
                if (base.signum() <= 0) return;

                // Initial cash from paidAmountDisplay, converted to base currency
                BigDecimal initialCash = CurrencyConverter.displayToBase(
                        purchase.getPaidAmountDisplay() != null
                                ? purchase.getPaidAmountDisplay() : BigDecimal.ZERO,
                        baseCurrency,
                        purchase.getCurrencyMode(),
                        purchase.getCurrencyRate()
                ).max(BigDecimal.ZERO);

                // Payments linked to this purchase
                BigDecimal sumLinked = paymentRepository().sumLinkedPaymentsForPurchase(purchaseId);

                // Correct paid = initial cash + linked payments, capped at base total
                BigDecimal correctPaid = initialCash.add(sumLinked)
                        .min(base).max(BigDecimal.ZERO)
                        .setScale(4, RoundingMode.HALF_UP);

                // Example: base 100, display paid converting to 30, linked payments 50 gives a
                // correct paid of 80.0000; unless `isFullyPaid` accepts that, the status is
                // PARTIAL, and with nothing paid it is UNPAID.
                Purchase.PaymentStatus newStatus;
                if (PaymentTolerance.isFullyPaid(base, correctPaid)) {
                    newStatus = Purchase.PaymentStatus.PAID;
                } else if (correctPaid.signum() > 0) {
                    newStatus = Purchase.PaymentStatus.PARTIAL;
                } else {
                    newStatus = Purchase.PaymentStatus.UNPAID;
                }

                // A missing stored paid amount counts as zero, so any positive correct paid amount
                // triggers a rewrite.
                BigDecimal currentPaid = purchase.getPaidAmount() != null
                        ? purchase.getPaidAmount() : BigDecimal.ZERO;

                // `compareTo` ignores scale, so a stored 80 and a computed 80.0000 are equal and
                // the row is not rewritten.
                if (currentPaid.compareTo(correctPaid) != 0
                        || purchase.getPaymentStatus() != newStatus) {
                    // Captured before the setter so the log line shows the status being replaced.
                    Purchase.PaymentStatus oldStatus = purchase.getPaymentStatus();
                    purchase.setPaidAmount(correctPaid);
                    purchase.setPaymentStatus(newStatus);
                    purchaseRepository().save(purchase);
                    totalFixed.incrementAndGet();
                    log.debug("PurchasePaymentStatusSeeder: purchase {} {} → {} (paid {}/{})",
                            purchaseId, oldStatus, newStatus, correctPaid, base);
                }
            });
        }

        // A pass that corrected anything leaves the marker unset, so the next start repeats the
        // check and writes the marker once nothing changes.
        if (totalFixed.get() > 0) {
            log.info("PurchasePaymentStatusSeeder: corrected {} purchase(s)", totalFixed.get());
        } else {
            log.info("PurchasePaymentStatusSeeder: all purchase payment statuses are current — nothing to fix");
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
        }
    }
}
