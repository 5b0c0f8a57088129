package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Correction runner that re-derives {@code totalAmount} of sales and purchases
 * from their {@code baseAmount}.
 *
 * Scope: every sale/purchase with a non-null {@code baseAmount} whose stored
 * {@code totalAmount} differs from {@code baseToDisplay(baseAmount, baseCurrency,
 * currencyMode, currencyRate)} by any non-zero amount. Rows where they already
 * match exactly are left untouched (no unconditional rewrite). Each row is
 * fixed in its own transaction.
 *
 * Desktop profile only. Re-running after everything is fixed finds nothing
 * mismatched and no-ops.
 */
@Component
@Slf4j
@Order(Integer.MAX_VALUE - 13)
@Profile("desktop")
@RequiredArgsConstructor
public class TotalAmountDustBackfillRunner implements CommandLineRunner {

    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final PackagedClientFeatures clientFeatures;
    private final TransactionTemplate transactionTemplate;

    @Override
    public void run(String... args) {
        String base = clientFeatures.getBaseCurrency();
        AtomicInteger salesFixed = new AtomicInteger(0);
        AtomicInteger purchasesFixed = new AtomicInteger(0);

        for (Sale sale : saleRepository.findAll()) {
            if (sale.getBaseAmount() == null) continue;
            transactionTemplate.executeWithoutResult(status -> {
                BigDecimal correct = CurrencyConverter.baseToDisplay(
                        sale.getBaseAmount(), base, sale.getCurrencyMode(), sale.getCurrencyRate());
                BigDecimal current = sale.getTotalAmount() != null ? sale.getTotalAmount() : BigDecimal.ZERO;
                if (current.compareTo(correct) != 0) {
                    sale.setTotalAmount(correct);
                    saleRepository.save(sale);
                    salesFixed.incrementAndGet();
                }
            });
        }
        for (Purchase purchase : purchaseRepository.findAll()) {
            if (purchase.getBaseAmount() == null) continue;
            transactionTemplate.executeWithoutResult(status -> {
                BigDecimal correct = CurrencyConverter.baseToDisplay(
                        purchase.getBaseAmount(), base, purchase.getCurrencyMode(), purchase.getCurrencyRate());
                BigDecimal current = purchase.getTotalAmount() != null ? purchase.getTotalAmount() : BigDecimal.ZERO;
                if (current.compareTo(correct) != 0) {
                    purchase.setTotalAmount(correct);
                    purchaseRepository.save(purchase);
                    purchasesFixed.incrementAndGet();
                }
            });
        }

        if (salesFixed.get() > 0 || purchasesFixed.get() > 0) {
            log.info("TotalAmountDustBackfillRunner: corrected {} sale(s), {} purchase(s)",
                    salesFixed.get(), purchasesFixed.get());
        } else {
            log.debug("TotalAmountDustBackfillRunner: nothing to fix.");
        }
    }
}
