/*
 * Reads and updates Product rows through Spring Data JPA, using derived finders whose method names
 * become queries and JPQL for joins, projections and aggregates. Products are soft-deleted, so
 * most queries add deleted = false; the existence checks, barcode-prefix queries and the change
 * feed do not. Many queries also leave out the flagged system product and untracked stock. The
 * lookup queries return separate flat lists: product DTOs, packaging rows and recipe lines, each
 * carrying a product id to match them on. The bulk soft-delete skips the persistence context, so
 * Product entities already loaded keep deleted = false until reloaded.
 */
package com.landabex.backend.repository;

import com.landabex.backend.dto.ProductLookupDto;
import com.landabex.backend.entity.Product;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Spring builds the implementation of this interface at startup by parsing each derived method
 * name into a query, so renaming a method changes what it selects, and a name that does not parse
 * stops startup.
 */
@Repository
public interface ProductRepository extends JpaRepository<Product, Long> {

    /**
     * Applies no deleted, category or case rule, so a soft-deleted product with the same name in
     * any category still makes this true. It is stricter than the category-scoped IgnoreCase
     * checks further down.
     */
    boolean existsByName(String name);

    // System product existence check — does NOT filter on deleted=false, so a
    // soft-deleted system product still counts.
    boolean existsBySystemTrue();

    /**
     * ALL soft-deleted products that have a barcode assigned.
     */
    List<Product> findByDeletedTrueAndBarcodeIsNotNull();

    /**
     * True if a non-deleted system product exists.
     */
    boolean existsBySystemTrueAndDeletedFalse();

    /**
     * Has no deleted filter and no sort, so it can return a soft-deleted system product. If
     * several rows match, it returns whichever row the database yields first. This matches
     * existsBySystemTrue, not existsBySystemTrueAndDeletedFalse.
     */
    Optional<Product> findFirstBySystemTrue();

    /**
     * True if any real (non-system) non-deleted product exists.
     */
    boolean existsBySystemFalseAndDeletedFalse();

    /**
     * Count of non-system non-deleted products.
     */
    long countBySystemFalseAndDeletedFalse();

    // Duplicate name checks within a category — soft-deleted products are ignored.
    boolean existsByNameIgnoreCaseAndCategoryIdAndDeletedFalse(String name, Long categoryId);
    /**
     * Update-time twin of the check above: excluding the product's own id lets a product keep or
     * re-case its own name. Example: renaming id 7 from "Milk" to "MILK" in category 3 passes,
     * while the same rename on id 8 fails if id 7 is still active there.
     */
    boolean existsByNameIgnoreCaseAndCategoryIdAndDeletedFalseAndIdNot(String name, Long categoryId, Long id);

    // Scoped fetch — returns only active (non-trashed) products.
    Optional<Product> findByIdAndDeletedFalse(Long id);

    /**
     * Loads a product with its entire recipe already initialised.
     */
    @Query("SELECT DISTINCT p FROM Product p " +
           "LEFT JOIN FETCH p.ingredients pi " +
           "LEFT JOIN FETCH pi.ingredient " +
           "WHERE p.id = :id AND p.deleted = false")
    Optional<Product> findByIdAndDeletedFalseWithRecipe(@Param("id") Long id);

    /**
     * Batch version of findByIdAndDeletedFalseWithRecipe.
     */
    @Query("SELECT DISTINCT p FROM Product p " +
           "LEFT JOIN FETCH p.ingredients pi " +
           "LEFT JOIN FETCH pi.ingredient " +
           "WHERE p.id IN :ids AND p.deleted = false")
    List<Product> findAllByIdInAndDeletedFalseWithRecipe(@Param("ids") Collection<Long> ids);

    /**
     * Non-deleted make-to-stock products ordered by name, with their recipe
     * eagerly loaded. Includes zero-stock products.
     */
    @Query("SELECT DISTINCT p FROM Product p " +
           "LEFT JOIN FETCH p.ingredients pi " +
           "LEFT JOIN FETCH pi.ingredient " +
           "WHERE p.deleted = false AND p.makeToStock = true " +
           "ORDER BY p.name ASC")
    List<Product> findManufacturableWithRecipe();

