/*
 * Reads stock adjustment records for product history, owner withdrawals, count sessions, and
 * wastage and gain valuation. The valuation queries price each row by the first non-null of its
 * unit_cost_base, its unit_cost and the product's current cost_price, so rows with no stored cost
 * are valued at today's product cost. Native queries compare created_at against string bounds over
 * [start, end), while the JPQL ones take LocalDateTime. MANUAL_CORRECTION, OTHER and
 * MONTHLY_RECONCILIATION appear in both the wastage and the gain lists. They are split only by the
 * sign of quantity_change, so no row counts in both.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.StockAdjustment;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Worked valuation examples: a DAMAGED row of −3 with unit_cost_base null and unit_cost 2.50 adds
 * 3 × 2.50 = 7.50 to wastage. A FOUND row of +2 with only the product cost_price 4 adds 8 to gain.
 * For owner withdrawals, a −5 withdrawal at cost 10 adds +50 through the negated sum. Its +5 undo
 * adds −50, so the net is 0. The sum methods wrap SUM in COALESCE and so return 0 rather than null
 * when nothing matches.
 */
@Repository
public interface StockAdjustmentRepository extends JpaRepository<StockAdjustment, Long> {
    
    /**
     * Finds all adjustments for a specific product, newest first.
     */
    List<StockAdjustment> findByProductIdOrderByCreatedAtDesc(Long productId);

    /**
     * Derived query for one product's adjustments of a single reason, oldest first. This is the
     * reverse of the newest-first ordering used by the other product lookups.
     */
    List<StockAdjustment> findByProductIdAndReasonOrderByCreatedAtAsc(Long productId, AdjustmentReason reason);

    /**
     * Whether an adjustment with this reason and reference id already exists.
     */
    boolean existsByReasonAndReferenceId(AdjustmentReason reason, Long referenceId);

    /**
     * Owner goods-withdrawals (and their undos) in [from, to), newest first.
     */
    @org.springframework.data.jpa.repository.Query(
            "SELECT sa FROM StockAdjustment sa WHERE sa.reason IN (" +
            "com.landabex.backend.entity.AdjustmentReason.OWNER_WITHDRAWAL, " +
            "com.landabex.backend.entity.AdjustmentReason.OWNER_WITHDRAWAL_UNDO) " +
            "AND sa.createdAt >= :from AND sa.createdAt < :to ORDER BY sa.createdAt DESC, sa.id DESC")
    List<StockAdjustment> findOwnerWithdrawals(@org.springframework.data.repository.query.Param("from") LocalDateTime from,
                                               @org.springframework.data.repository.query.Param("to") LocalDateTime to);

    /**
     * Paged form of the newest-first product history. Its total count covers all of the product's
     * adjustments, whatever page is requested.
     */
    Page<StockAdjustment> findByProductIdOrderByCreatedAtDesc(Long productId, Pageable pageable);

    //REPORTS (WASTAGE & COST)
    /**
     * Calculates the total cost value of stock removed as waste, loss or damage.
     * <p>
     * SQL: SUM(ABS(quantity_change) * COALESCE(unit_cost_base, unit_cost, cost_price))
     * <p>
     * Logic:
     * - COALESCE falls back to unit_cost and then the product's cost_price when unit_cost_base is missing.
     * - Only negative changes with reasons DAMAGED, LOSS, MANUAL_CORRECTION, OTHER and
     *   MONTHLY_RECONCILIATION count.
     * - Range: Filters by created_at within [start, end).
     */
    @Query(value = "SELECT COALESCE(SUM(ABS(sa.quantity_change) * COALESCE(sa.unit_cost_base, sa.unit_cost, p.cost_price)), 0) " +
            "FROM stock_adjustments sa " +
            "JOIN products p ON p.id = sa.product_id " +
            "WHERE sa.quantity_change < 0 " +
            "  AND sa.reason IN ('DAMAGED', 'LOSS', 'MANUAL_CORRECTION', 'OTHER', 'MONTHLY_RECONCILIATION') " +
            "  AND sa.created_at >= :start AND sa.created_at < :end", nativeQuery = true)
    BigDecimal calculateTotalWastageCost(@Param("start") String start, @Param("end") String end);

