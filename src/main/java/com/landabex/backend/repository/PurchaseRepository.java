package com.landabex.backend.repository;

import com.landabex.backend.entity.Purchase;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PurchaseRepository extends JpaRepository<Purchase, Long>, JpaSpecificationExecutor<Purchase> {

    /** JPQL fragment: true when the purchase has at least one item. */
    String HAS_ITEMS_JPQL = "EXISTS (SELECT 1 FROM PurchaseItem pi2 WHERE pi2.purchase = p)";
    /** SQL fragment: true when the purchases row has at least one purchase_items child. */
    String HAS_ITEMS_SQL = "EXISTS (SELECT 1 FROM purchase_items pi3 WHERE pi3.purchase_id = p.id)";
    /** JPQL fragment: true when the linked original purchase is cancelled. */
    String ORIGINAL_CANCELLED_JPQL = "p.originalPurchase IS NOT NULL AND p.originalPurchase.status = 'CANCELLED'";
    /** SQL fragment: true when the linked original purchase is cancelled. */
    String ORIGINAL_CANCELLED_SQL = "EXISTS (SELECT 1 FROM purchases po WHERE po.id = p.original_purchase_id AND po.status = 'CANCELLED')";

    /** Total amount for received purchases in a date range. */
    @Query("SELECT COALESCE(SUM(p.totalAmount), 0) FROM Purchase p " +
           "WHERE p.status = 'RECEIVED' AND p.purchaseDate >= :start AND p.purchaseDate < :end")
    BigDecimal sumReceivedInRange(@Param("start") LocalDateTime start,
                                   @Param("end") LocalDateTime end);

    /** Latest non-null currency rate from the purchases table. */
    @org.springframework.data.jpa.repository.Query(value =
        "SELECT p.currency_rate FROM purchases p " +
        "WHERE p.currency_rate IS NOT NULL " +
        "ORDER BY p.purchase_date DESC LIMIT 1",
        nativeQuery = true)
    BigDecimal findLatestCurrencyRate();

    /** Total base amount for received purchases in a date range.
     *  Returns with items whose original purchase is cancelled → 0.
     *  Other returns with items                               → negative baseAmount.
     *  Returns without items                                  → 0.
     *  Normal purchases                                       → baseAmount. */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "   AND EXISTS (SELECT 1 FROM PurchaseItem pi2 WHERE pi2.purchase = p) " +
           "   AND p.originalPurchase IS NOT NULL " +
           "   AND p.originalPurchase.status = 'CANCELLED' THEN 0 " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "   AND EXISTS (SELECT 1 FROM PurchaseItem pi2 WHERE pi2.purchase = p) " +
           "THEN -p.baseAmount " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN THEN 0 " +
           "ELSE p.baseAmount END), 0) FROM Purchase p " +
           "WHERE p.status = 'RECEIVED' " +
           "AND p.purchaseDate >= :start AND p.purchaseDate < :end")
    BigDecimal sumBaseAmountInRange(@Param("start") LocalDateTime start,
                                     @Param("end") LocalDateTime end);

    /**
     * Cash line items in a date range, for regular purchases of any status and received rows:
     * - PURCHASE: paid_amount, or the full base amount when unset.
     * - RETURN: returned cash (paid_amount, 0 when unset).
     * Each row also carries the OUT payments applied to it, its currency mode and rate. */
    @org.springframework.data.jpa.repository.Query(value =
        "SELECT " +
        "  p.type, " +
        "  CAST(CASE WHEN p.type = 'RETURN' THEN COALESCE(p.paid_amount, 0) " +
        "            ELSE COALESCE(p.paid_amount, p.base_amount) END AS TEXT) AS cashAmountBase, " +
        "  CAST(COALESCE(pmt.applied_out, 0) AS TEXT) AS appliedOut, " +
        "  p.currency_mode, p.currency_rate " +
        "FROM purchases p " +
        "LEFT JOIN ( " +
        "  SELECT purchase_id, COALESCE(SUM(base_amount), 0) AS applied_out " +
        "  FROM payments " +
        "  WHERE type = 'OUT' AND purchase_id IS NOT NULL AND status <> 'CANCELLED' " +
        "  GROUP BY purchase_id " +
        ") pmt ON pmt.purchase_id = p.id " +
        "WHERE (p.type = 'PURCHASE' OR p.status = 'RECEIVED') " +
        "  AND p.purchase_date >= :start AND p.purchase_date < :end",
        nativeQuery = true)
    java.util.List<Object[]> findPurchasesCashLineItemsInRange(
        @Param("start") String start, @Param("end") String end);

    /**
     * All-time cash paid: per regular purchase (paid_amount − applied OUT payments), clamped
     * at 0 per row via MAX; returns subtract their paid_amount.
     */
    @org.springframework.data.jpa.repository.Query(value =
        "SELECT COALESCE(SUM( " +
        "  CASE " +
        "    WHEN p.type = 'RETURN' THEN -COALESCE(p.paid_amount, 0) " +
        "    ELSE MAX(COALESCE(p.paid_amount, p.base_amount) - COALESCE(pmt.applied_out, 0), 0) " +
        "  END), 0) " +
        "FROM purchases p " +
        "LEFT JOIN ( " +
        "  SELECT purchase_id, COALESCE(SUM(base_amount), 0) AS applied_out " +
        "  FROM payments " +
        "  WHERE type = 'OUT' AND purchase_id IS NOT NULL AND status <> 'CANCELLED' " +
        "  GROUP BY purchase_id " +
        ") pmt ON pmt.purchase_id = p.id " +
        "WHERE p.type = 'PURCHASE' OR p.status = 'RECEIVED'",
        nativeQuery = true)
    BigDecimal sumAllPaidAmount();

    /** Unpaid remainder (base amount above paid amount) of received non-return purchases in a date range. */
    @Query("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.baseAmount, 0) > COALESCE(p.paidAmount, COALESCE(p.baseAmount, 0)) " +
           "THEN COALESCE(p.baseAmount, 0) - COALESCE(p.paidAmount, COALESCE(p.baseAmount, 0)) " +
           "ELSE 0 END), 0) " +
           "FROM Purchase p " +
           "WHERE p.status = 'RECEIVED' " +
           "AND p.type <> com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "AND p.purchaseDate >= :start AND p.purchaseDate < :end")
    BigDecimal sumCreditAmountInRange(@Param("start") LocalDateTime start,
                                      @Param("end") LocalDateTime end);

    /** All-time total base amount for received purchases, with the same return rules as sumBaseAmountInRange. */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "   AND EXISTS (SELECT 1 FROM PurchaseItem pi2 WHERE pi2.purchase = p) " +
           "   AND p.originalPurchase IS NOT NULL " +
           "   AND p.originalPurchase.status = 'CANCELLED' THEN 0 " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "   AND EXISTS (SELECT 1 FROM PurchaseItem pi2 WHERE pi2.purchase = p) " +
           "THEN -p.baseAmount " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN THEN 0 " +
           "ELSE p.baseAmount END), 0) FROM Purchase p " +
           "WHERE p.status = 'RECEIVED'")
    BigDecimal sumAllBaseAmounts();

    /** Total base amount of one supplier's received purchases, with the same return rules as sumBaseAmountInRange. */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "   AND EXISTS (SELECT 1 FROM PurchaseItem pi2 WHERE pi2.purchase = p) " +
           "   AND p.originalPurchase IS NOT NULL " +
           "   AND p.originalPurchase.status = 'CANCELLED' THEN 0 " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "   AND EXISTS (SELECT 1 FROM PurchaseItem pi2 WHERE pi2.purchase = p) " +
           "THEN -p.baseAmount " +
           "WHEN p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN THEN 0 " +
           "ELSE p.baseAmount END), 0) FROM Purchase p " +
           "WHERE p.status = 'RECEIVED' AND p.supplier.id = :supplierId")
    BigDecimal sumBaseAmountBySupplier(@Param("supplierId") Long supplierId);

    /** Received purchases in a date range split into rows whose currency matches the display
     *  currency (summed in total_amount) and all others (summed in base_amount). */
    @Query(value =
        "SELECT " +
        "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) = :display THEN " +
        "    CASE WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) AND EXISTS " +
        "               (SELECT 1 FROM purchases po WHERE po.id = p.original_purchase_id " +
        "                  AND po.status = 'CANCELLED') THEN 0 " +
        "         WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) THEN -p.total_amount " +
        "         WHEN p.type = 'RETURN' THEN 0 ELSE p.total_amount END " +
        "  ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
        "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) <> :display THEN " +
        "    CASE WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) AND EXISTS " +
        "               (SELECT 1 FROM purchases po WHERE po.id = p.original_purchase_id " +
        "                  AND po.status = 'CANCELLED') THEN 0 " +
        "         WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) THEN -p.base_amount " +
        "         WHEN p.type = 'RETURN' THEN 0 ELSE p.base_amount END " +
        "  ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
        "FROM purchases p " +
        "WHERE p.status = 'RECEIVED' " +
        "  AND p.purchase_date >= :start AND p.purchase_date < :end",
        nativeQuery = true)
    java.util.List<Object[]> findPurchaseBreakdown(
        @Param("start") String start, @Param("end") String end,
        @Param("display") String display, @Param("baseCurrency") String baseCurrency);

    /** All-time variant of findPurchaseBreakdown. */
    @Query(value =
        "SELECT " +
        "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) = :display THEN " +
        "    CASE WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) AND EXISTS " +
        "               (SELECT 1 FROM purchases po WHERE po.id = p.original_purchase_id " +
        "                  AND po.status = 'CANCELLED') THEN 0 " +
        "         WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) THEN -p.total_amount " +
        "         WHEN p.type = 'RETURN' THEN 0 ELSE p.total_amount END " +
        "  ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
        "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) <> :display THEN " +
        "    CASE WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) AND EXISTS " +
        "               (SELECT 1 FROM purchases po WHERE po.id = p.original_purchase_id " +
        "                  AND po.status = 'CANCELLED') THEN 0 " +
        "         WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) THEN -p.base_amount " +
        "         WHEN p.type = 'RETURN' THEN 0 ELSE p.base_amount END " +
        "  ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
        "FROM purchases p " +
        "WHERE p.status = 'RECEIVED'",
        nativeQuery = true)
    java.util.List<Object[]> findPurchaseBreakdownAllTime(
        @Param("display") String display, @Param("baseCurrency") String baseCurrency);

    /** All-time variant of findPurchaseBreakdown for one supplier. */
    @Query(value =
        "SELECT " +
        "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) = :display THEN " +
        "    CASE WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) AND EXISTS " +
        "               (SELECT 1 FROM purchases po WHERE po.id = p.original_purchase_id " +
        "                  AND po.status = 'CANCELLED') THEN 0 " +
        "         WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) THEN -p.total_amount " +
        "         WHEN p.type = 'RETURN' THEN 0 ELSE p.total_amount END " +
        "  ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
        "  CAST(COALESCE(SUM(CASE WHEN COALESCE(p.currency_mode, :baseCurrency) <> :display THEN " +
        "    CASE WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) AND EXISTS " +
        "               (SELECT 1 FROM purchases po WHERE po.id = p.original_purchase_id " +
        "                  AND po.status = 'CANCELLED') THEN 0 " +
        "         WHEN p.type = 'RETURN' AND EXISTS (SELECT 1 FROM purchase_items pi3 " +
        "                            WHERE pi3.purchase_id = p.id) THEN -p.base_amount " +
        "         WHEN p.type = 'RETURN' THEN 0 ELSE p.base_amount END " +
        "  ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
        "FROM purchases p " +
        "WHERE p.status = 'RECEIVED' AND p.supplier_id = :supplierId",
        nativeQuery = true)
    java.util.List<Object[]> findPurchaseBreakdownAllTimeBySupplier(
        @Param("display") String display, @Param("baseCurrency") String baseCurrency,
        @Param("supplierId") Long supplierId);

    /** Number of received non-return purchases in a date range. */
    @Query("SELECT COUNT(p) FROM Purchase p " +
           "WHERE p.status = 'RECEIVED' " +
           "AND p.type <> com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "AND p.purchaseDate >= :start AND p.purchaseDate < :end")
    Long countReceivedInRange(@Param("start") LocalDateTime start,
                              @Param("end") LocalDateTime end);

    /** Paid amounts in display currency per currency mode, in a date range; returns subtract. */
    @Query(value =
        "SELECT p.currency_mode,\n" +
        "       CAST(COALESCE(SUM(\n" +
        "         CASE WHEN p.type = 'RETURN' THEN -COALESCE(p.paid_amount_display, 0)\n" +
        "              ELSE COALESCE(p.paid_amount_display, p.total_amount) END\n" +
        "       ), 0) AS TEXT) AS total\n" +
        "FROM purchases p\n" +
        "WHERE (p.type = 'PURCHASE' OR p.status = 'RECEIVED')\n" +
        "  AND p.purchase_date >= :start AND p.purchase_date < :end\n" +
        "GROUP BY p.currency_mode\n",
        nativeQuery = true)
    List<Object[]> sumPurchasesByCurrencyInRange(@Param("start") String start, @Param("end") String end);

    /** All-time paid amounts in display currency per currency mode; returns subtract. */
    @Query(value =
        "SELECT p.currency_mode,\n" +
        "       CAST(COALESCE(SUM(\n" +
        "         CASE WHEN p.type = 'RETURN' THEN -COALESCE(p.paid_amount_display, 0)\n" +
        "              ELSE COALESCE(p.paid_amount_display, p.total_amount) END\n" +
        "       ), 0) AS TEXT) AS total\n" +
        "FROM purchases p\n" +
        "WHERE p.type = 'PURCHASE' OR p.status = 'RECEIVED'\n" +
        "GROUP BY p.currency_mode\n",
        nativeQuery = true)
    List<Object[]> sumAllPaidAmountByCurrency();

    /** Paid amounts in display currency per currency mode, for purchases before a date; returns subtract. */
    @Query(value =
        "SELECT p.currency_mode,\n" +
        "       CAST(COALESCE(SUM(\n" +
        "         CASE WHEN p.type = 'RETURN' THEN -COALESCE(p.paid_amount_display, 0)\n" +
        "              ELSE COALESCE(p.paid_amount_display, p.total_amount) END\n" +
        "       ), 0) AS TEXT) AS total\n" +
        "FROM purchases p\n" +
        "WHERE (p.type = 'PURCHASE' OR p.status = 'RECEIVED') AND p.purchase_date < :end\n" +
        "GROUP BY p.currency_mode\n",
        nativeQuery = true)
    List<Object[]> sumPaidAmountByCurrencyUpTo(@Param("end") String end);

    /** Unpaid remainder (base amount above paid amount) of all received purchases. */
    @Query("SELECT COALESCE(SUM(CASE WHEN COALESCE(p.baseAmount, 0) > COALESCE(p.paidAmount, COALESCE(p.baseAmount, 0)) " +
           "THEN COALESCE(p.baseAmount, 0) - COALESCE(p.paidAmount, COALESCE(p.baseAmount, 0)) " +
           "ELSE 0 END), 0) " +
           "FROM Purchase p " +
           "WHERE p.status = 'RECEIVED'")
    BigDecimal sumOutstandingSupplierDebt();

    List<Purchase> findByShift_IdOrderByPurchaseDateDesc(Long shiftId);

    List<Purchase> findByCurrencyModeAndCurrencyRateLessThan(String currencyMode, BigDecimal currencyRate);

    /** Cash paid out for non-return purchases of one shift (paid amount, or base amount when unset). */
    @Query("SELECT COALESCE(SUM(COALESCE(p.paidAmount, p.baseAmount)), 0) FROM Purchase p " +
           "WHERE p.shift.id = :shiftId " +
           "AND p.type <> com.landabex.backend.entity.Purchase.PurchaseType.RETURN")
    BigDecimal sumPurchaseCashOutByShift(@Param("shiftId") Long shiftId);

    Page<Purchase> findByStatusOrderByPurchaseDateDesc(Purchase.PurchaseStatus status, Pageable pageable);

    /** Received purchases of a supplier in the given payment statuses that still owe more than 0.01
     *  after their paid amount and received returns, oldest first. */
    @Query("SELECT p FROM Purchase p " +
           "WHERE p.supplier.id = :supplierId " +
           "AND p.status = com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED " +
           "AND p.paymentStatus IN :statuses " +
           "AND (p.baseAmount - COALESCE(p.paidAmount, 0)) - COALESCE((" +
           "  SELECT SUM(r.baseAmount) FROM Purchase r " +
           "  WHERE r.originalPurchase = p " +
           "  AND r.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "  AND r.status = com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED" +
           "), 0) > 0.01 " +
           "ORDER BY p.purchaseDate ASC")
    List<Purchase> findOpenPurchasesForSupplier(@Param("supplierId") Long supplierId,
                                                @Param("statuses") List<Purchase.PaymentStatus> statuses);

    /** Sum of received returns' base amount for a specific original purchase. */
    @Query("SELECT COALESCE(SUM(r.baseAmount), 0) FROM Purchase r " +
           "WHERE r.originalPurchase.id = :purchaseId " +
           "AND r.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "AND r.status = com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED")
    BigDecimal sumReturnedDebtReductionForPurchase(@Param("purchaseId") Long purchaseId);

    /** Ids of the received returns of a purchase, ascending. */
    @Query("SELECT r.id FROM Purchase r " +
           "WHERE r.originalPurchase.id = :purchaseId " +
           "AND r.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "AND r.status = com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED " +
           "ORDER BY r.id ASC")
    List<Long> findActiveReturnIdsForPurchase(@Param("purchaseId") Long purchaseId);

    /** Ids of every RECEIVED row. */
    @Query("SELECT p.id FROM Purchase p WHERE p.status = 'RECEIVED'")
    List<Long> findAllActiveIds();

    /** Balance impact of a supplier's received purchases before a date:
     *  base amount minus net cash paid (paid amount less applied OUT payments, clamped at 0). */
    @org.springframework.data.jpa.repository.Query(value =
        "SELECT COALESCE(SUM( " +
        "  pu.base_amount " +
        "  - MAX(COALESCE(pu.paid_amount, pu.base_amount) - COALESCE(pmt.applied_out, 0), 0)), 0) " +
        "FROM purchases pu " +
        "LEFT JOIN ( " +
        "  SELECT purchase_id, COALESCE(SUM(base_amount), 0) AS applied_out " +
        "  FROM payments " +
        "  WHERE type = 'OUT' AND purchase_id IS NOT NULL AND status <> 'CANCELLED' " +
        "  GROUP BY purchase_id " +
        ") pmt ON pmt.purchase_id = pu.id " +
        "WHERE pu.supplier_id = :supplierId " +
        "  AND pu.status = 'RECEIVED' " +
        "  AND pu.purchase_date < :before",
        nativeQuery = true)
    BigDecimal sumSupplierPurchasesBalanceImpactBefore(@Param("supplierId") Long supplierId,
                                                        @Param("before") LocalDateTime before);

    /** A supplier's received purchase rows in a date range, oldest first.
     *  @return columns: [0]id, [1]purchase_date, [2]base_amount, [3]paid_net (text —
     *  net cash paid, clamped at 0), [4]total_amount, [5]currency_mode. */
    @Query(value =
        "SELECT pu.id, pu.purchase_date, pu.base_amount, " +
        "  CAST(MAX(COALESCE(pu.paid_amount, pu.base_amount) - COALESCE(pmt.applied_out, 0), 0) AS TEXT) AS paid_net, " +
        "  pu.total_amount, pu.currency_mode " +
        "FROM purchases pu " +
        "LEFT JOIN ( " +
        "  SELECT purchase_id, COALESCE(SUM(base_amount), 0) AS applied_out " +
        "  FROM payments " +
        "  WHERE type = 'OUT' AND purchase_id IS NOT NULL AND status <> 'CANCELLED' " +
        "  GROUP BY purchase_id " +
        ") pmt ON pmt.purchase_id = pu.id " +
        "WHERE pu.supplier_id = :supplierId " +
        "  AND pu.status = 'RECEIVED' " +
        "  AND pu.purchase_date >= :start AND pu.purchase_date < :end " +
        "ORDER BY pu.purchase_date ASC, pu.id ASC", nativeQuery = true)
    List<Object[]> findSupplierStatementRowsInRange(@Param("supplierId") Long supplierId,
                                                     @Param("start") LocalDateTime start,
                                                     @Param("end") LocalDateTime end);

    /** Received returns of one original purchase. */
    @Query("SELECT p FROM Purchase p WHERE p.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "AND p.originalPurchase.id = :originalPurchaseId " +
           "AND p.status = com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED")
    List<Purchase> findActiveReturnsByOriginalPurchase(@Param("originalPurchaseId") Long originalPurchaseId);

    /** Full purchase history for a supplier — every row (received and cancelled), ordered by id. */
    @Query("SELECT p FROM Purchase p WHERE p.supplier.id = :supplierId ORDER BY p.id")
    List<Purchase> findAllForStatementBySupplier(@Param("supplierId") Long supplierId);

    /** Ids of a supplier's purchases that have a RECEIVED return referencing them. */
    @Query("SELECT DISTINCT r.originalPurchase.id FROM Purchase r " +
           "WHERE r.type = com.landabex.backend.entity.Purchase.PurchaseType.RETURN " +
           "AND r.status = com.landabex.backend.entity.Purchase.PurchaseStatus.RECEIVED " +
           "AND r.originalPurchase.supplier.id = :supplierId")
    List<Long> findIdsWithActiveReturnForSupplier(@Param("supplierId") Long supplierId);

    /**
     * Most recent exchange rate (> 1) of a received PURCHASE recorded strictly
     * before {@code endExclusive}. Row: [purchase_date, currency_rate].
     */
    @Query(value = "SELECT p.purchase_date, p.currency_rate FROM purchases p WHERE p.type = 'PURCHASE' AND p.status = 'RECEIVED' AND p.currency_rate IS NOT NULL AND p.currency_rate > 1 AND p.purchase_date < :endExclusive ORDER BY p.purchase_date DESC, p.id DESC LIMIT 1",
            nativeQuery = true)
    List<Object[]> findLatestCurrencyRateBefore(@Param("endExclusive") String endExclusive);
}
