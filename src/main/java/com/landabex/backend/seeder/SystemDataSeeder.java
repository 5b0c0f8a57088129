/*
 * On every boot, under any profile, this seeder ensures that an active system product exists and
 * that its category is active and marked as system. The run method opens a transaction and calls
 * seed, which returns early when two JDBC counts show nothing to repair. Otherwise
 * seedUsingRepositories takes one of three paths. It repairs the category found by name when an
 * active system product exists. It undeletes a soft-deleted system product together with its own
 * category. Failing both, it finds or creates the category and creates the product with one
 * default packaging. The repositories are resolved through their providers only when one of these
 * paths is taken.
 */
package com.landabex.backend.seeder;

import com.landabex.backend.entity.Category;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.ProductPackaging;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.repository.ProductRepository;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Idempotent seeder for the permanent "General Sale" system product.
 *
 * Runs on every boot. Pre-checks with a cheap JDBC COUNT(*) query before
 * touching any repository; only if the pre-check says work is needed does it
 * enter the repository path.
 */
@Slf4j
@Component
@Order(10)
@RequiredArgsConstructor
public class SystemDataSeeder implements CommandLineRunner {

    /**
     * The same name drives both the JDBC pre-check and findByName; if it is changed, a category
     * under the old name is no longer found, and the create path makes a new one.
     */
    static final String SYSTEM_CATEGORY_NAME = "System / نظام";

    private final ObjectProvider<ProductRepository>         productRepositoryProvider;
    private final ObjectProvider<CategoryRepository>        categoryRepositoryProvider;
    private final ObjectProvider<ProductPackagingRepository> productPackagingRepositoryProvider;
    private final JdbcTemplate jdbcTemplate;

    /**
     * Each call fetches the bean from its provider at that moment rather than holding it in a
     * field.
     */
    private ProductRepository         productRepository()         { return productRepositoryProvider.getObject(); }
    private CategoryRepository        categoryRepository()        { return categoryRepositoryProvider.getObject(); }
    private ProductPackagingRepository productPackagingRepository() { return productPackagingRepositoryProvider.getObject(); }

    /**
     * The transaction applies only when seed is entered through run, because seed itself carries
     * no annotation.
     */
    @Override
    @Transactional
    public void run(String... args) {
        seed();
    }

    public void seed() {
        // Reaching the repository code depends only on the pre-check; nothing else here stops it.
        if (nothingToDo()) return;
        seedUsingRepositories();
    }

