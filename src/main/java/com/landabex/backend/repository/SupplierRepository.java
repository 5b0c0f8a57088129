/*
 * Spring Data repository for suppliers. It provides lookups and uniqueness checks that honour the
 * soft-delete flag, plus native SQL that derives supplier balances from purchases, payments and
 * adjustments. The balance queries all repeat one formula: per-supplier purchase impact, minus OUT
 * payments not linked to a purchase, plus adjustments not linked to a purchase. Each part is
 * pre-aggregated in a subquery grouped by supplier and LEFT JOINed, so a supplier with no rows in
 * a part contributes 0. That formula feeds the dashboard totals, the per-supplier live balances
 * and the single-supplier balance. Any change to it must be copied into every query that repeats
 * it, or dashboard totals and per-supplier figures will disagree.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Supplier;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Suppliers are soft-deleted through a deleted column. Every lookup declared below adds deleted =
 * false, so a removed supplier looks absent to these methods and does not block reuse of its name
 * or phone number.
 */
@Repository
public interface SupplierRepository extends JpaRepository<Supplier, Long> {
    
    /**
     * The Optional is empty both when the id does not exist and when the supplier is soft-deleted,
     * so callers cannot tell those two cases apart.
     */
    Optional<Supplier> findByIdAndDeletedFalse(Long id);
    
    /**
     * No ordering is requested, so the list comes back in whatever order the database returns.
     */
    List<Supplier> findAllByDeletedFalse();
    
    /**
     * Case-insensitive substring match, so "steel" finds "Northern Steel Works". Soft-deleted
     * suppliers are excluded.
     */
    List<Supplier> findByNameContainingIgnoreCaseAndDeletedFalse(String name);
    
    /**
     * Exact, unnormalised comparison used as a uniqueness check when creating a supplier. A phone
     * number held only by deleted suppliers counts as free.
     */
    boolean existsByPhoneNumberAndDeletedFalse(String phoneNumber);
    
    /**
     * Update-time variant: excluding the supplier's own id stops an unchanged phone number from
     * colliding with itself.
     */
    boolean existsByPhoneNumberAndIdNotAndDeletedFalse(String phoneNumber, Long id);

    /**
     * Name uniqueness ignores case, so "Steel Works" and "steel works" count as the same name.
     */
    boolean existsByNameIgnoreCaseAndDeletedFalse(String name);

    /**
     * Update-time counterpart of the name check, skipping the supplier being edited.
     */
    boolean existsByNameIgnoreCaseAndIdNotAndDeletedFalse(String name, Long id);
    
    // ============== Dashboard Statistics ==============

    /**
     * Net payables over all suppliers: purchase impact minus unlinked OUT
     * payments plus unlinked adjustments. Uses the same formula as
     * {@link #computeLiveBalancesForAllSuppliers()} and
     * {@link #computeLiveBalanceForSupplier(Long)}. Each subquery is grouped by
     * supplier_id so the LEFT JOINs yield one row per supplier.
     */
    @Query(value = "SELECT COALESCE(SUM(" +
            "COALESCE(pb.impact, 0) - COALESCE(pp.total_pay, 0) + COALESCE(adj.adj_impact, 0)), 0) " +
            "FROM suppliers s " +
            "LEFT JOIN (" +
            "  SELECT pu.supplier_id, SUM(CASE " +
            "    WHEN pu.type = 'RETURN' AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) AND pu.original_purchase_id IS NOT NULL " +
            "      THEN COALESCE(pu.paid_amount, 0) " +
            "    WHEN pu.type = 'RETURN' THEN -(pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount)) " +
            "    ELSE pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount) " +
            "    END) AS impact " +
            "  FROM purchases pu " +
            "  WHERE (pu.status = 'RECEIVED' OR (pu.status = 'CANCELLED' AND pu.type <> 'RETURN' AND EXISTS (" +
            "    SELECT 1 FROM purchases r WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED'" +
            "  ))) AND pu.supplier_id IS NOT NULL " +
            "  GROUP BY pu.supplier_id" +
            ") pb ON pb.supplier_id = s.id " +
            "LEFT JOIN (" +
            "  SELECT supplier_id, SUM(base_amount) AS total_pay " +
            "  FROM payments WHERE type = 'OUT' AND supplier_id IS NOT NULL AND purchase_id IS NULL AND status <> 'CANCELLED' GROUP BY supplier_id" +
            ") pp ON pp.supplier_id = s.id " +
            "LEFT JOIN (" +
            "  SELECT supplier_id, SUM(CASE WHEN direction = 'CREDIT' THEN amount ELSE -amount END) AS adj_impact " +
            "  FROM supplier_balance_adjustments WHERE purchase_id IS NULL GROUP BY supplier_id" +
            ") adj ON adj.supplier_id = s.id", nativeQuery = true)
    BigDecimal sumNetPayables();

