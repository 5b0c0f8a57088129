/*
 * Supplies a read-only index of product images as productId and updatedAt pairs, limited to
 * products not soft-deleted.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ProductImage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * The join on Product also drops images whose productId matches no product row at all, not only
 * deleted ones.
 */
public interface ProductImageRepository extends JpaRepository<ProductImage, Long> {

    // Lightweight index: returns {productId, updatedAt} rows ordered by productId.
    // Joins products so soft-deleted products are excluded.
    @Query("SELECT pi.productId, pi.updatedAt FROM ProductImage pi, Product p "
         + "WHERE p.id = pi.productId AND p.deleted = false ORDER BY pi.productId")
    List<Object[]> findIndexRows();
}
