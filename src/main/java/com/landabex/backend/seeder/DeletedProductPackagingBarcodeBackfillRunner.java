/*
 * At desktop startup, loads packagings of soft-deleted products that still have a barcode, keeps
 * those not yet marked, rewrites each barcode with the marker plus its own id, and saves them all
 * in one transaction.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.repository.ProductPackagingRepository;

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
 * Backfill that frees the barcodes of packagings belonging to soft-deleted products,
 * by appending {@code __deleted_<packagingId>} to each such barcode.
 *
 * Idempotent: barcodes that already contain the suffix marker are skipped, so
 * re-running it never double-suffixes.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 14)
@Profile("desktop")
@RequiredArgsConstructor
public class DeletedProductPackagingBarcodeBackfillRunner implements CommandLineRunner {

    private static final String SUFFIX_MARKER = "__deleted_";

    private final ProductPackagingRepository productPackagingRepository;

    @Transactional
    @Override
    public void run(String... args) {
        // The repository query already excludes null barcodes, so the in-memory contains check
        // cannot hit null.
        List<ProductPackaging> pending = productPackagingRepository
                .findByProductDeletedTrueAndBarcodeIsNotNull().stream()
                .filter(pk -> !pk.getBarcode().contains(SUFFIX_MARKER))
                .toList();
        if (pending.isEmpty()) {
            log.debug("Deleted-product packaging barcode backfill: nothing to fix.");
            return;
        }
        for (ProductPackaging packaging : pending) {
            // Example: barcode "123" on packaging id 7 becomes "123__deleted_7"; the id keeps two
            // deleted packagings that shared a barcode from colliding.
            packaging.setBarcode(packaging.getBarcode() + SUFFIX_MARKER + packaging.getId());
        }
        // Saved together, so an exception from this call rolls back every rename in this run.
        productPackagingRepository.saveAll(pending);
        log.info("Deleted-product packaging barcode backfill: freed {} barcode(s) held by "
                + "soft-deleted product(s)' packagings", pending.size());
    }
}
