/*
 * For sale #34 of client #20, this runner zeroes the paid amount of each active return whose paid
 * amount lies strictly between zero and its base, then re-posts the return's journal, under the
 * desktop profile. The run method checks the marker, loads the sale over JDBC, and compares its
 * base and paid amounts through matches. It then corrects each qualifying return in its own
 * TransactionTemplate call, using the SaleRepository and AccountingService obtained from their
 * providers. A missing sale records "n/a" and a state with no qualifying return records "1". A
 * fingerprint mismatch, an unreadable table or a completed correction all leave the marker absent,
 * so the checks repeat on the next boot.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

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
 * Removes the partial cash refund stamped on the returns of sale #34 (client #20).
 *
 * The sale is only touched when its base and paid amounts match the expected
 * fingerprint. Each active return carrying a partial cash refund gets its paid
 * amount set to zero (base and display currency) and its journal re-posted, each
 * in its own transaction. The clean marker is written once no such return is left.
 */
@Slf4j
@Component
@Profile("desktop")
@RequiredArgsConstructor
@Order(Ordered.LOWEST_PRECEDENCE - 2)
public class Sale34ReturnPhantomCashRefundFixer implements CommandLineRunner {

    /**
     * The sale must also be of type SALE, ACTIVE and owned by CLIENT_ID; otherwise the query below
     * returns no rows.
     */
    private static final long ORIGINAL_SALE_ID = 34L;
    /** The client the original sale must belong to. */
    private static final long CLIENT_ID = 20L;
    /** Invoice identity fingerprint. */
    private static final BigDecimal EXPECTED_BASE = new BigDecimal("772.60");
    /** Paid amount the original sale must carry. */
    private static final BigDecimal EXPECTED_PAID = new BigDecimal("300.00");
    /** Absorbs half-up rounding at 2dp and nothing more. */
    private static final BigDecimal FINGERPRINT_TOLERANCE = new BigDecimal("0.005");

    /**
     * Holds "n/a" when the sale is absent or "1" when no qualifying return remains; any value
     * stops later runs.
     */
    static final String CLEAN_MARKER_KEY = "seeder.sale34PhantomRefund.clean";

    /** Lazy lookup of the repository. */
    private final ObjectProvider<SaleRepository> saleRepositoryProvider;
    /**
     * getObject is called only inside the per-return transaction, so these beans are resolved only
     * when a return is actually corrected.
     */
    private final ObjectProvider<AccountingService> accountingServiceProvider;
    /**
     * Supplies the base currency code passed to the display conversion of the zeroed paid amount.
     */
    private final PackagedClientFeatures clientFeatures;
    private final TransactionTemplate transactionTemplate;
    private final JdbcTemplate jdbcTemplate;
    private final AppSettingRepository appSettingRepository;

