/*
 * Re-tags payments as FX_SETTLEMENT when they appear to settle an FX_DIFFERENCE balance adjustment
 * that has no purchase or sale link, for suppliers and clients alike, at desktop-profile boot. run
 * first calls hasCandidateAdjustments, a single JDBC count, and only then loads adjustments
 * through JPA in backfillSuppliers and backfillClients. Both follow the same steps: filter in
 * memory, gather same-day unlinked payments, compare their summed base amount with the adjustment,
 * and tag inside one transaction per adjustment. sumIfSingleCurrency decides whether the
 * adjustment's currency fields are overwritten in that same transaction.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.entity.Payment;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;

import java.math.BigDecimal;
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
 * Boot-time backfill that tags leftover payments as {@link Payment.PaymentCategory#FX_SETTLEMENT}.
 *
 * <p><b>What it does.</b> For each {@code FX_DIFFERENCE} balance adjustment that is not linked to
 * a purchase (supplier side) or a sale (client side), it finds the unlinked active payments made
 * <b>the same day</b> for that supplier/client. If their base amounts SUM to the adjustment
 * {@code amount} (within {@link #MATCH_EPSILON}), every one of them not yet tagged
 * FX_SETTLEMENT is re-tagged; otherwise the adjustment is logged for manual review. When the
 * payments share a single currency, that currency and the summed native amount are copied onto
 * the adjustment.
 *
 * <p><b>Why it is safe to repeat.</b> Payments already tagged FX_SETTLEMENT are skipped, and the
 * adjustment's currency is only written when it differs, so a later boot changes nothing.
 */
@Slf4j
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 6)
@Profile("desktop")
@RequiredArgsConstructor
public class FxSettlementCreditBackfillRunner implements CommandLineRunner {

    /**
     * Maximum difference between the FX_DIFFERENCE adjustment amount and the sum of the same-day
     * unlinked payments for them to count as a match.
     */
    private static final BigDecimal MATCH_EPSILON = new BigDecimal("0.01");

    /**
     * Repositories come through ObjectProvider and are resolved again on every helper call; only
     * JdbcTemplate and TransactionTemplate are held directly.
     */
    private final ObjectProvider<SupplierBalanceAdjustmentRepository> supplierAdjustmentRepositoryProvider;
    private final ObjectProvider<ClientBalanceAdjustmentRepository> clientAdjustmentRepositoryProvider;
    private final ObjectProvider<PaymentRepository> paymentRepositoryProvider;
    private final TransactionTemplate transactionTemplate;
    private final JdbcTemplate jdbcTemplate;

    private SupplierBalanceAdjustmentRepository supplierAdjustmentRepository() {
        return supplierAdjustmentRepositoryProvider.getObject();
    }

    private ClientBalanceAdjustmentRepository clientAdjustmentRepository() {
        return clientAdjustmentRepositoryProvider.getObject();
    }

    private PaymentRepository paymentRepository() {
        return paymentRepositoryProvider.getObject();
    }

    /**
     * Cheap JDBC pre-check so the JPA load is skipped when there are no unlinked FX_DIFFERENCE
     * adjustments at all. If the count is unavailable, the backfill runs anyway.
     */
    private boolean hasCandidateAdjustments() {
        try {
            // The two counts are added in one statement. Example: 0 supplier and 2 client
            // candidates give 2, so the backfill runs; a total of 0 skips it. A null count is
            // treated as unknown and also lets it run.
            Integer count = jdbcTemplate.queryForObject(
                    "SELECT (SELECT COUNT(*) FROM supplier_balance_adjustments\n"
                    + "         WHERE type = 'FX_DIFFERENCE' AND purchase_id IS NULL)\n"
                    + "     + (SELECT COUNT(*) FROM client_balance_adjustments\n"
                    + "         WHERE type = 'FX_DIFFERENCE' AND sale_id IS NULL)\n",
                    Integer.class);
            return count == null || count > 0;
        } catch (DataAccessException e) {
            log.debug("FxSettlementCreditBackfillRunner: pre-check unavailable ({}) — continuing", e.getMessage());
            return true;
        }
    }

    @Override
    public void run(String... args) {
        // Suppliers are processed fully before clients; each side returns how many payments it
        // newly tagged.
        if (!hasCandidateAdjustments()) {
            return;
        }
        int supplierFixed = backfillSuppliers();
        int clientFixed = backfillClients();

        if (supplierFixed > 0 || clientFixed > 0) {
            log.info("FxSettlementCreditBackfillRunner: tagged {} supplier + {} client leftover payment(s) as FX_SETTLEMENT",
                    supplierFixed, clientFixed);
        }
    }

