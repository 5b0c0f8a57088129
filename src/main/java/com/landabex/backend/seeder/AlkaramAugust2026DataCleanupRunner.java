package com.landabex.backend.seeder;

import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.dto.ClientBalanceAdjustmentRequest;
import com.landabex.backend.entity.ClientBalanceAdjustment;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.service.PaymentService;
import com.landabex.backend.service.impl.ClientBalanceAdjustmentServiceImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * One-off data cleanup for the alkaram client: cancels erroneous payments,
 * corrects wrong sale rates/totals and payment amounts, and posts offsetting
 * balance adjustments.
 *
 * Runs on every boot. Each item only acts while its guard still matches
 * (the record's expected pre-fix fingerprint, or for adjustments the absence
 * of a posting with the same note); anything else is logged and left
 * untouched. Every item runs in its own transaction, so re-runs are no-ops.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 2)
@Profile("desktop")
@RequiredArgsConstructor
public class AlkaramAugust2026DataCleanupRunner implements CommandLineRunner {

    private static final String CANCEL_REASON =
            "Data cleanup 2026-08-28: duplicate/erroneous entry, confirmed with store owner";

    private static final String CORRECTION_NOTE_PREFIX =
            "AlkaramAugust2026DataCleanupRunner:";

    /** Correct rate replacing the wrong 13500 value on the affected sales. */
    private static final BigDecimal CORRECT_RATE = new BigDecimal("135");
    private static final BigDecimal WRONG_RATE = new BigDecimal("13500");

    private final PaymentRepository paymentRepository;
    private final PaymentService paymentService;
    private final SaleRepository saleRepository;
    private final AccountingService accountingService;
    private final ClientBalanceAdjustmentServiceImpl clientBalanceAdjustmentService;
    private final TransactionTemplate transactionTemplate;

    @Value("${daman.client-code:daman}")
    private String clientCode;

