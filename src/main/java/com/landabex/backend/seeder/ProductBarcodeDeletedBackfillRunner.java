package com.landabex.backend.seeder;

import com.landabex.backend.entity.Product;
import com.landabex.backend.repository.ProductRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Idempotent startup repair for barcodes of soft-deleted products.
 *
 * <p>Appends {@code __deleted_<id>} to the barcode of every soft-deleted
 * product whose barcode does not carry that suffix yet, freeing the code for
 * reuse. A second run finds no un-suffixed deleted rows and does nothing.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 11)
@Profile("desktop")
@RequiredArgsConstructor
public class ProductBarcodeDeletedBackfillRunner implements CommandLineRunner {

    private static final String SUFFIX_MARKER = "__deleted_";

    private final ProductRepository productRepository;

    @Override
    @Transactional
    public void run(String... args) {
        // Deleted rows with a barcode; already-suffixed ones are skipped so re-runs are no-ops.
        List<Product> pending = productRepository.findByDeletedTrueAndBarcodeIsNotNull().stream()
                .filter(p -> !p.getBarcode().contains(SUFFIX_MARKER))
                .toList();

        if (pending.isEmpty()) {
            log.debug("Deleted-product barcode backfill: nothing to fix.");
            return;
        }

        for (Product product : pending) {
            product.setBarcode(product.getBarcode() + SUFFIX_MARKER + product.getId());
        }

        productRepository.saveAll(pending);
        log.info("Deleted-product barcode backfill: freed {} barcode(s) held by soft-deleted product(s)",
                pending.size());
    }
}
