/*
 * Spring Data JPA queries over product batches, each batch tied to one product with an expiry date
 * and a quantity. Batches with quantity zero or less are treated as inactive and are filtered out
 * of the FIFO, summary, alert and count queries. The alert list and the three count queries share
 * one product filter: not deleted, not a system product, and stock-tracked. Callers pass today and
 * the window bounds, so the queries never read the clock themselves.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ProductBatch;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface ProductBatchRepository extends JpaRepository<ProductBatch, Long> {

    /**
     * Matches the exact product and expiry date pair; if more than one row matches, Spring Data
     * raises an exception rather than picking one.
     */
    Optional<ProductBatch> findByProductIdAndExpiryDate(Long productId, LocalDate expiryDate);

    /**
     * Derived delete of every batch for the product, marked transactional so it runs in a write
     * transaction even when the caller has none open.
     */
    @Transactional
    void deleteAllByProductId(Long productId);

    // FIFO at expiry level: ordered by earliest expiry date
    List<ProductBatch> findByProductIdAndQuantityGreaterThanOrderByExpiryDateAsc(Long productId, BigDecimal qty);

    // Min expiry + count of active batches for a list of product IDs in one query
    @Query("""
            SELECT b.product.id, MIN(b.expiryDate), COUNT(b)
            FROM ProductBatch b
            WHERE b.product.id IN :productIds
              AND b.quantity > 0
            GROUP BY b.product.id
            """)
    List<Object[]> findActiveBatchSummaryByProductIds(@Param("productIds") Collection<Long> productIds);

    /**
     * Each row holds batch id, product id, product name, category name (null when the product has
     * no category, because of the LEFT JOIN), expiry date, quantity and base unit, in that order.
     * Only an upper date bound applies, so batches that have already expired are listed too,
     * earliest first.
     */
    @Query("""
            SELECT b.id, p.id, p.name, c.name, b.expiryDate, b.quantity, p.baseUnit
            FROM ProductBatch b
            JOIN b.product p
            LEFT JOIN p.category c
            WHERE b.quantity > 0
              AND p.deleted = false
              AND p.system = false
              AND p.trackStock = true
              AND b.expiryDate <= :untilDate
            ORDER BY b.expiryDate ASC
            """)
    Page<Object[]> findExpiryAlertRows(@Param("untilDate") LocalDate untilDate, Pageable pageable);

    /**
     * Strictly before today: with today on the 10th, a batch expiring on the 10th is not counted
     * here but in the expiring-soon count.
     */
    @Query("""
            SELECT COUNT(b)
            FROM ProductBatch b
            JOIN b.product p
            WHERE b.quantity > 0
              AND p.deleted = false
              AND p.system = false
              AND p.trackStock = true
              AND b.expiryDate < :today
            """)
    Long countExpiredBatches(@Param("today") LocalDate today);

    /**
     * Inclusive range from today to untilDate, so it never overlaps the expired count.
     */
    @Query("""
            SELECT COUNT(b)
            FROM ProductBatch b
            JOIN b.product p
            WHERE b.quantity > 0
              AND p.deleted = false
              AND p.system = false
              AND p.trackStock = true
              AND b.expiryDate >= :today
              AND b.expiryDate <= :untilDate
            """)
    Long countExpiringSoonBatches(@Param("today") LocalDate today, @Param("untilDate") LocalDate untilDate);

    /**
     * Same filter as the expiring-soon count with its own upper bound; when criticalUntil is not
     * later than untilDate, every critical batch is also counted as expiring soon.
     */
    @Query("""
            SELECT COUNT(b)
            FROM ProductBatch b
            JOIN b.product p
            WHERE b.quantity > 0
              AND p.deleted = false
              AND p.system = false
              AND p.trackStock = true
              AND b.expiryDate >= :today
              AND b.expiryDate <= :criticalUntil
            """)
    Long countCriticalBatches(@Param("today") LocalDate today, @Param("criticalUntil") LocalDate criticalUntil);
}