    /** Only supplier accounts where we still owe money (balance > 0). */
    @Query(value = "SELECT COALESCE(SUM(CASE WHEN live.balance > 0 THEN live.balance ELSE 0 END), 0) " +
            "FROM (" +
            "  SELECT COALESCE(pb.impact, 0) - COALESCE(pp.total_pay, 0) + COALESCE(adj.adj_impact, 0) AS balance " +
            "  FROM suppliers s " +
            "  LEFT JOIN (" +
            "    SELECT pu.supplier_id, SUM(CASE " +
            "      WHEN pu.type = 'RETURN' AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) AND pu.original_purchase_id IS NOT NULL " +
            "        THEN COALESCE(pu.paid_amount, 0) " +
            "      WHEN pu.type = 'RETURN' THEN -(pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount)) " +
            "      ELSE pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount) " +
            "      END) AS impact " +
            "    FROM purchases pu " +
            "    WHERE (pu.status = 'RECEIVED' OR (pu.status = 'CANCELLED' AND pu.type <> 'RETURN' AND EXISTS (" +
            "      SELECT 1 FROM purchases r WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED'" +
            "    ))) AND pu.supplier_id IS NOT NULL " +
            "    GROUP BY pu.supplier_id" +
            "  ) pb ON pb.supplier_id = s.id " +
            "  LEFT JOIN (" +
            "    SELECT supplier_id, SUM(base_amount) AS total_pay " +
            "    FROM payments WHERE type = 'OUT' AND supplier_id IS NOT NULL AND purchase_id IS NULL AND status <> 'CANCELLED' GROUP BY supplier_id" +
            "  ) pp ON pp.supplier_id = s.id " +
            "  LEFT JOIN (" +
            "    SELECT supplier_id, SUM(CASE WHEN direction = 'CREDIT' THEN amount ELSE -amount END) AS adj_impact " +
            "    FROM supplier_balance_adjustments WHERE purchase_id IS NULL GROUP BY supplier_id" +
            "  ) adj ON adj.supplier_id = s.id " +
            "  WHERE s.deleted = false" +
            ") live", nativeQuery = true)
    BigDecimal sumOutstandingPayables();

    /** Supplier advances: accounts with a negative balance, summed as a positive amount. */
    @Query(value = "SELECT COALESCE(SUM(CASE WHEN live.balance < 0 THEN -live.balance ELSE 0 END), 0) " +
            "FROM (" +
            "  SELECT COALESCE(pb.impact, 0) - COALESCE(pp.total_pay, 0) + COALESCE(adj.adj_impact, 0) AS balance " +
            "  FROM suppliers s " +
            "  LEFT JOIN (" +
            "    SELECT pu.supplier_id, SUM(CASE " +
            "      WHEN pu.type = 'RETURN' AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) AND pu.original_purchase_id IS NOT NULL " +
            "        THEN COALESCE(pu.paid_amount, 0) " +
            "      WHEN pu.type = 'RETURN' THEN -(pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount)) " +
            "      ELSE pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount) " +
            "      END) AS impact " +
            "    FROM purchases pu " +
            "    WHERE (pu.status = 'RECEIVED' OR (pu.status = 'CANCELLED' AND pu.type <> 'RETURN' AND EXISTS (" +
            "      SELECT 1 FROM purchases r WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED'" +
            "    ))) AND pu.supplier_id IS NOT NULL " +
            "    GROUP BY pu.supplier_id" +
            "  ) pb ON pb.supplier_id = s.id " +
            "  LEFT JOIN (" +
            "    SELECT supplier_id, SUM(base_amount) AS total_pay " +
            "    FROM payments WHERE type = 'OUT' AND supplier_id IS NOT NULL AND purchase_id IS NULL AND status <> 'CANCELLED' GROUP BY supplier_id" +
            "  ) pp ON pp.supplier_id = s.id " +
            "  LEFT JOIN (" +
            "    SELECT supplier_id, SUM(CASE WHEN direction = 'CREDIT' THEN amount ELSE -amount END) AS adj_impact " +
            "    FROM supplier_balance_adjustments WHERE purchase_id IS NULL GROUP BY supplier_id" +
            "  ) adj ON adj.supplier_id = s.id " +
            "  WHERE s.deleted = false" +
            ") live", nativeQuery = true)
    BigDecimal sumSupplierAdvances();

