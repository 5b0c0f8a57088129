/*
 * Cleans up FX_SETTLEMENT payments left ACTIVE after a sale or purchase payment was cancelled with
 * a refund, under the desktop profile. run first checks a marker in app settings and a cheap count
 * of cancelled payments. It then runs fixClients followed by fixSuppliers. Each pass scans every
 * payment and picks cancelled ones whose cancel reason exactly matches its refund pattern. For
 * each such payment it cancels the siblings through PaymentService and posts an offsetting
 * FX-difference reversal through the matching balance-adjustment service. The marker is written
 * only when a pass reverses nothing, so a boot that fixed rows is followed by one more full pass
 * on the next boot.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.entity.ClientBalanceAdjustment;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.SupplierBalanceAdjustment;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.service.PaymentService;
import com.landabex.backend.service.impl.ClientBalanceAdjustmentServiceImpl;
import com.landabex.backend.service.impl.SupplierBalanceAdjustmentServiceImpl;

import java.math.BigDecimal;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Reverses ACTIVE FX_SETTLEMENT sibling payments left behind when a sale or purchase payment was
 * cancelled with a refund.
 *
 * <p>A cancelled payment qualifies when its cancel reason reads {@code "Sale #<k> cancelled —
 * refunded"} (client side) or {@code "Purchase #<k> cancelled — refunded"} (supplier side). Every
 * ACTIVE FX_SETTLEMENT sibling of the same client or supplier on the same payment date is then
 * cancelled, and a plain FX-difference reversal for its base amount is posted in the base currency.
 *
 * <p>Once a pass finds nothing to reverse (or there are no cancelled payments at all), a clean
 * marker is saved in the app settings and later boots skip the runner.
 */
@Slf4j
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 5)
@Profile("desktop")
@RequiredArgsConstructor
public class OrphanedFxSettlementSiblingReversalRunner implements CommandLineRunner {

    /** Cancel reason of a refunded sale cancellation; group 1 is the sale label. */
    private static final Pattern SALE_CANCEL_REASON =
            Pattern.compile("^(Sale #\\d+) cancelled — refunded$");

    /** Cancel reason of a refunded purchase cancellation; group 1 is the purchase label. */
    private static final Pattern PURCHASE_CANCEL_REASON =
            Pattern.compile("^(Purchase #\\d+) cancelled — refunded$");

    /** Marker saved once a pass finds nothing to reverse; its presence skips later boots. */
    static final String CLEAN_MARKER_KEY = "seeder.orphanedFxSettlement.clean";

    /**
     * These providers resolve the repository and services on each call through the private getters
     * instead of at construction.
     */
    private final ObjectProvider<PaymentRepository> paymentRepositoryProvider;
    private final ObjectProvider<PaymentService> paymentServiceProvider;
    private final ObjectProvider<ClientBalanceAdjustmentServiceImpl> clientBalanceAdjustmentServiceProvider;
    private final ObjectProvider<SupplierBalanceAdjustmentServiceImpl> supplierBalanceAdjustmentServiceProvider;
    /**
     * Supplies the base currency used for every reversal posting on both the client and supplier
     * side.
     */
    private final PackagedClientFeatures clientFeatures;
    private final JdbcTemplate jdbcTemplate;

    /**
     * Stores the clean marker under CLEAN_MARKER_KEY.
     */
    private final AppSettingRepository appSettingRepository;

    private PaymentRepository paymentRepository() {
        return paymentRepositoryProvider.getObject();
    }

    private PaymentService paymentService() {
        return paymentServiceProvider.getObject();
    }

    private ClientBalanceAdjustmentServiceImpl clientBalanceAdjustmentService() {
        return clientBalanceAdjustmentServiceProvider.getObject();
    }

    private SupplierBalanceAdjustmentServiceImpl supplierBalanceAdjustmentService() {
        return supplierBalanceAdjustmentServiceProvider.getObject();
    }

    /**
     * True when the payments table has any CANCELLED row, or the probe cannot be read (false
     * positive keeps the fixes running).
     */
    private boolean hasCancelledPayments() {
        try {
            Integer count = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM payments WHERE status = 'CANCELLED'", Integer.class);
            // A count of 0 returns false, and run then saves the marker without scanning any
            // payment.
            return count == null || count > 0;
        } catch (DataAccessException e) {
            log.debug("OrphanedFxSettlementSiblingReversalRunner: pre-check unavailable ({}) — continuing",
                    e.getMessage());
            return true;
        }
    }