    /**
     * Adjustment rows with the given reasons in [start, end), newest first.
     */
    @Query(value = "SELECT sa.* FROM stock_adjustments sa " +
            "WHERE sa.reason IN (:reasons) " +
            "  AND sa.created_at >= :start AND sa.created_at < :end " +
            "ORDER BY sa.created_at DESC, sa.id DESC", nativeQuery = true)
    List<StockAdjustment> findInRangeForReportOrderByCreatedAtDesc(@Param("start") String start,
                                                                     @Param("end") String end,
                                                                     @Param("reasons") Collection<String> reasons);

    /**
     * Calculates the total monetary value of items added back to stock.
     * <p>
     * SQL: SUM(quantity_change * COALESCE(unit_cost_base, unit_cost, cost_price))
     * <p>
     * Only positive changes with reasons FOUND, MANUAL_CORRECTION, OTHER and MONTHLY_RECONCILIATION count.
     * <p>
     * Range: Filters by created_at within [start, end).
     */
    @Query(value = "SELECT COALESCE(SUM(sa.quantity_change * COALESCE(sa.unit_cost_base, sa.unit_cost, p.cost_price)), 0) " +
            "FROM stock_adjustments sa " +
            "JOIN products p ON p.id = sa.product_id " +
            "WHERE sa.quantity_change > 0 " +
            "  AND sa.reason IN ('FOUND', 'MANUAL_CORRECTION', 'OTHER', 'MONTHLY_RECONCILIATION') " +
            "  AND sa.created_at >= :start AND sa.created_at < :end", nativeQuery = true)
    BigDecimal calculateTotalInventoryGain(@Param("start") String start, @Param("end") String end);

    /**
     * All-time (no date filter) variants of the wastage and gain totals above.
     */
    @Query(value = "SELECT COALESCE(SUM(ABS(sa.quantity_change) * COALESCE(sa.unit_cost_base, sa.unit_cost, p.cost_price)), 0) " +
            "FROM stock_adjustments sa " +
            "JOIN products p ON p.id = sa.product_id " +
            "WHERE sa.quantity_change < 0 " +
            "  AND sa.reason IN ('DAMAGED', 'LOSS', 'MANUAL_CORRECTION', 'OTHER', 'MONTHLY_RECONCILIATION')", nativeQuery = true)
    BigDecimal calculateTotalWastageCostAllTime();

    /**
     * All-time counterpart of calculateTotalInventoryGain, with the same reasons and positive-only
     * filter but no created_at bound. Because quantity_change is always above 0 here, no ABS is
     * needed to keep the total positive.
     */
    @Query(value = "SELECT COALESCE(SUM(sa.quantity_change * COALESCE(sa.unit_cost_base, sa.unit_cost, p.cost_price)), 0) " +
            "FROM stock_adjustments sa " +
            "JOIN products p ON p.id = sa.product_id " +
            "WHERE sa.quantity_change > 0 " +
            "  AND sa.reason IN ('FOUND', 'MANUAL_CORRECTION', 'OTHER', 'MONTHLY_RECONCILIATION')", nativeQuery = true)
    BigDecimal calculateTotalInventoryGainAllTime();

    /**
     * All-time value of owner goods-withdrawals, signed: withdrawals count positive,
     * their undos cancel them out.
     */
    @Query(value = "SELECT COALESCE(SUM(-sa.quantity_change * COALESCE(sa.unit_cost_base, sa.unit_cost, p.cost_price)), 0) " +
            "FROM stock_adjustments sa JOIN products p ON p.id = sa.product_id " +
            "WHERE sa.reason IN ('OWNER_WITHDRAWAL', 'OWNER_WITHDRAWAL_UNDO')", nativeQuery = true)
    BigDecimal calculateOwnerGoodsWithdrawalsAllTime();

    /**
     * Signed quantity sum of adjustments strictly before {@code before} for one product.
     */
    @Query(value = "SELECT COALESCE(SUM(sa.quantity_change), 0) FROM stock_adjustments sa " +
            "WHERE sa.product_id = :productId AND sa.created_at < :before", nativeQuery = true)
    BigDecimal sumQuantityChangeBefore(@Param("productId") Long productId, @Param("before") String before);