    /**
     * Live balance per non-deleted supplier. Positive = we owe them,
     * negative = we have a credit. The balance is returned as an exact TEXT
     * decimal.
     */
    @Query(value = "SELECT s.id, "
            + "  CAST(COALESCE(pb.impact, 0) - COALESCE(pp.total_pay, 0) + COALESCE(adj.adj_impact, 0) AS TEXT) AS balance "
            + "FROM suppliers s "
            + "LEFT JOIN ("
            + "  SELECT pu.supplier_id, SUM(CASE "
            + "    WHEN pu.type = 'RETURN' AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) AND pu.original_purchase_id IS NOT NULL "
            + "      THEN COALESCE(pu.paid_amount, 0) "
            + "    WHEN pu.type = 'RETURN' THEN -(pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount)) "
            + "    ELSE pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount) "
            + "    END) AS impact "
            + "  FROM purchases pu "
            + "  WHERE (pu.status = 'RECEIVED' OR (pu.status = 'CANCELLED' AND pu.type <> 'RETURN' AND EXISTS ("
            + "    SELECT 1 FROM purchases r WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED'"
            + "  ))) AND pu.supplier_id IS NOT NULL "
            + "  GROUP BY pu.supplier_id"
            + ") pb ON pb.supplier_id = s.id "
            + "LEFT JOIN ("
            + "  SELECT supplier_id, SUM(base_amount) AS total_pay "
            + "  FROM payments "
            + "  WHERE type = 'OUT' AND supplier_id IS NOT NULL AND purchase_id IS NULL AND status <> 'CANCELLED' "
            + "  GROUP BY supplier_id"
            + ") pp ON pp.supplier_id = s.id "
            + "LEFT JOIN ("
            + "  SELECT supplier_id, SUM(CASE WHEN direction = 'CREDIT' THEN amount ELSE -amount END) AS adj_impact "
            + "  FROM supplier_balance_adjustments "
            + "  WHERE purchase_id IS NULL "
            + "  GROUP BY supplier_id"
            + ") adj ON adj.supplier_id = s.id "
            + "WHERE s.deleted = false",
            nativeQuery = true)
    List<Object[]> computeLiveBalancesForAllSuppliers();

