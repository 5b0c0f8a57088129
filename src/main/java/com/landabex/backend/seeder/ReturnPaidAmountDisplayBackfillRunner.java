/*
 * A startup runner for the "desktop" profile that rewrites the display-currency paid amount of
 * active sale returns. Its order value sits three below the lowest precedence, so it runs after
 * runners that have smaller order values. `run` first checks the clean marker, then uses a raw SQL
 * count so an empty case can store the marker without loading rows. Otherwise it walks every
 * active return id and fixes each row in its own transaction, writing the marker only when a full
 * pass changes nothing.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.AppSetting;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.AppSettingRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.atomic.AtomicInteger;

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
 * Backfill for the {@code paidAmountDisplay} of active sale <i>returns</i>.
 *
 * <p>The display amount is recomputed from the base-currency paid amount via
 * {@code CurrencyConverter.baseToDisplay} and rewritten where it differs from the
 * stored value by more than {@link #EPSILON}.
 *
 * <p>Guarded by an {@code app_settings} clean marker that is stored once nothing
 * is left to fix.
 */
@Component
@Profile("desktop")
@Order(Ordered.LOWEST_PRECEDENCE - 3)
@Slf4j
@RequiredArgsConstructor
public class ReturnPaidAmountDisplayBackfillRunner implements CommandLineRunner {

    /** Rounding-drift tolerance: only rewrite rows that are visibly off. */
    private static final BigDecimal EPSILON = new BigDecimal("0.01");

    /**
     * Only the presence of this settings row is checked; its value is never read.
     */
    static final String CLEAN_MARKER_KEY = "seeder.returnPaidAmountDisplay.clean";

    /**
     * Resolved through `ObjectProvider` on each call instead of being held from construction.
     */
    private final ObjectProvider<SaleRepository> saleRepositoryProvider;
    private final PackagedClientFeatures clientFeatures;
    private final TransactionTemplate transactionTemplate;
    /**
     * Used only for the `COUNT` pre-check, which reads the `sales` table directly instead of going
     * through the repository.
     */
    private final JdbcTemplate jdbcTemplate;
    private final AppSettingRepository appSettingRepository;

    private SaleRepository saleRepository() {
        return saleRepositoryProvider.getObject();
    }

    /** Cheap pre-check so a database with no returns doesn't load the whole table. */
    private boolean hasActiveReturns() {
        try {
            Integer count = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM sales WHERE status = 'ACTIVE' "
                  + "AND type IN ('RETURN', 'REFUND')", Integer.class);
            // A null count is treated as "returns may exist" so the marker is not stored by
            // mistake; a count of 0 returns false and lets `run` store the marker at once.
            return count == null || count > 0;
        } catch (DataAccessException e) {
            // If the pre-check itself fails we can't tell — fall through and let
            // the normal path run rather than wrongly marking the database clean.
            log.debug("ReturnPaidAmountDisplayBackfillRunner: pre-check unavailable ({}) — continuing",
                    e.getMessage());
            return true;
        }
    }

    @Override
    public void run(String... args) {
        if (appSettingRepository.findById(CLEAN_MARKER_KEY).isPresent()) {
            log.debug("ReturnPaidAmountDisplayBackfillRunner: clean marker present — skipping.");
            return;
        }
        if (!hasActiveReturns()) {
            // No matching returns: the marker is stored without loading any rows or opening
            // per-row transactions.
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
            return;
        }

        String base = clientFeatures.getBaseCurrency();
        AtomicInteger fixed = new AtomicInteger(0);

        for (Long returnId : saleRepository().findAllActiveReturnIds()) {
            // Each return is loaded, checked and saved in its own transaction, so corrections
            // already committed stay even if a later row throws.
            transactionTemplate.executeWithoutResult(status -> {
                Sale sale = saleRepository().findById(returnId).orElse(null);
                // A return deleted between listing the ids and loading it is skipped.
                if (sale == null) return;

                // Cash refunded in base currency; falls back to the base amount.
                BigDecimal cashRefunded = sale.getPaidAmount() != null
                        ? sale.getPaidAmount() : sale.getBaseAmount();
                // With neither a paid amount nor a base amount there is nothing to convert, so the
                // row is left as it is.
                if (cashRefunded == null) return;

                // The converted value is rounded to 4 places, half up, before it is compared, so
                // that very small conversion noise alone does not count as a difference.
                BigDecimal correctDisplay = CurrencyConverter.baseToDisplay(
                        cashRefunded,
                        base,
                        sale.getCurrencyMode(),
                        sale.getCurrencyRate()
                ).setScale(4, RoundingMode.HALF_UP);

                // A missing display value counts as zero, so any correct display value above 0.01
                // gets written.
                BigDecimal current = sale.getPaidAmountDisplay() != null
                        ? sale.getPaidAmountDisplay() : BigDecimal.ZERO;

                // Only touch rows that differ by more than EPSILON.
                if (current.subtract(correctDisplay).abs().compareTo(EPSILON) > 0) {
                    // Example: stored 12.48 against a correct 12.5049 differs by 0.0249 and is
                    // rewritten, while stored 12.50 differs by 0.0049 and is left; a difference of
                    // exactly 0.01 is also left.
                    sale.setPaidAmountDisplay(correctDisplay);
                    saleRepository().save(sale);
                    fixed.incrementAndGet();
                }
            });
        }

        // A pass that corrected rows leaves the marker unset, so the next start checks again and
        // marks clean only once nothing changes.
        if (fixed.get() > 0) {
            log.info("ReturnPaidAmountDisplayBackfillRunner: corrected {} return(s)", fixed.get());
        } else {
            log.debug("ReturnPaidAmountDisplayBackfillRunner: nothing to fix.");
            appSettingRepository.save(new AppSetting(CLEAN_MARKER_KEY, "1"));
        }
    }
}