    @Override
    public void run(String... args) {
        // Only the presence of the setting is checked, not its value, so deleting the setting lets
        // the runner run again on the next boot.
        if (appSettingRepository.findById(CLEAN_MARKER_KEY).isPresent()) {
            log.debug("OrphanedFxSettlementSiblingReversalRunner: clean marker present — skipping.");
            return;
        }
        if (!hasCancelledPayments()) {
            // With no cancelled payments there can be no orphaned sibling, so the runner marks
            // itself clean at once.
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
            return;
        }
        // Neither pass catches exceptions, so a failure in fixClients ends the run before
        // fixSuppliers and leaves the marker unwritten. Each pass returns the number of sibling
        // payments it reversed.
        int clientFixed = fixClients();
        int supplierFixed = fixSuppliers();
        // The marker is saved only when both passes reversed nothing. A pass that did reverse
        // siblings leaves the check for the next boot.
        if (clientFixed <= 0 && supplierFixed <= 0) {
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
        } else {
            log.info("OrphanedFxSettlementSiblingReversalRunner: reversed {} client + {} supplier orphaned FX_SETTLEMENT sibling payment(s)",
                    clientFixed, supplierFixed);
        }
    }

    private int fixClients() {
        int fixed = 0;
        // Loads every payment and filters in memory. fixSuppliers repeats this scan separately.
        for (Payment cancelled : paymentRepository().findAll()) {
            // The client and payment date are both required because the sibling lookup is keyed on
            // them.
            if (cancelled.getStatus() != Payment.PaymentStatus.CANCELLED
                    || cancelled.getClient() == null
                    || cancelled.getPaymentDate() == null) {
                continue;
            }
            // A null reason becomes an empty string, which never matches. The pattern is anchored,
            // so "Sale #12 cancelled — refunded" matches with group "Sale #12", but "Sale #12
            // cancelled" or any trailing text does not.
            Matcher m = SALE_CANCEL_REASON.matcher(cancelled.getCancelReason() != null ? cancelled.getCancelReason() : "");
            if (!m.matches()) {
                continue;
            }
            Long clientId = cancelled.getClient().getId();
            // Siblings are looked up by the client id and the cancelled payment's date. An empty
            // list moves on to the next cancelled payment.
            List<Payment> siblings = paymentRepository().findActiveFxSettlementSiblingForClient(
                    clientId, cancelled.getPaymentDate());
            if (siblings.isEmpty()) {
                continue;
            }

            String label = m.group(1);
            // For example, "Sale #12" gives "Sale #12 cancelled — FX settlement reversed
            // (backfill)", which is used for both the cancellation and the adjustment.
            String reason = label + " cancelled — FX settlement reversed (backfill)";
            for (Payment sibling : siblings) {
                // The base amount is read before cancel, so the reversal posts the sibling's
                // amount as it stood when active.
                BigDecimal amount = sibling.getBaseAmount();
                paymentService().cancel(sibling.getId(), reason, null);
                // Client-side reversals post as CREDIT in the base currency, while the supplier
                // pass posts DEBIT.
                clientBalanceAdjustmentService().postPlainFxDifferenceReversal(
                        clientId, amount, ClientBalanceAdjustment.Direction.CREDIT,
                        clientFeatures.getBaseCurrency(), reason);
                log.info("OrphanedFxSettlementSiblingReversalRunner: client {} — reversed orphaned FX_SETTLEMENT payment #{} ({}) from {}",
                        clientId, sibling.getId(), amount, label);
                // Counts siblings rather than cancelled payments, so one refunded sale with two
                // siblings adds 2.
                fixed++;
            }
        }
        return fixed;
    }

    /**
     * Mirrors fixClients for suppliers, matching purchase refund reasons and posting supplier
     * adjustments instead.
     */
    private int fixSuppliers() {
        int fixed = 0;
        for (Payment cancelled : paymentRepository().findAll()) {
            if (cancelled.getStatus() != Payment.PaymentStatus.CANCELLED
                    || cancelled.getSupplier() == null
                    || cancelled.getPaymentDate() == null) {
                continue;
            }
            Matcher m = PURCHASE_CANCEL_REASON.matcher(cancelled.getCancelReason() != null ? cancelled.getCancelReason() : "");
            if (!m.matches()) {
                continue;
            }
            Long supplierId = cancelled.getSupplier().getId();
            List<Payment> siblings = paymentRepository().findActiveFxSettlementSiblingForSupplier(
                    supplierId, cancelled.getPaymentDate());
            if (siblings.isEmpty()) {
                continue;
            }

            String label = m.group(1);
            String reason = label + " cancelled — FX settlement reversed (backfill)";
            for (Payment sibling : siblings) {
                BigDecimal amount = sibling.getBaseAmount();
                paymentService().cancel(sibling.getId(), reason, null);
                // Supplier-side reversals use DEBIT, the opposite direction to the client pass.
                supplierBalanceAdjustmentService().postPlainFxDifferenceReversal(
                        supplierId, amount, SupplierBalanceAdjustment.Direction.DEBIT,
                        clientFeatures.getBaseCurrency(), reason);
                log.info("OrphanedFxSettlementSiblingReversalRunner: supplier {} — reversed orphaned FX_SETTLEMENT payment #{} ({}) from {}",
                        supplierId, sibling.getId(), amount, label);
                fixed++;
            }
        }
        return fixed;
    }

}