    /**
     * Value counterpart of sumQuantityChangeBefore under the same filter of every reason and
     * created_at strictly before the cutoff. Negative rows lower the value, unlike the wastage
     * query, which uses ABS. Example: rows of +10 and −4 at cost 2, both before the cutoff, give
     * quantity 6 here and value 10×2 − 4×2 = 12.
     */
    @Query(value = "SELECT COALESCE(SUM(sa.quantity_change * COALESCE(sa.unit_cost_base, sa.unit_cost, p.cost_price)), 0) " +
            "FROM stock_adjustments sa JOIN products p ON p.id = sa.product_id " +
            "WHERE sa.product_id = :productId AND sa.created_at < :before", nativeQuery = true)
    BigDecimal sumValueChangeBefore(@Param("productId") Long productId, @Param("before") String before);

    /**
     * All adjustments for one product inside [start, end), oldest first.
     */
    @Query("SELECT sa FROM StockAdjustment sa " +
           "WHERE sa.product.id = :productId " +
           "  AND sa.createdAt >= :start AND sa.createdAt < :end " +
           "ORDER BY sa.createdAt ASC, sa.id ASC")
    List<StockAdjustment> findByProductInRange(@Param("productId") Long productId,
                                               @Param("start") LocalDateTime start,
                                               @Param("end") LocalDateTime end);

    /**
     * Ids of all adjustments with the given reason.
     */
    @Query("SELECT sa.id FROM StockAdjustment sa WHERE sa.reason = :reason")
    List<Long> findIdsByReason(@Param("reason") AdjustmentReason reason);

    /**
     * Subset of {@code ids} that have any adjustment whose reason differs from {@code openingStock}.
     */
    @Query("SELECT DISTINCT sa.product.id FROM StockAdjustment sa " +
            "WHERE sa.product.id IN :ids " +
            "AND sa.reason <> :openingStock")
    Collection<Long> findProductIdsWithNonOpeningAdjustment(
            @Param("ids") Collection<Long> productIds,
            @Param("openingStock") AdjustmentReason openingReason);

    /**
     * The most recent adjustment for a product linked to a given reference id.
     */
    Optional<StockAdjustment> findFirstByProduct_IdAndReferenceIdOrderByCreatedAtDesc(
            Long productId, Long referenceId);

    /**
     * Counts adjustments for a product created after a given instant, ignoring those
     * carrying {@code excludeReferenceId}.
     */
    @Query("SELECT COUNT(sa) FROM StockAdjustment sa " +
            "WHERE sa.product.id = :productId " +
            "AND sa.createdAt > :after " +
            "AND (sa.referenceId IS NULL OR sa.referenceId <> :excludeReferenceId)")
    long countAdjustmentsAfterExcludingReference(
            @Param("productId") Long productId,
            @Param("after") LocalDateTime after,
            @Param("excludeReferenceId") Long excludeReferenceId);

    /**
     * All adjustments linked to one session, oldest first, with the product fetched eagerly.
     */
    @Query("SELECT sa FROM StockAdjustment sa JOIN FETCH sa.product WHERE sa.session.id = :sessionId ORDER BY sa.createdAt ASC")
    List<StockAdjustment> findBySessionIdOrderByCreatedAtAsc(@Param("sessionId") Long sessionId);


    /**
     * Signed net value per session: Σ quantityChange × unitCostBase
     * (positive = stock added, negative = stock removed).
     */
    @Query("SELECT sa.session.id, COALESCE(SUM(sa.quantityChange * sa.unitCostBase), 0)\n" +
            "FROM StockAdjustment sa\n" +
            "WHERE sa.session.id IN :sessionIds\n" +
            "GROUP BY sa.session.id\n")
    List<Object[]> sumNetImpactBySessionIds(@Param("sessionIds") Collection<Long> sessionIds);

    
    /**
     * Number of distinct products adjusted per session.
     */
    @Query("SELECT sa.session.id, COUNT(DISTINCT sa.product.id)\n" +
            "FROM StockAdjustment sa\n" +
            "WHERE sa.session.id IN :sessionIds\n" +
            "GROUP BY sa.session.id\n")
    List<Object[]> countAdjustedProductsBySessionIds(@Param("sessionIds") Collection<Long> sessionIds);


}