    /**
     * Fast JDBC pre-check.
     * Returns true only if the DB state is ALREADY correct (no work needed).
     */
    private boolean nothingToDo() {
        try {
            // Number of active (not deleted) system products
            Integer activeSystemProducts = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM products WHERE system = TRUE AND deleted = FALSE",
                    Integer.class);

            // A null or zero count means work is needed, so the category query is skipped.
            if (activeSystemProducts == null || activeSystemProducts == 0) return false;

            // Ensure category is also active & system
            Integer categoriesNeedingRepair = jdbcTemplate.queryForObject(
                    "SELECT COUNT(*) FROM categories WHERE name = ? AND (deleted <> FALSE OR system = FALSE)",
                    Integer.class, SYSTEM_CATEGORY_NAME);

            // A count of 0 also covers the case where no category by that name exists. So one
            // active system product plus no such category is treated as nothing to do, while a
            // single deleted or non-system category triggers the repair path.
            return categoriesNeedingRepair != null && categoriesNeedingRepair == 0;
        } catch (DataAccessException e) {
            // Any query failure falls back to the repository path rather than skipping it.
            log.debug("SystemDataSeeder: fast pre-check unavailable ({}) — running the full check", e.getMessage());
            return false;
        }
    }

    private void seedUsingRepositories() {
        // Check for an existing ACTIVE system-product (deleted=FALSE, system=TRUE)
        if (productRepository().existsBySystemTrueAndDeletedFalse()) {
            // Product exists — just ensure its category is also active & system
            categoryRepository().findByName(SYSTEM_CATEGORY_NAME).ifPresent(cat -> {
                // The category is saved and logged only when one of its two flags actually
                // changed.
                boolean changed = false;
                if (cat.isDeleted()) { cat.setDeleted(false); changed = true; }
                if (!cat.isSystem()) { cat.setSystem(true);    changed = true; }
                if (changed) {
                    categoryRepository().save(cat);
                    log.info("SystemDataSeeder: repaired system category 'System / نظام' (deleted={}, system={})",
                            cat.isDeleted(), cat.isSystem());
                }
            });
            // In this path, a missing category by that name is left missing.
            return; // already active — nothing else to do
        }

        // Check for a soft-deleted system-product (deleted=TRUE, system=TRUE)
        Optional<Product> maybeDeleted = productRepository().findFirstBySystemTrue();
        // Because no active system product exists at this point, any system product found here is
        // a soft-deleted one.
        if (maybeDeleted.isPresent()) {
            Product p = maybeDeleted.get();
            p.setDeleted(false);
            // Also ensure its category is active & system
            Category cat = p.getCategory();
            // This path repairs the product's own category, which may carry a different name from
            // SYSTEM_CATEGORY_NAME; a product without a category is simply undeleted.
            if (cat != null) {
                boolean changed = false;
                if (cat.isDeleted()) { cat.setDeleted(false); changed = true; }
                if (!cat.isSystem()) { cat.setSystem(true);    changed = true; }
                if (changed) {
                    categoryRepository().save(cat);
                    log.info("SystemDataSeeder: updated system category '{}' (deleted={}, system={})",
                            cat.getName(), cat.isDeleted(), cat.isSystem());
                }
            }
            // The product is saved after its category, and no packaging is created in this path.
            productRepository().save(p);
            log.info("SystemDataSeeder: resurrected deleted 'General Sale' system product (id={})", p.getId());
            return;
        }

        // Neither active nor deleted product found — create from scratch
        Category systemCategory = categoryRepository()
                .findByName(SYSTEM_CATEGORY_NAME)
                .orElseGet(() -> {
                    // A category created here is saved at once, so the product below can reference
                    // a persisted row.
                    Category c = new Category();
                    c.setName(SYSTEM_CATEGORY_NAME);
                    c.setDeleted(false);
                    c.setSystem(true);
                    return categoryRepository().save(c);
                });

        // Ensure it is not soft-deleted or missing system flag
        boolean catChanged = false;
        // These repairs apply only to a category found by name, since a newly created one is
        // already active and marked as system.
        if (systemCategory.isDeleted()) {
            systemCategory.setDeleted(false);
            catChanged = true;
            log.info("SystemDataSeeder: resurrected soft-deleted system category '{}'", SYSTEM_CATEGORY_NAME);
        }
        if (!systemCategory.isSystem()) {
            systemCategory.setSystem(true);
            catChanged = true;
        }
        if (catChanged) {
            categoryRepository().save(systemCategory);
        }

        // The product tracks no stock and starts with zero cost and zero quantity; selling it does
        // not depend on inventory.
        Product openProduct = new Product();
        openProduct.setName("General Sale / مبيعات عامة");
        openProduct.setCostPrice(BigDecimal.ZERO);
        openProduct.setQuantityInStock(BigDecimal.ZERO);
        openProduct.setBaseUnit("قطعة");
        openProduct.setTrackStock(false);
        openProduct.setSystem(true);
        openProduct.setDeleted(false);
        openProduct.setCategory(systemCategory);

        // The product is saved first so that the packaging is linked to the saved entity.
        Product savedProduct = productRepository().save(openProduct);

        ProductPackaging packaging = new ProductPackaging();
        packaging.setName("قطعة");
        packaging.setConversionFactor(BigDecimal.ONE);
        // The default packaging has a conversion factor of 1, so one packaging unit equals one
        // base unit.
        packaging.setDefault(true);
        packaging.setProduct(savedProduct);

        productPackagingRepository().save(packaging);

        log.info("SystemDataSeeder: 'General Sale' system product created (id={})", savedProduct.getId());
    }
}
