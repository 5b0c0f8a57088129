/*
 * Answers two questions about purchase lines: which products have ever been bought, checked one id
 * or many at a time, and what a supplier's statement lines are, read as flat rows. No method
 * filters on any deleted flag.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.PurchaseItem;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * The underscore in existsByProduct_Id tells Spring to follow the product association to its id.
 * The batch query returns only the ids found, so any id missing from the Set has no purchase line.
 */
@Repository
public interface PurchaseItemRepository extends JpaRepository<PurchaseItem, Long> {

    /**
     * True if at least one purchase line references the given product.
     */
    boolean existsByProduct_Id(Long productId);

    /**
     * Batch version of existsByProduct_Id: the given product ids that appear
     * on at least one purchase line, in one IN query.
     */
    @Query("SELECT DISTINCT pi.product.id FROM PurchaseItem pi WHERE pi.product.id IN :ids")
    Set<Long> findDistinctProductIdsIn(@Param("ids") Collection<Long> ids);

    /**
     * All purchase lines for one supplier in a single joined query. The LEFT JOIN
     * keeps lines without an assigned product. Ordered by purchase then line id.
     * Projection: { purchaseId, productName|null, quantity, costPerItem }.
     */
    @Query("SELECT pi.purchase.id, p.name, pi.quantity, pi.costPerItem "
            + "FROM PurchaseItem pi LEFT JOIN pi.product p "
            + "WHERE pi.purchase.supplier.id = :supplierId "
            + "ORDER BY pi.purchase.id, pi.id")
    List<Object[]> findStatementLinesBySupplier(@Param("supplierId") Long supplierId);
}