    private int backfillSuppliers() {
        int fixed = 0;
        // findAll loads every supplier adjustment; the type, link and null filters below are
        // applied in Java, not in the query.
        for (com.landabex.backend.entity.SupplierBalanceAdjustment adj : supplierAdjustmentRepository().findAll()) {
            if (adj.getType() != com.landabex.backend.entity.SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE) continue;
            if (adj.getPurchaseId() != null) continue;  // linked to a purchase, not a leftover
            // Without a supplier, amount or creation time, neither the same-day match nor the sum
            // comparison can be made, so such adjustments are passed over without a log line.
            if (adj.getSupplier() == null || adj.getAmount() == null || adj.getCreatedAt() == null) continue;

            Long supplierId = adj.getSupplier().getId();
            // Only the calendar date is kept, so a payment from any time that day matches, and one
            // just past midnight does not.
            java.time.LocalDate adjDay = adj.getCreatedAt().toLocalDate();

            // Unlinked active outgoing payments of any category for this supplier, created the
            // same day as the adjustment.
            List<Payment> sameDayCandidates = paymentRepository()
                    .findUnlinkedActiveOutPaymentsForSupplierAnyCategory(supplierId).stream()
                    .filter(p -> p.getCreatedAt() != null && adjDay.equals(p.getCreatedAt().toLocalDate()))
                    .collect(java.util.stream.Collectors.toList());
            // No payment that day means nothing to tag and no warning.
            if (sameDayCandidates.isEmpty()) continue;

            // The candidates must sum to the adjustment amount; anything else is left untouched.
            BigDecimal sameDaySum = sameDayCandidates.stream()
                    .map(p -> p.getBaseAmount() != null ? p.getBaseAmount() : BigDecimal.ZERO)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Payments with a null base amount add zero, and the whole same-day set must match; no
            // subset is tried. Example: adjustment 12.50 against payments 10.00 and 2.495 gives
            // 12.495, a gap of 0.005 within MATCH_EPSILON, so they are tagged; payments summing to
            // 12.00 leave a 0.50 gap and only log a warning.
            if (sameDaySum.subtract(adj.getAmount()).abs().compareTo(MATCH_EPSILON) > 0) {
                log.warn("FxSettlementCreditBackfillRunner: supplier {} FX_DIFFERENCE adjustment #{} "
                        + "(amount {}) has same-day unlinked credit summing to {} instead — skipping, needs manual review",
                        supplierId, adj.getId(), adj.getAmount(), sameDaySum);
                continue;
            }

            // Computed before the transaction from the same list, so the currency copy reflects
            // the whole candidate set, including payments already tagged.
            NativeCurrencyTotal nativeTotal = sumIfSingleCurrency(sameDayCandidates);
            // A one-element array serves as the counter because the transaction lambda can only
            // capture effectively final locals.
            int[] tagged = { 0 };
            transactionTemplate.executeWithoutResult(status -> {
                for (Payment p : sameDayCandidates) {
                    // Already-tagged payments still count toward the sum because the repository
                    // query takes any category, so a repeated boot still matches and simply tags
                    // nothing.
                    if (p.getPaymentCategory() == Payment.PaymentCategory.FX_SETTLEMENT) continue;
                    p.setPaymentCategory(Payment.PaymentCategory.FX_SETTLEMENT);
                    paymentRepository().save(p);
                    tagged[0]++;
                }
                // When the payments share one currency, copy it and the summed native amount onto
                // the adjustment; a mixed-currency set leaves the adjustment as it is.
                if (nativeTotal != null && !nativeTotal.currencyMode().equals(adj.getCurrencyMode())) {
                    // nativeTotal's mode is never null, so equals works even when the adjustment
                    // has no mode, which counts as different and gets written. The rate and
                    // display amount are rewritten only together with the mode, so an adjustment
                    // whose mode already matches keeps its stored rate and amount.
                    adj.setCurrencyMode(nativeTotal.currencyMode());
                    adj.setCurrencyRate(nativeTotal.currencyRate());
                    adj.setDisplayAmount(nativeTotal.amount());
                    supplierAdjustmentRepository().save(adj);
                }
            });
            // fixed counts newly tagged payments, not adjustments; an adjustment whose payments
            // were all tagged earlier adds 0 even if its currency was just written.
            fixed += tagged[0];
        }
        return fixed;
    }