    /**
     * Per-supplier, per-currency open balance in the document currency.
     * Purchases add their unpaid share of the total amount, returns subtract,
     * unlinked OUT payments (excluding FX settlements) subtract, and
     * adjustments with a display amount (excluding FX differences) add or
     * subtract by direction. Rows with magnitude at or below 0.01 (scaled by
     * effectiveRate for non-base currencies) are filtered out.
     */
    @Query(value = "SELECT s.id, cur.currency_mode, CAST(SUM(cur.impact) AS TEXT) AS native_amount "
            + "FROM suppliers s "
            + "JOIN ("
            + "  SELECT pu.supplier_id AS supplier_id, pu.currency_mode AS currency_mode, "
            + "    SUM(pu.total_amount - pu.total_amount * COALESCE(pu.paid_amount, pu.base_amount) / NULLIF(pu.base_amount, 0)) AS impact "
            + "  FROM purchases pu "
            + "  WHERE (pu.status = 'RECEIVED' OR (pu.status = 'CANCELLED' AND EXISTS ("
            + "    SELECT 1 FROM purchases r WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED'"
            + "  ))) AND pu.supplier_id IS NOT NULL AND pu.type <> 'RETURN' "
            + "  GROUP BY pu.supplier_id, pu.currency_mode "
            + "  UNION ALL "
            + "  SELECT pu.supplier_id AS supplier_id, pu.currency_mode AS currency_mode, "
            + "    -SUM(pu.total_amount - pu.total_amount * COALESCE(pu.paid_amount, pu.base_amount) / NULLIF(pu.base_amount, 0)) AS impact "
            + "  FROM purchases pu "
            + "  WHERE pu.status = 'RECEIVED' AND pu.supplier_id IS NOT NULL AND pu.type = 'RETURN' "
            + "    AND EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) "
            + "  GROUP BY pu.supplier_id, pu.currency_mode "
            + "  UNION ALL "
            + "  SELECT pu.supplier_id AS supplier_id, pu.currency_mode AS currency_mode, "
            + "    SUM(pu.total_amount * COALESCE(pu.paid_amount, 0) / NULLIF(pu.base_amount, 0)) AS impact "
            + "  FROM purchases pu "
            + "  WHERE pu.status = 'RECEIVED' AND pu.supplier_id IS NOT NULL AND pu.type = 'RETURN' "
            + "    AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) AND pu.original_purchase_id IS NOT NULL "
            + "  GROUP BY pu.supplier_id, pu.currency_mode "
            + "  UNION ALL "
            + "  SELECT supplier_id, currency_mode, -SUM(total_amount) AS impact "
            + "  FROM payments "
            + "  WHERE type = 'OUT' AND supplier_id IS NOT NULL AND purchase_id IS NULL AND status <> 'CANCELLED' "
            + "    AND (payment_category IS NULL OR payment_category <> 'FX_SETTLEMENT') "
            + "  GROUP BY supplier_id, currency_mode "
            + "  UNION ALL "
            + "  SELECT supplier_id, COALESCE(currency_mode, :baseCurrency), "
            + "    SUM(CASE WHEN direction = 'CREDIT' THEN display_amount ELSE -display_amount END) AS impact "
            + "  FROM supplier_balance_adjustments "
            + "  WHERE display_amount IS NOT NULL AND purchase_id IS NULL AND type <> 'FX_DIFFERENCE' "
            + "  GROUP BY supplier_id, COALESCE(currency_mode, :baseCurrency)"
            + ") cur ON cur.supplier_id = s.id "
            + "WHERE s.deleted = false AND cur.currency_mode IS NOT NULL "
            + "GROUP BY s.id, cur.currency_mode "
            + "HAVING ABS(SUM(cur.impact)) > (CASE WHEN cur.currency_mode = :baseCurrency THEN 0.01 "
            + "  ELSE 0.01 * COALESCE(:effectiveRate, 1) END)",
            nativeQuery = true)
    List<Object[]> computeNativeBalanceBreakdownForAllSuppliers(@Param("baseCurrency") String baseCurrency,
                                                                @Param("effectiveRate") BigDecimal effectiveRate);