    /**
     * Only active products are searched, so a barcode left on a soft-deleted product does not
     * resolve here. If two active products share the barcode, the Optional-returning finder throws
     * instead of choosing one.
     */
    Optional<Product> findByBarcodeAndDeletedFalse(String barcode);
    /**
     * Returns a List because names are only kept unique per category, so the same name, in any
     * letter case, can match active products in several categories.
     */
    List<Product> findByNameIgnoreCaseAndDeletedFalse(String name);
    /**
     * Exact barcode match on active products only; a barcode held only by soft-deleted products
     * counts as free.
     */
    boolean existsByBarcodeAndDeletedFalse(String barcode);
    /**
     * Update-time barcode check that skips the product's own id, so saving a product with its own
     * barcode does not clash. The prefix queries above do not filter deleted, so soft-deleted
     * barcodes still count toward their MAX and COUNT even though these checks treat them as free.
     */
    boolean existsByBarcodeAndDeletedFalseAndIdNot(String barcode, Long id);

    /**
     * Find highest barcode for a given prefix.
     */
    @Query("SELECT MAX(p.barcode) FROM Product p WHERE p.barcode LIKE :prefix%")
    String findMaxBarcodeByPrefix(@Param("prefix") String prefix);

    /**
     * Count products with a given barcode prefix.
     */
    @Query("SELECT COUNT(p) FROM Product p WHERE p.barcode LIKE :prefix%")
    Long countByBarcodePrefix(@Param("prefix") String prefix);

    /**
     * All active products as entities, in no set order; lazy associations such as the recipe are
     * not fetched here.
     */
    List<Product> findByDeletedFalse();
    /**
     * Same rows as findByDeletedFalse, but with the highest id first, so the most recently
     * inserted products lead.
     */
    List<Product> findByDeletedFalseOrderByIdDesc();
    /**
     * Returns whole entities, unlike findAllCanBeIngredientForLookup, which returns the lighter
     * DTO projection over the same filter.
     */
    List<Product> findAllByCanBeIngredientTrueAndDeletedFalse();
    /**
     * Every active weighed product, whether or not it has a default packaging priced on the
     * default list, so it can return products the PLU export query leaves out.
     */
    List<Product> findAllByWeighedTrueAndDeletedFalse();

    /**
     * PLU export source: one row per non-deleted weighed product, priced by its
     * default packaging's PackagingPrice on the default price list. The price is
     * per baseUnit as stored in the DB.
     * Column order: Object[] { barcode, productName, pricePerBaseUnit, baseUnit }.
     */
    @Query("""
            SELECT p.barcode, p.name, pp.price, p.baseUnit
            FROM Product p
            JOIN p.packagings pkg
            JOIN PackagingPrice pp ON pp.packaging = pkg AND pp.priceList.isDefault = true
            WHERE p.deleted = false
              AND p.weighed = true
              AND pkg.isDefault = true
            ORDER BY p.name ASC
            """)
    List<Object[]> findWeighedProductsForPluExport();

    /**
     * The threshold is inclusive and the result is sorted emptiest first. Example with threshold
     * 5: quantities -1, 0 and 5 come back in that order, while 5.01 is left out. System products
     * and products that do not track stock are always excluded.
     */
    List<Product> findByQuantityInStockLessThanEqualAndDeletedFalseAndSystemFalseAndTrackStockTrueOrderByQuantityInStockAsc(BigDecimal threshold);
    /**
     * Paged version of the list above. It has no fixed order, so the sort comes only from the
     * Pageable, and Spring also runs a count query to fill in the total.
     */
    Page<Product> findByQuantityInStockLessThanEqualAndDeletedFalseAndSystemFalseAndTrackStockTrue(BigDecimal threshold, Pageable pageable);

