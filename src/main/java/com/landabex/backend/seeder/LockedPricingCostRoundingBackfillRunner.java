package com.landabex.backend.seeder;

import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Product;
import com.landabex.backend.repository.ProductRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Set;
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
 * Repairs products priced in a currency other than the base currency whose {@code costPrice}
 * carries a tiny rounding residual.
 *
 * <p>A product is corrected only if all of these hold:
 * <ul>
 *   <li>it is not deleted and has a pricing currency different from the base currency and a cost price;</li>
 *   <li>no {@code COST_ADJUSTMENT} journal entry references it;</li>
 *   <li>the stored {@code costPrice} differs from its rounded value (whole units for SYP/SYP_OLD,
 *       cents otherwise) by a positive amount of at most {@code 0.01} (whole units) or
 *       {@code 0.0001} (cents).</li>
 * </ul>
 * The rounded {@code costPrice} is saved in its own transaction; journals are not touched.
 *
 * <p>Idempotent: once a product's {@code costPrice} is at the rounded value the difference is zero,
 * so a second boot touches nothing.
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 12)
@Profile("desktop")
@RequiredArgsConstructor
@Slf4j
public class LockedPricingCostRoundingBackfillRunner implements CommandLineRunner {

    private static final BigDecimal WHOLE_UNIT_EPSILON = new BigDecimal("0.01");
    private static final BigDecimal CENT_EPSILON = new BigDecimal("0.0001");

    private final ProductRepository productRepository;
    private final JournalEntryRepository journalEntryRepository;
    private final PackagedClientFeatures clientFeatures;
    private final TransactionTemplate transactionTemplate;

    @Override
    public void run(String... args) {
        String base = clientFeatures.getBaseCurrency();
        Set<Long> costAdjustedProductIds = journalEntryRepository.findReferenceIdsByType(ReferenceType.COST_ADJUSTMENT);
        AtomicInteger fixed = new AtomicInteger(0);

        for (Product product : productRepository.findAll()) {
            if (product.isDeleted()) continue;
            String pricingCurrency = product.getPricingCurrency();
            // Guard: only products priced in a non-base currency are considered.
            if (pricingCurrency == null || pricingCurrency.equals(base)) continue;
            if (product.getCostPrice() == null) continue;
            // Guard 1: skip products referenced by a COST_ADJUSTMENT journal entry.
            if (costAdjustedProductIds.contains(product.getId())) continue;

            BigDecimal current = product.getCostPrice();
            boolean wholeUnit = "SYP".equals(pricingCurrency) || "SYP_OLD".equals(pricingCurrency);
            BigDecimal rounded = wholeUnit
                    ? current.setScale(0, RoundingMode.HALF_UP)
                    : current.setScale(2, RoundingMode.HALF_UP);
            BigDecimal epsilon = wholeUnit ? WHOLE_UNIT_EPSILON : CENT_EPSILON;

            // Guard 2: non-zero residual no larger than the epsilon.
            BigDecimal diff = current.subtract(rounded).abs();
            if (diff.signum() <= 0 || diff.compareTo(epsilon) > 0) continue;

            // Corrective set; no journal is touched.
            transactionTemplate.executeWithoutResult(status -> {
                product.setCostPrice(rounded);
                productRepository.save(product);
            });
            log.info("LockedPricingCostRoundingBackfillRunner: product {} costPrice {} -> {} {}",
                    product.getId(), current, rounded, pricingCurrency);
            fixed.incrementAndGet();
        }

        if (fixed.get() > 0) {
            log.info("LockedPricingCostRoundingBackfillRunner: corrected {} product(s)", fixed.get());
        } else {
            log.debug("LockedPricingCostRoundingBackfillRunner: nothing to fix.");
        }
    }
}