    /**
     * Single-supplier counterpart of {@link #computeNativeBalanceBreakdownForAllSuppliers}
     * (same union and the same small-amount filter, restricted to one supplier).
     */
    @Query(value = "SELECT cur.currency_mode, CAST(SUM(cur.impact) AS TEXT) AS native_amount "
            + "FROM ("
            + "  SELECT pu.currency_mode AS currency_mode, "
            + "    SUM(pu.total_amount - pu.total_amount * COALESCE(pu.paid_amount, pu.base_amount) / NULLIF(pu.base_amount, 0)) AS impact "
            + "  FROM purchases pu "
            + "  WHERE (pu.status = 'RECEIVED' OR (pu.status = 'CANCELLED' AND EXISTS ("
            + "    SELECT 1 FROM purchases r WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED'"
            + "  ))) AND pu.supplier_id = :supplierId AND pu.type <> 'RETURN' "
            + "  GROUP BY pu.currency_mode "
            + "  UNION ALL "
            + "  SELECT pu.currency_mode AS currency_mode, "
            + "    -SUM(pu.total_amount - pu.total_amount * COALESCE(pu.paid_amount, pu.base_amount) / NULLIF(pu.base_amount, 0)) AS impact "
            + "  FROM purchases pu "
            + "  WHERE pu.status = 'RECEIVED' AND pu.supplier_id = :supplierId AND pu.type = 'RETURN' "
            + "    AND EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) "
            + "  GROUP BY pu.currency_mode "
            + "  UNION ALL "
            + "  SELECT pu.currency_mode AS currency_mode, "
            + "    SUM(pu.total_amount * COALESCE(pu.paid_amount, 0) / NULLIF(pu.base_amount, 0)) AS impact "
            + "  FROM purchases pu "
            + "  WHERE pu.status = 'RECEIVED' AND pu.supplier_id = :supplierId AND pu.type = 'RETURN' "
            + "    AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) AND pu.original_purchase_id IS NOT NULL "
            + "  GROUP BY pu.currency_mode "
            + "  UNION ALL "
            + "  SELECT currency_mode, -SUM(total_amount) AS impact "
            + "  FROM payments "
            + "  WHERE type = 'OUT' AND supplier_id = :supplierId AND purchase_id IS NULL AND status <> 'CANCELLED' "
            + "    AND (payment_category IS NULL OR payment_category <> 'FX_SETTLEMENT') "
            + "  GROUP BY currency_mode "
            + "  UNION ALL "
            + "  SELECT COALESCE(currency_mode, :baseCurrency), "
            + "    SUM(CASE WHEN direction = 'CREDIT' THEN display_amount ELSE -display_amount END) AS impact "
            + "  FROM supplier_balance_adjustments "
            + "  WHERE supplier_id = :supplierId AND display_amount IS NOT NULL AND purchase_id IS NULL AND type <> 'FX_DIFFERENCE' "
            + "  GROUP BY COALESCE(currency_mode, :baseCurrency)"
            + ") cur WHERE cur.currency_mode IS NOT NULL "
            + "GROUP BY cur.currency_mode "
            + "HAVING ABS(SUM(cur.impact)) > (CASE WHEN cur.currency_mode = :baseCurrency THEN 0.01 "
            + "  ELSE 0.01 * COALESCE(:effectiveRate, 1) END)",
            nativeQuery = true)
    List<Object[]> computeNativeBalanceBreakdownForSupplier(@Param("supplierId") Long supplierId,
                                                            @Param("baseCurrency") String baseCurrency,
                                                            @Param("effectiveRate") BigDecimal effectiveRate);

    /**
     * Applies the shared formula to one supplier; unlike the list query, it does not check the
     * deleted flag. A received purchase adds base_amount minus paid_amount, and a null paid_amount
     * counts as fully paid, so it adds 0. A return with items subtracts its unpaid part, and a
     * return without items that points at an original purchase adds its paid_amount. Example: a
     * purchase of 1000 with 400 paid gives +600, an unlinked OUT payment of 200 gives -200, and a
     * CREDIT adjustment of 50 gives +50, for a balance of 450. The total is cast to TEXT to carry
     * the exact decimal through the driver.
     */
    @Query(value = "SELECT CAST(COALESCE(SUM("
            + "COALESCE(pb.impact, 0) - COALESCE(pp.total_pay, 0) + COALESCE(adj.adj_impact, 0)), 0) AS TEXT) "
            + "FROM suppliers s "
            + "LEFT JOIN ("
            + "  SELECT pu.supplier_id, SUM(CASE "
            + "    WHEN pu.type = 'RETURN' AND NOT EXISTS (SELECT 1 FROM purchase_items i WHERE i.purchase_id = pu.id) AND pu.original_purchase_id IS NOT NULL "
            + "      THEN COALESCE(pu.paid_amount, 0) "
            + "    WHEN pu.type = 'RETURN' THEN -(pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount)) "
            + "    ELSE pu.base_amount - COALESCE(pu.paid_amount, pu.base_amount) "
            + "    END) AS impact "
            + "  FROM purchases pu "
            + "  WHERE (pu.status = 'RECEIVED' OR (pu.status = 'CANCELLED' AND pu.type <> 'RETURN' AND EXISTS ("
            + "    SELECT 1 FROM purchases r WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED'"
            + "  ))) AND pu.supplier_id IS NOT NULL "
            + "  GROUP BY pu.supplier_id"
            + ") pb ON pb.supplier_id = s.id "
            + "LEFT JOIN ("
            + "  SELECT supplier_id, SUM(base_amount) AS total_pay "
            + "  FROM payments "
            + "  WHERE type = 'OUT' AND supplier_id IS NOT NULL AND purchase_id IS NULL AND status <> 'CANCELLED' "
            + "  GROUP BY supplier_id"
            + ") pp ON pp.supplier_id = s.id "
            + "LEFT JOIN ("
            + "  SELECT supplier_id, SUM(CASE WHEN direction = 'CREDIT' THEN amount ELSE -amount END) AS adj_impact "
            + "  FROM supplier_balance_adjustments "
            + "  WHERE purchase_id IS NULL "
            + "  GROUP BY supplier_id"
            + ") adj ON adj.supplier_id = s.id "
            + "WHERE s.id = :supplierId",
            nativeQuery = true)
    String computeLiveBalanceForSupplierRaw(@Param("supplierId") Long supplierId);