    private int backfillClients() {
        int fixed = 0;
        // Mirrors backfillSuppliers with incoming payments and the sale link; the same-day rule,
        // the MATCH_EPSILON check and the currency copy are the same.
        for (com.landabex.backend.entity.ClientBalanceAdjustment adj : clientAdjustmentRepository().findAll()) {
            if (adj.getType() != com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE) continue;
            if (adj.getSaleId() != null) continue;
            if (adj.getClient() == null || adj.getAmount() == null || adj.getCreatedAt() == null) continue;

            Long clientId = adj.getClient().getId();
            java.time.LocalDate adjDay = adj.getCreatedAt().toLocalDate();

            // Unlinked active incoming payments of any category for this client, created the same
            // day as the adjustment.
            List<Payment> sameDayCandidates = paymentRepository()
                    .findUnlinkedActiveInPaymentsForClientAnyCategory(clientId).stream()
                    .filter(p -> p.getCreatedAt() != null && adjDay.equals(p.getCreatedAt().toLocalDate()))
                    .collect(java.util.stream.Collectors.toList());
            if (sameDayCandidates.isEmpty()) continue;

            BigDecimal sameDaySum = sameDayCandidates.stream()
                    .map(p -> p.getBaseAmount() != null ? p.getBaseAmount() : BigDecimal.ZERO)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Example: a client adjustment of 5.00 with one same-day payment of 5.01 differs by
            // exactly 0.01, which is not greater than MATCH_EPSILON, so it matches.
            if (sameDaySum.subtract(adj.getAmount()).abs().compareTo(MATCH_EPSILON) > 0) {
                log.warn("FxSettlementCreditBackfillRunner: client {} FX_DIFFERENCE adjustment #{} "
                        + "(amount {}) has same-day unlinked credit summing to {} instead — skipping, needs manual review",
                        clientId, adj.getId(), adj.getAmount(), sameDaySum);
                continue;
            }

            NativeCurrencyTotal nativeTotal = sumIfSingleCurrency(sameDayCandidates);
            int[] tagged = { 0 };
            // As on the supplier side, the tagging and the adjustment save commit or roll back
            // together, each adjustment in its own transaction.
            transactionTemplate.executeWithoutResult(status -> {
                for (Payment p : sameDayCandidates) {
                    if (p.getPaymentCategory() == Payment.PaymentCategory.FX_SETTLEMENT) continue;
                    p.setPaymentCategory(Payment.PaymentCategory.FX_SETTLEMENT);
                    paymentRepository().save(p);
                    tagged[0]++;
                }
                // Same currency copy as on the supplier side.
                if (nativeTotal != null && !nativeTotal.currencyMode().equals(adj.getCurrencyMode())) {
                    adj.setCurrencyMode(nativeTotal.currencyMode());
                    adj.setCurrencyRate(nativeTotal.currencyRate());
                    adj.setDisplayAmount(nativeTotal.amount());
                    clientAdjustmentRepository().save(adj);
                }
            });
            fixed += tagged[0];
        }
        return fixed;
    }

    /**
     * If every payment in {@code payments} has the same non-null {@code currencyMode}, returns the
     * summed native {@code totalAmount} together with that mode and the first payment's rate.
     * Otherwise (a missing or mixed mode, or no payments) returns {@code null}.
     */
    private NativeCurrencyTotal sumIfSingleCurrency(List<Payment> payments) {
        // Example: two payments in one mode with rates 1.5 and 1.6 and totals 10 and 5 give that
        // mode, rate 1.5 and amount 15; rates after the first are never compared. A null
        // totalAmount adds zero.
        String currencyMode = null;
        BigDecimal currencyRate = null;
        BigDecimal total = BigDecimal.ZERO;
        for (Payment p : payments) {
            // One payment without a mode sends the whole set back as null, even if all the others
            // agree.
            if (p.getCurrencyMode() == null) return null;
            if (currencyMode == null) {
                currencyMode = p.getCurrencyMode();
                currencyRate = p.getCurrencyRate();
            } else if (!currencyMode.equals(p.getCurrencyMode())) {
                return null;
            }
            total = total.add(p.getTotalAmount() != null ? p.getTotalAmount() : BigDecimal.ZERO);
        }
        // currencyMode stays null only for an empty list, which the callers never pass, since they
        // skip empty candidate sets.
        return currencyMode == null ? null : new NativeCurrencyTotal(currencyMode, currencyRate, total);
    }

    /**
     * Carries the shared mode, the first payment's rate and the summed native amount back to the
     * tagging step.
     */
    private record NativeCurrencyTotal(String currencyMode, BigDecimal currencyRate, BigDecimal amount) {}
}