    /**
     * Filtered + paginated product search. Any null filter parameter is treated as "no constraint".
     * Search matches name or barcode case-insensitively (LIKE on LOWER).
     */
    @Query("SELECT p FROM Product p " +
           "WHERE p.deleted = false " +
           "  AND (:categoryId IS NULL OR p.category.id = :categoryId) " +
           "  AND (:kind IS NULL OR (p.system = false AND (" +
           // 'service' maps to trackStock=false rows, 'goods' to trackStock=true rows.
           "        (:kind = 'service' AND p.trackStock = false) OR (:kind = 'goods' AND p.trackStock = true)))) " +
           "  AND (:search IS NULL OR LOWER(p.name) LIKE LOWER(CONCAT('%', :search, '%')) " +
           "       OR LOWER(p.barcode) LIKE LOWER(CONCAT('%', :search, '%'))) " +
           "  AND (:excludeId IS NULL OR p.id <> :excludeId) " +
           "  AND ( " +
           "    :recipeFilter IS NULL " +
           "    OR (:recipeFilter = 'recipe' AND EXISTS (SELECT 1 FROM ProductIngredient pi WHERE pi.parentProduct = p)) " +
           "    OR (:recipeFilter = 'nonrecipe' AND NOT EXISTS (SELECT 1 FROM ProductIngredient pi WHERE pi.parentProduct = p)) " +
           "  )")
    Page<Product> findFiltered(@Param("search") String search,
                               @Param("excludeId") Long excludeId,
                               @Param("categoryId") Long categoryId,
                               @Param("recipeFilter") String recipeFilter,
                               @Param("kind") String kind,
                               Pageable pageable);

    /**
     * Active products of one category as entities; unlike softDeleteByCategoryId, it does not
     * leave out the system product.
     */
    List<Product> findByCategoryIdAndDeletedFalse(Long categoryId);
    /**
     * Name match is a case-insensitive substring within one category, for example "ea" matches
     * "Tea" and "BEAN". Soft-deleted rows are excluded and paging and sort come from the Pageable.
     */
    Page<Product> findByNameContainingIgnoreCaseAndCategoryIdAndDeletedFalse(String name, Long categoryId, Pageable pageable);

    /**
     * Stock health count helpers. Only non-deleted, non-system products with
     * trackStock=true are counted.
     *
     * The out-of-stock rows query returns id and name, limited by the given page.
     */
    // Low-stock = quantity at most 10, zero included.
    @Query("SELECT COUNT(p) FROM Product p " +
           "WHERE p.deleted = false " +
           "  AND p.system = false " +
           "  AND p.trackStock = true " +
           "  AND p.quantityInStock <= 10")
    Long countLowStockProducts();

    /**
     * Counts only quantity exactly zero. Example: stock of -2 counts as low stock above but not as
     * out of stock here, and every out-of-stock product is also in the low-stock count, so the two
     * totals overlap.
     */
    @Query("SELECT COUNT(p) FROM Product p " +
           "WHERE p.deleted = false " +
           "  AND p.system = false " +
           "  AND p.trackStock = true " +
           "  AND p.quantityInStock = 0")
    Long countOutOfStockProducts();

    /**
     * Uses the same zero-stock filter as countOutOfStockProducts, so for rows with zero stock the
     * two agree. Results are ordered by name, so page 0 of size 5 gives the first five names
     * alphabetically. The return type is a List, not a Page, so Spring runs no count query and the
     * caller gets no total.
     */
    @Query("SELECT p.id, p.name " +
           "FROM Product p " +
           "WHERE p.deleted = false " +
           "  AND p.system = false " +
           "  AND p.trackStock = true " +
           "  AND p.quantityInStock = 0 " +
           "ORDER BY p.name ASC")
    List<Object[]> findTopOutOfStockRows(Pageable pageable);

    /**
     * Returns costPrice, quantityInStock, and pricingCurrency for all non-deleted products.
     */
    @Query("SELECT p.costPrice, p.quantityInStock, p.pricingCurrency FROM Product p WHERE p.deleted = false")
    List<Object[]> findValuationRows();

    /**
     * Selling values per non-deleted product: the default packaging's
     * PackagingPrice on the default price list (isDefault=true).
     * Columns: price, quantityInStock, currency.
     */
    @Query("""
            SELECT pp.price, p.quantityInStock, pp.currency
            FROM Product p
            JOIN p.packagings pkg
            JOIN PackagingPrice pp ON pp.packaging = pkg AND pp.priceList.isDefault = true
            WHERE p.deleted = false
              AND pkg.isDefault = true
            """)
    List<Object[]> findSellingValuationRows();

    /**
     * costPrice, quantityInStock and pricingCurrency for non-deleted products with
     * stock > 0 that have no sale line in an ACTIVE sale on or after the given date.
     */
    @Query("SELECT p.costPrice, p.quantityInStock, p.pricingCurrency " +
           "FROM Product p " +
           "WHERE p.deleted = false " +
           "  AND p.quantityInStock > 0 " +
           "  AND p.id NOT IN (" +
           "    SELECT si.product.id " +
           "    FROM SaleItem si " +
           "    JOIN si.sale s " +
           "    WHERE s.status = 'ACTIVE' " +
           "      AND s.saleDate >= :since " +
           "      AND si.product IS NOT NULL" +
           "  )")
    List<Object[]> findDeadStockValuationRows(@Param("since") LocalDateTime since);