    /**
     * Callers should use this method rather than the raw query. It turns the text result into a
     * BigDecimal with a fixed scale of 4, so all balances compare and display at the same
     * precision.
     */
    default BigDecimal computeLiveBalanceForSupplier(Long supplierId) {
        // Because the aggregate has no GROUP BY it yields one row, and COALESCE makes an id with
        // no matching supplier come back as "0".
        String raw = computeLiveBalanceForSupplierRaw(supplierId);
        // Parsing the decimal text avoids the driver's own numeric mapping. HALF_UP rounding turns
        // "450.123456" into 450.1235, and a null result is passed through as null instead of being
        // parsed.
        return raw != null ? new BigDecimal(raw).setScale(4, RoundingMode.HALF_UP) : null;
    }

    /**
     * Per-supplier count of received non-return purchases that are UNPAID or
     * PARTIAL and still owe more than 0.01 after their linked received returns.
     */
    @Query(value = "SELECT pu.supplier_id, COUNT(*) FROM purchases pu "
            + "WHERE pu.status = 'RECEIVED' AND pu.type <> 'RETURN' AND pu.supplier_id IS NOT NULL "
            + "  AND pu.payment_status IN ('UNPAID', 'PARTIAL') "
            + "  AND (pu.base_amount - COALESCE(pu.paid_amount, 0)) - COALESCE(( "
            + "    SELECT SUM(r.base_amount) FROM purchases r "
            + "    WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED' "
            + "  ), 0) > 0.01 "
            + "GROUP BY pu.supplier_id",
            nativeQuery = true)
    List<Object[]> computeUnpaidPurchaseCountsForAllSuppliers();

    /**
     * Counts received non-return purchases marked UNPAID or PARTIAL that still owe more than 0.01.
     * A null paid_amount counts as 0 here, unlike the balance formula, which treats it as fully
     * paid. The base_amount of every received return pointing at the purchase is then subtracted.
     * Example: base 1000, paid 300 and a return of 650 leave 50, which is counted; a return of 700
     * leaves 0, which is not. COUNT always returns one row, so a supplier with no such purchases
     * gives 0, and the deleted flag is not checked.
     */
    @Query(value = "SELECT COUNT(*) FROM purchases pu "
            + "WHERE pu.status = 'RECEIVED' AND pu.type <> 'RETURN' AND pu.supplier_id = :supplierId "
            + "  AND pu.payment_status IN ('UNPAID', 'PARTIAL') "
            + "  AND (pu.base_amount - COALESCE(pu.paid_amount, 0)) - COALESCE(( "
            + "    SELECT SUM(r.base_amount) FROM purchases r "
            + "    WHERE r.original_purchase_id = pu.id AND r.type = 'RETURN' AND r.status = 'RECEIVED' "
            + "  ), 0) > 0.01",
            nativeQuery = true)
    long computeUnpaidPurchaseCountForSupplier(@Param("supplierId") Long supplierId);
}
