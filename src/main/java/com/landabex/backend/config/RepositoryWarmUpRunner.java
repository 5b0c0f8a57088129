/*
 * Once startup completes, a single daemon thread at minimum priority asks the bean factory for
 * each name in a fixed list. This creates lazily defined repositories ahead of their first use. It
 * counts successes, logs failures at debug level, and reports the count and elapsed time. The
 * event listener itself returns at once and does not delay readiness handling.
 */
package com.landabex.backend.config;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Builds a fixed set of commonly used repositories in the background once the
 * application is ready, so their (lazy) construction cost is not paid on the
 * first request. Beans that cannot be obtained are skipped.
 */
@Slf4j
@Component
public class RepositoryWarmUpRunner {

    /** Repository bean names to build, in order. */
    private static final List<String> WARM_BEANS = List.of(
            "saleRepository",
            "paymentRepository",
            "productRepository",
            "purchaseRepository",
            "journalEntryLineRepository",
            "journalEntryRepository",
            "expenseRepository",
            "stockAdjustmentRepository",
            "saleItemRepository",
            "packagingPriceRepository",
            "shareholderTransactionRepository",
            "clientRepository",
            "supplierRepository"
    );

    /**
     * Beans are looked up by name, so the class holds no compile-time reference to any repository
     * type.
     */
    private final BeanFactory beanFactory;

    public RepositoryWarmUpRunner(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    /** Hands the work to a low-priority daemon thread. */
    @EventListener(ApplicationReadyEvent.class)
    public void warmUp() {
        Thread worker = new Thread(this::buildQuietly, "daman-repo-warmup");
        // A daemon thread never keeps the JVM alive when the application shuts down.
        worker.setDaemon(true);
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    private void buildQuietly() {
        long startedAt = System.currentTimeMillis();
        int built = 0;
        for (String beanName : WARM_BEANS) {
            try {
                // The returned instance is discarded; only the creation this call triggers
                // matters, and an already-created bean is simply returned.
                beanFactory.getBean(beanName);
                built++;
            } catch (Exception e) {
                log.debug("Repository warm-up skipped '{}': {}", beanName, e.getMessage());
            }
        }
        log.info("Repository warm-up: built {} of {} repository proxies in {} ms (background)",
                built, WARM_BEANS.size(), System.currentTimeMillis() - startedAt);
    }
}