    /**
     * Count of non-deleted products with stock > 0 that have no sale line in an
     * ACTIVE sale since :since.
     */
    @Query("SELECT COUNT(p) " +
           "FROM Product p " +
           "WHERE p.deleted = false " +
           "  AND p.quantityInStock > 0 " +
           "  AND p.id NOT IN (" +
           "    SELECT si.product.id " +
           "    FROM SaleItem si " +
           "    JOIN si.sale s " +
           "    WHERE s.status = 'ACTIVE' " +
           "      AND s.saleDate >= :since " +
           "      AND si.product IS NOT NULL" +
           "  )")
    Long countDeadStockProducts(@Param("since") LocalDateTime since);

    // Soft-deletes the non-system products of one category; returns the number of updated rows.
    @Modifying
    @Query("UPDATE Product p SET p.deleted = true WHERE p.category.id = :categoryId AND p.deleted = false AND p.system = false")
    int softDeleteByCategoryId(@Param("categoryId") Long categoryId);

    /**
     * Count of non-deleted, non-system, tracked-stock products in a category
     * whose quantity in stock is greater than the given value.
     */
    long countByCategoryIdAndDeletedFalseAndSystemFalseAndTrackStockTrueAndQuantityInStockGreaterThan(
            Long categoryId, BigDecimal quantityInStock);

    /** Returns {@code [categoryIdOrNull, count]} pairs for all non-deleted products. */
    @Query("SELECT p.category.id, COUNT(p) FROM Product p WHERE p.deleted = false GROUP BY p.category.id")
    List<Object[]> countProductsGroupedByCategory();

    /**
     * Returns {@code [categoryIdOrNull, baseUnit, totalQuantity]} tuples for all
     * non-deleted products, grouped by category and base unit.
     */
    @Query("SELECT p.category.id, p.baseUnit, COALESCE(SUM(p.quantityInStock), 0) FROM Product p WHERE p.deleted = false GROUP BY p.category.id, p.baseUnit")
    List<Object[]> sumQuantityGroupedByCategoryAndUnit();

    /**
     * Bulk product lookup in one query.
     *
     * Filter:
     *  - non-deleted, and one of:
     *  - system=true
     *  - canBeIngredient=false
     *  - has a PackagingPrice with price > 0
     *  - has a recipe (is a parent in ProductIngredient)
     *  - has a consignment lot item with quantityRemaining > 0 in an OPEN lot
     */
    @Query("""
            SELECT new com.landabex.backend.dto.ProductLookupDto(
                p.id,
                p.name,
                p.barcode,
                p.costPrice,
                p.quantityInStock,
                p.baseUnit,
                p.trackStock,
                p.system,
                p.pricingCurrency,
                c.name,
                p.makeToStock,
                p.recipeYield,
                p.weighed
            )
            FROM Product p
            LEFT JOIN p.category c
            WHERE p.deleted = false
              AND (
                  p.system = true
                  OR p.canBeIngredient = false
                  OR EXISTS (
                      SELECT 1 FROM PackagingPrice pp
                      WHERE pp.packaging.product.id = p.id
                        AND pp.price > 0
                  )
                  OR EXISTS (
                      SELECT 1 FROM ProductIngredient pi WHERE pi.parentProduct.id = p.id
                  )
                  OR EXISTS (
                      SELECT 1 FROM ConsignmentLotItem cli
                      WHERE cli.product.id = p.id
                        AND cli.quantityRemaining > 0
                        AND cli.lot.status = com.landabex.backend.entity.ConsignmentLot.LotStatus.OPEN
                  )
              )
            """)
    List<ProductLookupDto> findAllSellableForLookup();

    /**
     * Full-catalog version of {@link #findAllSellableForLookup()} — non-deleted
     * products only, with NO sellable-filter and NO sort.
     */
    @Query("""
            SELECT new com.landabex.backend.dto.ProductLookupDto(
                p.id,
                p.name,
                p.barcode,
                p.costPrice,
                p.quantityInStock,
                p.baseUnit,
                p.trackStock,
                p.system,
                p.pricingCurrency,
                c.name,
                p.makeToStock,
                p.recipeYield,
                p.weighed
            )
            FROM Product p
            LEFT JOIN p.category c
            WHERE p.deleted = false
            """)
    List<ProductLookupDto> findAllCatalogForLookup();