    @Override
    public void run(String... args) {
        if (!"alkaram".equals(clientCode)) return;

        runItem("cancel Payment #23 (client 11, deleted, SYP 68,000)",
                () -> cancelUnlinkedPayment(23, 11, "SYP", "68000"));

        runItem("fix Payment #20's currency mixup (client 8, $3,550 USD -> SYP 300.15, linked to Sale #997)",
                () -> fixPaymentCurrencyMixup(20, 8, "USD", "3550",
                        997, "SYP", CORRECT_RATE,
                        new BigDecimal("300.15"), new BigDecimal("2.223333")));

        // Paired with the item above: reverses OVERPAYMENT_CREDIT #70, which
        // Payment #20's wrong $3,550 amount triggered.
        runItem("reverse client 8's OVERPAYMENT_CREDIT #70 (triggered by Payment #20's wrong $3,550 amount)",
                () -> postOffsettingDebit(8, "3547.7767", "USD", BigDecimal.ONE,
                        "reverses OVERPAYMENT_CREDIT #70 caused by Payment #20's wrong $3,550 amount (real amount: SYP 300.15)"));

        runItem("cancel Payment #11 (client 4, $699, unlinked)",
                () -> cancelUnlinkedPayment(11, 4, "USD", "699"));

        runItem("cancel Payment #3 (client 4, $571, linked to Sale #76) + resync Sale #76",
                () -> cancelLinkedPaymentAndResyncSale(3, 4, "USD", "571", 76));

        runItem("cancel Payment #4 (client 4, $571, unlinked)",
                () -> cancelUnlinkedPayment(4, 4, "USD", "571"));

        runItem("fix Sale #454 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(454, "19998.9"));
        runItem("fix Sale #457 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(457, "5130"));
        runItem("fix Payment #47's own total/base (\u00f7100)",
                () -> fixPaymentTotalAndBase(47, 20, "SYP", "19998.9", "148.14", 454));
        runItem("fix Payment #40's own total/base (\u00f7100)",
                () -> fixPaymentTotalAndBase(40, 6, "SYP", "5130", "38", 457));

        runItem("fix Sale #9 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(9, "9045"));
        runItem("fix Sale #10 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(10, "13500"));
        runItem("fix Sale #455 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(455, "49.95"));
        runItem("fix Sale #456 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(456, "12015"));
        runItem("fix Sale #499 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(499, "9990"));
        runItem("fix Sale #513 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(513, "10989"));
        runItem("fix Sale #514 rate+total (13500->135, total/100)",
                () -> fixSaleRateAndTotal(514, "710.1"));

        runItem("cancel duplicate Payment #48 on Sale #454",
                () -> cancelLinkedPaymentAndResyncSale(48, 20, "SYP", "19798", 454));
        runItem("cancel duplicate Payment #49 on Sale #454",
                () -> cancelLinkedPaymentAndResyncSale(49, 20, "SYP", "39000", 454));
        runItem("cancel duplicate Payment #50 on Sale #454",
                () -> cancelLinkedPaymentAndResyncSale(50, 20, "SYP", "78596", 454));

        runItem("cancel duplicate Payment #51 on Sale #498",
                () -> cancelLinkedPaymentAndResyncSale(51, 10, "SYP", "919.6", 498));

        // Paired with the item above: offsets the cancelled payment's contribution
        // so client 10's balance stays unchanged.
        runItem("post offsetting CREDIT adjustment for client 10 (offsets cancelled Payment #51)",
                () -> postOffsettingCredit(10, "0.2933", "USD", BigDecimal.ONE,
                        "offsets cancelled Payment #51's $0.2933 contribution to Sale #498 (owner requested this client's balance stay unchanged)"));
    }

    /** Runs one item in its own transaction; any exception skips that item
     *  with a warning, without affecting the others. */
    private void runItem(String description, Runnable action) {
        try {
            transactionTemplate.executeWithoutResult(status -> action.run());
        } catch (Exception e) {
            log.warn("AlkaramAugust2026DataCleanupRunner: item [{}] skipped — {}",
                    description, e.getMessage());
        }
    }

    /**
     * Cancels a payment that has no sale link. Steps aside (logs only) if the
     * payment is missing, already cancelled, or doesn't match the expected
     * fingerprint.
     */
    private void cancelUnlinkedPayment(long paymentId, long expectedClientId,
                                        String expectedCurrency, String expectedTotal) {
        Optional<Payment> opt = paymentRepository.findById(paymentId);
        if (opt.isEmpty()) {
            log.debug("Payment #{} not found — different database, skipping.", paymentId);
            return;
        }
        Payment p = opt.get();
        if (p.getStatus() == Payment.PaymentStatus.CANCELLED) {
            log.debug("Payment #{} already cancelled — no-op.", paymentId);
            return;
        }
        if (!fingerprintMatches(p, expectedClientId, expectedCurrency, expectedTotal)) {
            log.warn("Payment #{} doesn't match the expected fingerprint — skipping without changes.", paymentId);
            return;
        }

        paymentService.cancel(paymentId, CANCEL_REASON, "system-cleanup");
        log.info("AlkaramAugust2026DataCleanupRunner: cancelled Payment #{} ({} {})",
                paymentId, expectedTotal, expectedCurrency);
    }

    /**
     * Like {@link #cancelUnlinkedPayment}, but for a payment linked to a sale:
     * unlinks it from that sale, cancels it, then resyncs the sale's journal.
     * Steps aside if the fingerprint doesn't match, or if the payment isn't
     * linked to the expected sale.
     */
    private void cancelLinkedPaymentAndResyncSale(long paymentId, long expectedClientId,
                                                    String expectedCurrency, String expectedTotal,
                                                    long saleId) {
        Optional<Payment> opt = paymentRepository.findById(paymentId);
        if (opt.isEmpty()) {
            log.debug("Payment #{} not found — different database, skipping.", paymentId);
            return;
        }
        Payment p = opt.get();
        if (p.getStatus() == Payment.PaymentStatus.CANCELLED) {
            log.debug("Payment #{} already cancelled — no-op.", paymentId);
            return;
        }
        if (!fingerprintMatches(p, expectedClientId, expectedCurrency, expectedTotal)) {
            log.warn("Payment #{} doesn't match the expected fingerprint — skipping without changes.", paymentId);
            return;
        }
        if (p.getSale() == null || !Long.valueOf(saleId).equals(p.getSale().getId())) {
            log.warn("Payment #{} isn't linked to Sale #{} as expected — skipping without changes.", paymentId, saleId);
            return;
        }

        paymentService.unlink(paymentId);
        paymentService.cancel(paymentId, CANCEL_REASON, "system-cleanup");
        accountingService.handleSaleAmended(saleId);
        log.info("AlkaramAugust2026DataCleanupRunner: cancelled Payment #{} ({} {}), unlinked from Sale #{}, resynced its journal entry",
                paymentId, expectedTotal, expectedCurrency, saleId);
    }

    /** Checks the payment's client, currency and total_amount (within 0.01)
     *  still match the values this change was written against. */
    private boolean fingerprintMatches(Payment p, long expectedClientId,
                                        String expectedCurrency, String expectedTotal) {
        if (p.getClient() == null || !Long.valueOf(expectedClientId).equals(p.getClient().getId())) {
            return false;
        }
        if (!expectedCurrency.equals(p.getCurrencyMode())) {
            return false;
        }
        BigDecimal expected = new BigDecimal(expectedTotal);
        BigDecimal actual = p.getTotalAmount() != null ? p.getTotalAmount() : BigDecimal.ZERO;
        BigDecimal delta = actual.subtract(expected).abs();
        return delta.compareTo(new BigDecimal("0.01")) < 0;
    }

    /**
     * Posts a single CORRECTION/CREDIT balance adjustment, unless a prior run
     * already posted one with the same note (the note is the guard).
     */
    private void postOffsettingCredit(long clientId, String amount, String currencyMode,
                                       BigDecimal currencyRate, String noteSuffix) {
        String note = CORRECTION_NOTE_PREFIX + " " + noteSuffix;
        boolean alreadyPosted = clientBalanceAdjustmentService.findByClient(clientId).stream()
                .anyMatch(dto -> note.equals(dto.getNote()));
        if (alreadyPosted) {
            log.debug("Offsetting CREDIT for client {} already posted (note match) — no-op.", clientId);
            return;
        }
        ClientBalanceAdjustmentRequest req = new ClientBalanceAdjustmentRequest();
        req.setAmount(new BigDecimal(amount));
        req.setDirection(ClientBalanceAdjustment.Direction.CREDIT);
        req.setType(ClientBalanceAdjustment.AdjustmentType.CORRECTION);
        req.setCurrencyMode(currencyMode);
        req.setCurrencyRate(currencyRate);
        req.setNote(note);
        clientBalanceAdjustmentService.create(clientId, req);
        log.info("AlkaramAugust2026DataCleanupRunner: posted offsetting CORRECTION CREDIT {} {} for client {}",
                amount, currencyMode, clientId);
    }

    /**
     * Posts a single CORRECTION/DEBIT balance adjustment, unless a prior run
     * already posted one with the same note (same guard as
     * {@link #postOffsettingCredit}).
     */
    private void postOffsettingDebit(long clientId, String amount, String currencyMode,
                                      BigDecimal currencyRate, String noteSuffix) {
        String note = CORRECTION_NOTE_PREFIX + " " + noteSuffix;
        boolean alreadyPosted = clientBalanceAdjustmentService.findByClient(clientId).stream()
                .anyMatch(dto -> note.equals(dto.getNote()));
        if (alreadyPosted) {
            log.debug("Offsetting DEBIT for client {} already posted (note match) — no-op.", clientId);
            return;
        }
        ClientBalanceAdjustmentRequest req = new ClientBalanceAdjustmentRequest();
        req.setAmount(new BigDecimal(amount));
        req.setDirection(ClientBalanceAdjustment.Direction.DEBIT);
        req.setType(ClientBalanceAdjustment.AdjustmentType.CORRECTION);
        req.setCurrencyMode(currencyMode);
        req.setCurrencyRate(currencyRate);
        req.setNote(note);
        clientBalanceAdjustmentService.create(clientId, req);
        log.info("AlkaramAugust2026DataCleanupRunner: posted offsetting CORRECTION DEBIT {} {} for client {}",
                amount, currencyMode, clientId);
    }

    /**
     * Fixes a payment whose amount was entered in the wrong currency: sets the
     * correct currency, rate, total and base in place. Only acts while the
     * payment still matches its pre-fix fingerprint and is linked to the
     * expected sale; otherwise it steps aside. The payment's journal is not
     * touched.
     */
    private void fixPaymentCurrencyMixup(long paymentId, long expectedClientId,
                                           String expectedCurrency, String expectedTotal,
                                           long expectedSaleId,
                                           String correctCurrency, BigDecimal correctRate,
                                           BigDecimal correctTotal, BigDecimal correctBase) {
        Optional<Payment> opt = paymentRepository.findById(paymentId);
        if (opt.isEmpty()) {
            log.debug("Payment #{} not found — different database, skipping.", paymentId);
            return;
        }
        Payment p = opt.get();
        if (p.getStatus() == Payment.PaymentStatus.CANCELLED) {
            log.debug("Payment #{} is cancelled — skipping.", paymentId);
            return;
        }
        if (!fingerprintMatches(p, expectedClientId, expectedCurrency, expectedTotal)) {
            log.debug("Payment #{} doesn't match the expected (pre-fix) fingerprint — already fixed, or different data — no-op.", paymentId);
            return;
        }
        if (p.getSale() == null || !Long.valueOf(expectedSaleId).equals(p.getSale().getId())) {
            log.warn("Payment #{} isn't linked to Sale #{} as expected — skipping without changes.", paymentId, expectedSaleId);
            return;
        }

        p.setCurrencyMode(correctCurrency);
        p.setCurrencyRate(correctRate);
        p.setTotalAmount(correctTotal);
        p.setBaseAmount(correctBase);
        paymentRepository.save(p);

        log.info("AlkaramAugust2026DataCleanupRunner: Payment #{} currency mixup fixed — {} {} -> {} {} (base -> {}), no journal touch needed (payment has no journal entry of its own)",
                paymentId, expectedTotal, expectedCurrency, correctTotal, correctCurrency, correctBase);
    }

    /**
     * Fixes a sale whose currency rate was entered as 13500 instead of 135
     * and whose total_amount is 100× too high: sets the correct rate, divides
     * the total by 100 and resyncs the sale's journal. Only acts while the
     * sale is ACTIVE and still matches the pre-fix rate and total.
     * base_amount and paid_amount are left untouched.
     */
    private void fixSaleRateAndTotal(long saleId, String expectedEnteredTotal) {
        Optional<Sale> opt = saleRepository.findById(saleId);
        if (opt.isEmpty()) {
            log.debug("Sale #{} not found — different database, skipping.", saleId);
            return;
        }
        Sale s = opt.get();
        if (!saleFingerprintMatches(s, expectedEnteredTotal)) return;

        BigDecimal correctedTotal = new BigDecimal(expectedEnteredTotal)
                .divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        s.setCurrencyRate(CORRECT_RATE);
        s.setTotalAmount(correctedTotal);
        saleRepository.save(s);
        accountingService.handleSaleAmended(saleId);
        log.info("AlkaramAugust2026DataCleanupRunner: Sale #{} rate 13500->135, total_amount {} -> {} (base_amount/paid_amount left untouched — already correct)",
                saleId, expectedEnteredTotal, correctedTotal);
    }

    /**
     * Fixes a payment whose total_amount and base_amount are 100× too high:
     * divides both by 100, then reverses and re-journalises the payment.
     * Only acts while the payment still matches its pre-fix total and base
     * and is linked to the expected sale; otherwise it steps aside.
     */
    private void fixPaymentTotalAndBase(long paymentId, long expectedClientId,
                                          String expectedCurrency, String expectedTotal,
                                          String expectedBase, long expectedSaleId) {
        Optional<Payment> opt = paymentRepository.findById(paymentId);
        if (opt.isEmpty()) {
            log.debug("Payment #{} not found — different database, skipping.", paymentId);
            return;
        }
        Payment p = opt.get();
        if (p.getStatus() == Payment.PaymentStatus.CANCELLED) {
            log.debug("Payment #{} is cancelled — skipping.", paymentId);
            return;
        }
        if (!fingerprintMatches(p, expectedClientId, expectedCurrency, expectedTotal)) {
            log.debug("Payment #{} total_amount doesn't match the expected (pre-fix) fingerprint — already fixed, or different data — no-op.", paymentId);
            return;
        }
        if (p.getSale() == null || !Long.valueOf(expectedSaleId).equals(p.getSale().getId())) {
            log.warn("Payment #{} isn't linked to Sale #{} as expected — skipping without changes.", paymentId, expectedSaleId);
            return;
        }
        BigDecimal expectedBaseBd = new BigDecimal(expectedBase);
        BigDecimal actualBase = p.getBaseAmount() != null ? p.getBaseAmount() : BigDecimal.ZERO;
        if (actualBase.subtract(expectedBaseBd).abs().compareTo(new BigDecimal("0.01")) >= 0) {
            log.warn("Payment #{}'s baseAmount doesn't match the expected fingerprint — skipping without changes.", paymentId);
            return;
        }

        BigDecimal correctedTotal = new BigDecimal(expectedTotal)
                .divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
        BigDecimal correctedBase = expectedBaseBd
                .divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP);
        p.setTotalAmount(correctedTotal);
        p.setBaseAmount(correctedBase);
        paymentRepository.save(p);

        accountingService.reversePayment(paymentId);
        accountingService.journalisePayment(paymentId);
        log.info("AlkaramAugust2026DataCleanupRunner: Payment #{} total_amount {} -> {}, base_amount {} -> {}, journal resynced",
                paymentId, expectedTotal, correctedTotal, expectedBase, correctedBase);
    }

    /** Checks a sale is still ACTIVE, still has the wrong 13500 rate, and its
     *  total_amount matches the expected pre-fix total within 0.01. */
    private boolean saleFingerprintMatches(Sale s, String expectedEnteredTotal) {
        if (s.getStatus() != Sale.SaleStatus.ACTIVE) {
            log.debug("Sale #{} is not ACTIVE — skipping.", s.getId());
            return false;
        }
        if (s.getCurrencyRate() == null || s.getCurrencyRate().compareTo(WRONG_RATE) != 0) {
            log.debug("Sale #{} currency_rate is not 13500 (already fixed, or different data) — no-op.", s.getId());
            return false;
        }
        BigDecimal expected = new BigDecimal(expectedEnteredTotal);
        BigDecimal actual = s.getTotalAmount() != null ? s.getTotalAmount() : BigDecimal.ZERO;
        BigDecimal delta = actual.subtract(expected).abs();
        if (delta.compareTo(new BigDecimal("0.01")) >= 0) {
            log.warn("Sale #{} total_amount doesn't match the expected fingerprint — skipping without changes.", s.getId());
            return false;
        }
        return true;
    }
}
