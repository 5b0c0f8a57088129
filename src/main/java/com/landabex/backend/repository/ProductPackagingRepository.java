/*
 * Spring Data JPA lookups for product packaging units, each linked to a product with a conversion
 * factor and an optional barcode. A factor of 1 marks the base packaging. The multi-product fetch
 * orders results by largest factor first. A separate query finds packagings of soft-deleted
 * products that still carry a barcode.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ProductPackaging;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProductPackagingRepository extends JpaRepository<ProductPackaging, Long> {
    /**
     * Derived query, returns an empty list when the product has no packaging.
     */
    List<ProductPackaging> findByProductId(Long productId);
    /**
     * Single-result lookup; if two packagings share the barcode, Spring Data raises an exception
     * instead of choosing one.
     */
    java.util.Optional<ProductPackaging> findByBarcode(String barcode);

    // Batch fetch packaging for multiple products in one query
    @Query("SELECT p FROM ProductPackaging p WHERE p.product.id IN :productIds ORDER BY p.conversionFactor DESC")
    java.util.List<ProductPackaging> findByProductIdIn(@Param("productIds") java.util.Collection<Long> productIds);

    // Find the base packaging (conversionFactor = 1)
    @Query("SELECT p FROM ProductPackaging p WHERE p.product.id = :productId AND p.conversionFactor = 1")
    java.util.Optional<ProductPackaging> findBasePackagingByProductId(@Param("productId") Long productId);

    // Packagings whose product is soft-deleted but the packaging still holds a barcode
    @Query("SELECT p FROM ProductPackaging p WHERE p.product.deleted = true AND p.barcode IS NOT NULL")
    List<ProductPackaging> findByProductDeletedTrueAndBarcodeIsNotNull();
}
