/*
 * Spring Data repository for supplier balance adjustments. It offers per-supplier and per-purchase
 * lists, signed net totals, cash-refund aggregates and an FX-difference total, using derived
 * queries, JPQL and native SQL against supplier_balance_adjustments. The sign rules differ by
 * query: the supplier net counts CREDIT as positive, while the FX gain counts DEBIT as positive.
 * Most date windows are half-open, with start inclusive and end exclusive.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.SupplierBalanceAdjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SupplierBalanceAdjustmentRepository extends JpaRepository<SupplierBalanceAdjustment, Long> {

    /**
     * Newest effective date comes first, and adjustments on the same date are ordered newest
     * createdAt first.
     */
    List<SupplierBalanceAdjustment> findBySupplierIdOrderByEffectiveDateDescCreatedAtDesc(Long supplierId);

    /**
     * CREDIT rows add their amount and every other direction subtracts it, so CREDIT 100 and DEBIT
     * 30 give 70. No purchase_id filter is applied, so purchase-linked adjustments count here too.
     * COALESCE turns "no rows" into 0 instead of null.
     */
    @Query(value = "SELECT COALESCE(SUM(CASE WHEN direction = 'CREDIT' THEN amount ELSE -amount END), 0) " +
            "FROM supplier_balance_adjustments WHERE supplier_id = :supplierId", nativeQuery = true)
    BigDecimal sumNetAdjustmentForSupplier(@Param("supplierId") Long supplierId);

    /**
     * Sum of the raw amounts of all adjustments linked to one purchase.
     */
    @Query(value = "SELECT COALESCE(SUM(amount), 0) FROM supplier_balance_adjustments " +
            "WHERE purchase_id = :purchaseId", nativeQuery = true)
    BigDecimal sumAmountByPurchaseId(@Param("purchaseId") Long purchaseId);

    /**
     * Cash-refund aggregates. The grouped variants return
     * row[0]=currencyMode, row[1]=SUM(displayAmount); the base-total variant
     * sums the raw amount.
     */
    @Query("SELECT COALESCE(SUM(a.amount), 0) FROM SupplierBalanceAdjustment a WHERE a.cashRefund = true")
    BigDecimal sumCashRefundBase();

    /**
     * Returns one row per currencyMode that has at least one cash refund, or an empty list when
     * there are none. SUM ignores null displayAmount values, and COALESCE turns an all-null group
     * into 0.
     */
    @Query("SELECT a.currencyMode, COALESCE(SUM(a.displayAmount), 0) FROM SupplierBalanceAdjustment a " +
            "WHERE a.cashRefund = true GROUP BY a.currencyMode")
    List<Object[]> sumCashRefundByCurrency();

    /**
     * The end date is inclusive here (<=), unlike the half-open range variant below, so refunds
     * dated exactly on end are counted.
     */
    @Query("SELECT a.currencyMode, COALESCE(SUM(a.displayAmount), 0) FROM SupplierBalanceAdjustment a " +
            "WHERE a.cashRefund = true AND a.effectiveDate <= :end GROUP BY a.currencyMode")
    List<Object[]> sumCashRefundByCurrencyUpTo(@Param("end") LocalDate end);

    /**
     * The window is half-open, [start, end). For example, start = March 1 and end = April 1 covers
     * exactly March, and a refund dated April 1 falls into the next window.
     */
    @Query("SELECT a.currencyMode, COALESCE(SUM(a.displayAmount), 0) FROM SupplierBalanceAdjustment a " +
            "WHERE a.cashRefund = true AND a.effectiveDate >= :start AND a.effectiveDate < :end " +
            "GROUP BY a.currencyMode")
    List<Object[]> sumCashRefundByCurrencyInRange(@Param("start") LocalDate start, @Param("end") LocalDate end);

    /**
     * Cash refunds in a date range split into two buckets:
     * row[0] = refunds in the display currency (display amount, falling back to
     * the raw amount), row[1] = all other refunds as raw amounts. A missing
     * currencyMode counts as the base currency.
     */
    @Query("SELECT " +
            "COALESCE(SUM(CASE WHEN COALESCE(a.currencyMode, :baseCurrency) = :displayCurrency " +
            "                  THEN COALESCE(a.displayAmount, a.amount) ELSE 0 END), 0), " +
            "COALESCE(SUM(CASE WHEN COALESCE(a.currencyMode, :baseCurrency) = :displayCurrency " +
            "                  THEN 0 ELSE a.amount END), 0) " +
            "FROM SupplierBalanceAdjustment a " +
            "WHERE a.cashRefund = true AND a.effectiveDate >= :start AND a.effectiveDate < :end")
    List<Object[]> findCashRefundBreakdownInRange(@Param("start") LocalDate start,
                                                  @Param("end") LocalDate end,
                                                  @Param("displayCurrency") String displayCurrency,
                                                  @Param("baseCurrency") String baseCurrency);

    /**
     * JOIN FETCH loads each adjustment's supplier in the same query, so callers can read it
     * without an extra lazy load per row. The window is the same half-open range, with the oldest
     * refunds first.
     */
    @Query("SELECT a FROM SupplierBalanceAdjustment a JOIN FETCH a.supplier " +
            "WHERE a.cashRefund = true AND a.effectiveDate >= :start AND a.effectiveDate < :end " +
            "ORDER BY a.effectiveDate ASC, a.createdAt ASC")
    List<SupplierBalanceAdjustment> findCashRefundsInRange(@Param("start") LocalDate start, @Param("end") LocalDate end);

    /**
     * Ascending by effective date, then by id, so adjustments sharing a date keep a stable,
     * repeatable order.
     */
    List<SupplierBalanceAdjustment> findByPurchaseIdOrderByEffectiveDateAscIdAsc(Long purchaseId);

    /**
     * Net FX-difference gain over an effectiveDate range: DEBIT adjustments
     * count positive, CREDIT adjustments negative.
     */
    @Query("SELECT COALESCE(SUM(CASE WHEN a.direction = com.landabex.backend.entity.SupplierBalanceAdjustment.Direction.DEBIT " +
            "THEN a.amount ELSE -a.amount END), 0) FROM SupplierBalanceAdjustment a " +
            "WHERE a.type = com.landabex.backend.entity.SupplierBalanceAdjustment.AdjustmentType.FX_DIFFERENCE " +
            "AND a.effectiveDate >= :start AND a.effectiveDate < :end")
    BigDecimal sumFxDifferenceGainInRange(@Param("start") LocalDate start, @Param("end") LocalDate end);
}