    /**
     * Non-deleted products flagged canBeIngredient=true, regardless of stock or price.
     */
    @Query("""
            SELECT new com.landabex.backend.dto.ProductLookupDto(
                p.id,
                p.name,
                p.barcode,
                p.costPrice,
                p.quantityInStock,
                p.baseUnit,
                p.trackStock,
                p.system,
                p.pricingCurrency,
                c.name,
                p.makeToStock,
                p.recipeYield,
                p.weighed
            )
            FROM Product p
            LEFT JOIN p.category c
            WHERE p.deleted = false
              AND p.canBeIngredient = true
            """)
    List<ProductLookupDto> findAllCanBeIngredientForLookup();

    /**
     * Every packaging of every non-deleted product, regardless of price.
     * Projection: { productId, [id, name, conversionFactor, barcode, null, null, isDefault] }.
     */
    @Query("""
            SELECT pkg.product.id,
                   new com.landabex.backend.dto.ProductLookupDto$PackagingLookup(
                       pkg.id,
                       pkg.name,
                       pkg.conversionFactor,
                       pkg.barcode,
                       null,
                       null,
                       pkg.isDefault
                   )
            FROM ProductPackaging pkg
            WHERE pkg.product.deleted = false
            """)
    List<Object[]> findAllPackagingLookupRowsForSellable();

    /**
     * Full-catalog packaging rows — every packaging of every non-deleted product,
     * regardless of price. Same projection as findAllPackagingLookupRowsForSellable().
     */
    @Query("""
            SELECT pkg.product.id,
                   new com.landabex.backend.dto.ProductLookupDto$PackagingLookup(
                       pkg.id,
                       pkg.name,
                       pkg.conversionFactor,
                       pkg.barcode,
                       null,
                       null,
                       pkg.isDefault
                   )
            FROM ProductPackaging pkg
            WHERE pkg.product.deleted = false
            """)
    List<Object[]> findAllPackagingLookupRowsForCatalog();

    /**
     * Every packaging of every non-deleted canBeIngredient product, returned
     * regardless of price.
     */
    @Query("""
            SELECT pkg.product.id,
                   new com.landabex.backend.dto.ProductLookupDto$PackagingLookup(
                       pkg.id,
                       pkg.name,
                       pkg.conversionFactor,
                       pkg.barcode,
                       null,
                       null,
                       pkg.isDefault
                   )
            FROM ProductPackaging pkg
            WHERE pkg.product.deleted = false
              AND pkg.product.canBeIngredient = true
            """)
    List<Object[]> findAllPackagingLookupRowsForIngredients();

    /**
     * One row per (parent product, ingredient) recipe line across the catalog,
     * with the ingredient's on-hand stock and tracking flag. Both parent and
     * ingredient must be non-deleted.
     * Projection columns: parentId, ingredientId, requiredQuantity,
     * ingredientStock, ingredientBaseUnit, ingredientTrackStock.
     */
    @Query("""
            SELECT pi.parentProduct.id,
                   pi.ingredient.id,
                   pi.quantity,
                   ing.quantityInStock,
                   ing.baseUnit,
                   ing.trackStock
            FROM ProductIngredient pi
            JOIN pi.ingredient ing
            WHERE pi.parentProduct.deleted = false
              AND ing.deleted = false
            """)
    List<Object[]> findAllRecipeIngredientLookupRows();

    /**
     * Ids of the non-deleted ingredient products in one parent product's recipe.
     */
    @Query("""
            SELECT pi.ingredient.id
            FROM ProductIngredient pi
            WHERE pi.parentProduct.id = :parentId
              AND pi.ingredient.deleted = false
            """)
    List<Long> findIngredientProductIdsByParentId(@Param("parentId") Long parentId);

    /**
     * Returns [id, quantityInStock, trackStock, deleted, createdAt]
     * for every product whose updatedAt >= since.
     */
    @Query("SELECT p.id, p.quantityInStock, p.trackStock, p.deleted, p.createdAt FROM Product p WHERE p.updatedAt >= :since")
    List<Object[]> findStockChangesSince(@Param("since") LocalDateTime since);
}
