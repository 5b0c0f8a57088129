/*
 * Totals fixed-asset amounts with JPQL sums for asset and disposal reporting. Each scalar query
 * wraps SUM in COALESCE, so when no row matches it returns zero rather than null. The
 * purchase-cost sums, other than the active-asset total, leave out opening-balance assets.
 * Disposal proceeds count only assets in DISPOSED status. The up-to queries take an inclusive end
 * date. The range queries take an inclusive start and an exclusive end, so back-to-back windows
 * never count the same date twice.
 */
package com.landabex.accounting.repository;

import com.landabex.accounting.entity.FixedAsset;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface FixedAssetRepository extends JpaRepository<FixedAsset, Long> {

    // ── Current totals ────────────────────────────────────────────────────────

    @Query("SELECT COALESCE(SUM(fa.basePurchaseCost), 0) FROM FixedAsset fa " +
           "WHERE fa.status = com.landabex.accounting.entity.FixedAsset.Status.ACTIVE")
    BigDecimal sumBasePurchaseCostForActiveAssets();

    /**
     * Counts assets of every status, active or disposed alike, but skips opening-balance rows.
     */
    @Query("SELECT COALESCE(SUM(fa.basePurchaseCost), 0) FROM FixedAsset fa WHERE fa.openingBalance = false")
    BigDecimal sumBasePurchaseCostForAllAssets();

    /**
     * Adds proceeds only from DISPOSED assets, with no date bound and no opening-balance filter,
     * so opening-balance assets that were sold still count.
     */
    @Query("SELECT COALESCE(SUM(fa.disposalProceeds), 0) FROM FixedAsset fa " +
           "WHERE fa.status = com.landabex.accounting.entity.FixedAsset.Status.DISPOSED")
    BigDecimal sumDisposalProceedsForAllAssets();

    // ── Period-aware queries ──────────────────────────────────────────────────

    /**
     * Base purchase cost of all non-opening-balance assets (including disposed)
     * with purchase_date ≤ end.
     */
    @Query("SELECT COALESCE(SUM(fa.basePurchaseCost), 0) FROM FixedAsset fa " +
           "WHERE fa.purchaseDate <= :end AND fa.openingBalance = false")
    BigDecimal sumBasePurchaseCostUpTo(@Param("end") LocalDate end);

    /**
     * Returns one Object[] per currencyMode: element 0 is the mode and element 1 is the summed
     * native purchaseCost, so callers must cast both. A mode with no qualifying assets yields no
     * row at all, not a zero row.
     */
    @Query("SELECT fa.currencyMode, COALESCE(SUM(fa.purchaseCost), 0) " +
           "FROM FixedAsset fa WHERE fa.openingBalance = false GROUP BY fa.currencyMode")
    List<Object[]> sumPurchaseCostByCurrency();

    /** Native-currency purchase cost per currency for assets with purchase_date ≤ end. */
    @Query("SELECT fa.currencyMode, COALESCE(SUM(fa.purchaseCost), 0) " +
           "FROM FixedAsset fa WHERE fa.purchaseDate <= :end AND fa.openingBalance = false " +
           "GROUP BY fa.currencyMode")
    List<Object[]> sumPurchaseCostByCurrencyUpTo(@Param("end") LocalDate end);

    /** Cumulative disposal proceeds for assets disposed on or before end. */
    @Query("SELECT COALESCE(SUM(fa.disposalProceeds), 0) FROM FixedAsset fa " +
           "WHERE fa.status = com.landabex.accounting.entity.FixedAsset.Status.DISPOSED " +
           "AND fa.disposalDate <= :end")
    BigDecimal sumDisposalProceedsUpTo(@Param("end") LocalDate end);

    // ── Calendar-year queries ─────────────────────────────────────────────────

    /** Total base cost of assets purchased within a calendar-year window. */
    @Query("SELECT COALESCE(SUM(fa.basePurchaseCost), 0) FROM FixedAsset fa " +
           "WHERE fa.purchaseDate >= :from AND fa.purchaseDate < :toExclusive " +
           "AND fa.openingBalance = false")
    BigDecimal sumBasePurchaseCostInRange(@Param("from") LocalDate from,
                                          @Param("toExclusive") LocalDate toExclusive);

    /** Total disposal proceeds from assets sold within a calendar-year window. */
    @Query("SELECT COALESCE(SUM(fa.disposalProceeds), 0) FROM FixedAsset fa " +
           "WHERE fa.status = com.landabex.accounting.entity.FixedAsset.Status.DISPOSED " +
           "AND fa.disposalDate >= :from AND fa.disposalDate < :toExclusive")
    BigDecimal sumDisposalProceedsInRange(@Param("from") LocalDate from,
                                          @Param("toExclusive") LocalDate toExclusive);
}