    @Override
    public void run(String... args) {
        // Any marker value, including "n/a", ends the run here.
        if (appSettingRepository.findById(CLEAN_MARKER_KEY).isPresent()) {
            log.debug("Sale34ReturnPhantomCashRefundFixer: clean marker present — skipping.");
            return;
        }

        Map<String, Object> original;
        try {
            // The type, status and client filters make a sale at this id that belongs to another
            // client, or has been cancelled, look the same as a missing one.
            List<Map<String, Object>> rows = jdbcTemplate.queryForList(
                    "SELECT base_amount, paid_amount FROM sales " +
                            "WHERE id = ? AND type = 'SALE' AND status = 'ACTIVE' AND client_id = ?",
                    ORIGINAL_SALE_ID, CLIENT_ID);
            // Once "n/a" is saved, this sale is never checked again, even if a matching row
            // appears later.
            if (rows.isEmpty()) {
                // The sale does not exist here: mark the repair as not applicable.
                appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "n/a"));
                return;
            }
            original = rows.get(0);
        } catch (DataAccessException e) {
            log.debug("Sale34ReturnPhantomCashRefundFixer: sales table not queryable yet — skipping this boot: {}",
                    e.getMessage());
            // No marker is written, so the lookup is repeated on the next boot.
            return;
        }

        // Both figures must fall within 0.005 of the expected values. For example, a stored
        // 772.604 matches, while 772.61 does not. A mismatch saves no marker, so this check
        // repeats on every boot.
        if (!matches(original.get("base_amount"), EXPECTED_BASE)
                || !matches(original.get("paid_amount"), EXPECTED_PAID)) {
            // A different sale under this id: leave it alone.
            log.warn("Sale34ReturnPhantomCashRefundFixer: sale #{} does not match the expected fingerprint "
                            + "(base {} / paid {}, expected {} / {}) — no changes made.",
                    ORIGINAL_SALE_ID, original.get("base_amount"), original.get("paid_amount"),
                    EXPECTED_BASE.toPlainString(), EXPECTED_PAID.toPlainString());
            return;
        }

        // Active returns of the sale whose paid amount is a partial cash refund.
        List<Long> phantomReturnIds = jdbcTemplate.queryForList(
                "SELECT id FROM sales WHERE original_sale_id = ? AND type = 'RETURN' " +
                        "AND status = 'ACTIVE' " +
                        "AND paid_amount IS NOT NULL AND paid_amount > 0.0001 " +
                        "AND paid_amount < base_amount - 0.0001 " +
                        "ORDER BY id",
                Long.class, ORIGINAL_SALE_ID);
        // A return qualifies only when its paid amount is above 0.0001 and more than 0.0001 below
        // its base. For example, base 100 with paid 40 is corrected, but paid 0 or paid 100 is
        // left alone.
        if (phantomReturnIds.isEmpty()) {
            log.debug("Sale34ReturnPhantomCashRefundFixer: no return on sale #{} carries a partial cash refund "
                    + "— nothing to correct.", ORIGINAL_SALE_ID);
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
            return;
        }

        // The base currency is read once and shared by every return in the loop.
        final String base = clientFeatures.getBaseCurrency();
        BigDecimal cashPutBack = BigDecimal.ZERO;
        int corrected = 0;
        // Returns are processed one at a time in ascending id order; a failure on one does not
        // stop the rest.
        for (Long returnId : phantomReturnIds) {
            try {
                // The callback's return value becomes refunded once the transaction commits; an
                // exception rolls back only this return's changes.
                BigDecimal refunded = transactionTemplate.execute(status -> {
                    Sale ret = saleRepositoryProvider.getObject().findById(returnId).orElse(null);
                    // A return that is gone by now contributes zero but is still counted as
                    // corrected.
                    if (ret == null) return BigDecimal.ZERO;
                    BigDecimal was = ret.getPaidAmount() != null ? ret.getPaidAmount() : BigDecimal.ZERO;
                    // Zero the paid amount in base and in display currency together.
                    ret.setPaidAmount(BigDecimal.ZERO);
                    // The display amount is converted with the return's own currency mode and rate
                    // and held to 4 decimal places, so it stays in step with the zeroed base
                    // amount.
                    ret.setPaidAmountDisplay(
                            CurrencyConverter.baseToDisplay(BigDecimal.ZERO, base,
                                    ret.getCurrencyMode(), ret.getCurrencyRate())
                                    .setScale(4, RoundingMode.HALF_UP));
                    // The flush sends the update to the database inside this transaction before
                    // handleSaleAmended is called.
                    saleRepositoryProvider.getObject().saveAndFlush(ret);
                    // Re-post the return's journal entries for the new amounts.
                    accountingServiceProvider.getObject().handleSaleAmended(returnId);
                    return was;
                });
                // The paid amounts removed are summed for the log; for example, returns that
                // carried 50 and 25 give 75.
                cashPutBack = cashPutBack.add(refunded != null ? refunded : BigDecimal.ZERO);
                corrected++;
            } catch (Exception e) {
                // Per-return isolation; a failed correction is retried on the next boot.
                log.error("Sale34ReturnPhantomCashRefundFixer: return #{} could not be corrected: {}",
                        returnId, e.getMessage(), e);
            }
        }

        // No marker here: it is written on a later boot once no such return is found.
        if (corrected == phantomReturnIds.size()) {
            // Even when every return is corrected, the marker waits for the next boot, when the
            // selection query comes back empty.
            log.info("Sale34ReturnPhantomCashRefundFixer: corrected {} return(s) on sale #{} — {} of cash refund "
                            + "that never left the drawer removed; client #{}'s debt drops by the same amount.",
                    corrected, ORIGINAL_SALE_ID, cashPutBack.toPlainString(), CLIENT_ID);
        } else {
            log.warn("Sale34ReturnPhantomCashRefundFixer: corrected {} of {} return(s) on sale #{} — "
                            + "retrying the rest on the next boot.",
                    corrected, phantomReturnIds.size(), ORIGINAL_SALE_ID);
        }
    }

    /**
     * A null stored value never matches. Non-BigDecimal values are parsed from their string form;
     * for example, a Double 772.6 becomes "772.6" and then 772.6.
     */
    private boolean matches(Object stored, BigDecimal expected) {
        if (stored == null) return false;
        BigDecimal value = (stored instanceof BigDecimal bd) ? bd : new BigDecimal(stored.toString());
        return value.subtract(expected).abs().compareTo(FINGERPRINT_TOLERANCE) <= 0;
    }
}
