/*
 * Reads and aggregates Sale rows for dashboards, periodic reports, cash-drawer summaries, client
 * statements and shift totals, through derived finders, JPQL and native SQL. Most totals keep to a
 * few shared rules. Only ACTIVE rows count. A RETURN subtracts, in revenue totals only when it has
 * line items. Rows whose original sale is CANCELLED are dropped. Amounts use baseAmount, falling
 * back to totalAmount. Native queries take their date bounds as Strings over a half-open window
 * [start, end) and return amounts CAST to TEXT inside Object[] rows, so callers must parse the
 * text back into numbers.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Sale;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Extends JpaRepository for CRUD on Long ids and JpaSpecificationExecutor for dynamic
 * Specification filtering. The String constants repeat text that each query annotation also writes
 * out inline, so editing a constant alone changes no query and both copies must be kept equal.
 * Example of the consignment rule in findTotalRevenue: a SALE with baseAmount 100 and one
 * consignment line of 2 × 15 adds 100 − 30 = 70. A RETURN with the same figures and at least one
 * line item adds −70. A RETURN with no line items adds 0.
 */
@Repository
public interface SaleRepository extends JpaRepository<Sale, Long>, JpaSpecificationExecutor<Sale> {

    // ============================================
    // SHARED QUERY FRAGMENTS
    // ============================================

    /** Consignment-lot portion of a sale (price per item × quantity of consignment lines), 0 if none. */
    String CONSIGNMENT_PORTION_JPQL = "COALESCE((SELECT SUM(si.pricePerItem * si.quantity) FROM SaleItem si WHERE si.sale = s AND si.consignmentLotItem IS NOT NULL), 0)";

    /** True when the sale has at least one line item. */
    String HAS_LINE_ITEMS_JPQL = "EXISTS (SELECT 1 FROM SaleItem si2 WHERE si2.sale = s)";

    /** True unless the sale's original sale is cancelled. */
    String NOT_FULL_CANCEL_REVERSAL_JPQL = "NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')";

    /** Native-SQL counterpart of {@link #HAS_LINE_ITEMS_JPQL}. */
    String HAS_LINE_ITEMS_SQL = "EXISTS (SELECT 1 FROM sale_items si3 WHERE si3.sale_id = s.id)";

    /** Native-SQL counterpart of {@link #NOT_FULL_CANCEL_REVERSAL_JPQL}. */
    String NOT_FULL_CANCEL_REVERSAL_SQL = "NOT EXISTS (SELECT 1 FROM sales oc WHERE oc.id = s.original_sale_id AND oc.status = 'CANCELLED')";

    /** Native query text of {@link #findSettlementDiscountBreakdown}. */
    String SETTLEMENT_DISCOUNT_BREAKDOWN_SQL = "SELECT   CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) = :display THEN s.settlement_discount_value ELSE 0 END), 0) AS TEXT) AS native_match_sum,   CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) <> :display THEN s.settlement_discount_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum FROM sales s WHERE s.status = 'ACTIVE' AND s.type = 'SALE'   AND s.sale_date >= :start AND s.sale_date < :end";

    /** Native query text of {@link #findSaleOnlyRevenueBreakdown}. */
    String SALE_ONLY_REVENUE_BREAKDOWN_SQL = "SELECT   CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) = :display THEN s.total_amount ELSE 0 END), 0) AS TEXT) AS native_match_sum,   CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) <> :display THEN COALESCE(s.base_amount, s.total_amount) ELSE 0 END), 0) AS TEXT) AS other_base_sum FROM sales s WHERE s.status = 'ACTIVE' AND s.type = 'SALE'   AND s.sale_date >= :start AND s.sale_date < :end";

    // ============================================
    // DASHBOARD & ANALYTICS QUERIES
    // ============================================

    /**
     * Calculate total revenue for ALL TIME (returns subtract, rows whose
     * original sale is cancelled are excluded).
     * Uses baseAmount (falling back to totalAmount) for consistent calculations.
     *
     * Consignment-aware: each sale's consignment-lot portion
     * (price per item × quantity of its consignment lines) is subtracted per sale.
     * A sale containing no consignment lines subtracts 0.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE
            WHEN s.type = 'SALE' THEN
                (COALESCE(s.baseAmount, s.totalAmount) - COALESCE((SELECT SUM(si.pricePerItem * si.quantity) FROM SaleItem si WHERE si.sale = s AND si.consignmentLotItem IS NOT NULL), 0))
            WHEN s.type = 'RETURN' AND EXISTS (SELECT 1 FROM SaleItem si2 WHERE si2.sale = s) THEN
                -(COALESCE(s.baseAmount, s.totalAmount) - COALESCE((SELECT SUM(si.pricePerItem * si.quantity) FROM SaleItem si WHERE si.sale = s AND si.consignmentLotItem IS NOT NULL), 0))
            ELSE 0
        END), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
    """)
    Optional<BigDecimal> findTotalRevenue();

    /**
     * Count all active sales (excludes cancelled)
     */
    @Query("SELECT COUNT(s) FROM Sale s WHERE s.status = 'ACTIVE' AND s.type = 'SALE'")
    Long countActiveSales();

    /**
     * Total discount given on active sales.
     */
    @Query("SELECT COALESCE(SUM(s.discountAmount), 0) FROM Sale s WHERE s.status = 'ACTIVE' AND s.type = 'SALE'")
    BigDecimal sumDiscountAmountAllTime();

    /** Discount given on active sales in a date range. */
    @Query("SELECT COALESCE(SUM(s.discountAmount), 0) FROM Sale s WHERE s.status = 'ACTIVE' AND s.type = 'SALE' AND s.saleDate >= :start AND s.saleDate < :end")
    BigDecimal sumDiscountAmountInRange(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /** Discount given on active sales since a given moment. */
    @Query("SELECT COALESCE(SUM(s.discountAmount), 0) FROM Sale s WHERE s.status = 'ACTIVE' AND s.type = 'SALE' AND s.saleDate >= :startDate")
    BigDecimal sumDiscountAmountSince(@Param("startDate") LocalDateTime startDate);

    /**
     * Find sales with a sale date between the two given dates, both days included
     */
    default List<Sale> findBySaleDateBetween(LocalDate start, LocalDate end) {
        return findBySaleDateGreaterThanEqualAndSaleDateLessThan(start.atStartOfDay(), end.plusDays(1).atStartOfDay());
    }

    /**
     * Find sales for a specific date
     */
    default List<Sale> findBySaleDate(LocalDate saleDate) {
        return findBySaleDateBetween(saleDate, saleDate);
    }

    List<Sale> findBySaleDateGreaterThanEqualAndSaleDateLessThan(LocalDateTime start, LocalDateTime end);

    /**
     * Find sales in the given currency mode whose rate is below the given value.
     */
    List<Sale> findByCurrencyModeAndCurrencyRateLessThan(String currencyMode, BigDecimal currencyRate);

    /**
     * Most recent non-null exchange rate among all sales that recorded one.
     * Null if no sale has ever recorded a rate.
     */
    @Query(value = "SELECT s.currency_rate FROM sales s WHERE s.currency_rate IS NOT NULL ORDER BY s.sale_date DESC LIMIT 1", nativeQuery = true)
    BigDecimal findLatestCurrencyRate();

    /**
     * Most recent exchange rate (> 1) of an active SALE recorded strictly
     * before {@code endExclusive}. Row: [sale_date, currency_rate].
     */
    @Query(value = "SELECT s.sale_date, s.currency_rate FROM sales s WHERE s.type = 'SALE' AND s.status = 'ACTIVE' AND s.currency_rate IS NOT NULL AND s.currency_rate > 1 AND s.sale_date < :endExclusive ORDER BY s.sale_date DESC, s.id DESC LIMIT 1",
            nativeQuery = true)
    List<Object[]> findLatestCurrencyRateBefore(@Param("endExclusive") String endExclusive);

    /**
     * Daily revenue — net of active returns in the same window, excluding
     * rows whose original sale is cancelled, computed in base currency.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE
            WHEN s.type = 'SALE' THEN COALESCE(s.baseAmount, s.totalAmount)
            WHEN s.type = 'RETURN' AND EXISTS (SELECT 1 FROM SaleItem si2 WHERE si2.sale = s) THEN -COALESCE(s.baseAmount, s.totalAmount)
            ELSE 0
        END), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
        AND s.saleDate >= :startOfDay AND s.saleDate < :endOfDay
    """)
    BigDecimal findDailyRevenue(@Param("startOfDay") LocalDateTime startOfDay,
                                 @Param("endOfDay") LocalDateTime endOfDay);

    /**
     * Cash line item for cash-in-drawer reconciliation.
     *
     * Returned row columns:
     *   0: type ('SALE' | 'RETURN')
     *   1: paid amount in base currency
     *   2: applied cash IN in base currency (only non-cancelled IN payments)
     *   3: sale.currency_mode (null = base)
     *   4: sale.currency_rate
     */
    @Query(value = "SELECT s.type, " +
            "CAST(COALESCE(s.paid_amount, s.base_amount, s.total_amount) AS TEXT) AS cashAmountBase, " +
            "CAST(COALESCE(p.applied_in, 0) AS TEXT) AS appliedIn, " +
            "s.currency_mode, s.currency_rate " +
            "FROM sales s " +
            "LEFT JOIN (" +
            "  SELECT sale_id, COALESCE(SUM(base_amount), 0) AS applied_in " +
            "  FROM payments " +
            "  WHERE type = 'IN' AND sale_id IS NOT NULL AND status <> 'CANCELLED' " +
            "  GROUP BY sale_id" +
            ") p ON p.sale_id = s.id " +
            "WHERE s.sale_date >= :start AND s.sale_date < :end",
            nativeQuery = true)
    List<Object[]> findSalesCashLineItemsInRange(@Param("start") String start,
                                                  @Param("end") String end);

    /**
     * All-time cash-collected balance: for each SALE, its paid amount less the
     * applied non-cancelled cash IN payments (floored at 0); each RETURN
     * subtracts its paid amount (falling back to base, then total amount).
     */
    @Query(value = "SELECT COALESCE(SUM(" +
            "  CASE " +
            "    WHEN s.type = 'SALE' THEN " +
            "      MAX(COALESCE(s.paid_amount, s.base_amount, s.total_amount) - COALESCE(p.applied_in, 0), 0) " +
            "    WHEN s.type = 'RETURN' THEN " +
            "      -COALESCE(s.paid_amount, s.base_amount, s.total_amount) " +
            "    ELSE 0 " +
            "  END" +
            "), 0) " +
            "FROM sales s " +
            "LEFT JOIN (" +
            "  SELECT sale_id, COALESCE(SUM(base_amount), 0) AS applied_in " +
            "  FROM payments " +
            "  WHERE type = 'IN' AND sale_id IS NOT NULL AND status <> 'CANCELLED' " +
            "  GROUP BY sale_id" +
            ") p ON p.sale_id = s.id",
            nativeQuery  = true)
    BigDecimal findAllTimeCashCollected();

    /**
     * All-time cash collected, grouped by each sale's currency.
     *
     * Row: [currency (base or the sale's currency_mode), collected TEXT, refunded TEXT]
     */
    @Query(value = "SELECT COALESCE(s.currency_mode, :baseCurrency), " +
            "CAST(COALESCE(SUM(CASE WHEN s.type = 'SALE' THEN " +
            "  COALESCE(s.paid_amount_display, s.total_amount) ELSE 0 END), 0) AS TEXT), " +
            "CAST(COALESCE(SUM(CASE WHEN s.type = 'RETURN' THEN " +
            "  COALESCE(s.paid_amount_display, s.total_amount) ELSE 0 END), 0) AS TEXT) " +
            "FROM sales s " +
            "GROUP BY COALESCE(s.currency_mode, :baseCurrency)",
            nativeQuery = true)
    List<Object[]> findAllTimeCashCollectedByCurrency(@Param("baseCurrency") String baseCurrency);

    /**
     * Variant of {@link #findAllTimeCashCollectedByCurrency} limited to sales
     * dated strictly before {@code :end} (exclusive upper bound on
     * {@code s.sale_date}).
     */
    @Query(value = "SELECT COALESCE(s.currency_mode, :baseCurrency), " +
            "CAST(COALESCE(SUM(CASE WHEN s.type = 'SALE' THEN " +
            "  COALESCE(s.paid_amount_display, s.total_amount) ELSE 0 END), 0) AS TEXT), " +
            "CAST(COALESCE(SUM(CASE WHEN s.type = 'RETURN' THEN " +
            "  COALESCE(s.paid_amount_display, s.total_amount) ELSE 0 END), 0) AS TEXT) " +
            "FROM sales s " +
            "WHERE s.sale_date < :end " +
            "GROUP BY COALESCE(s.currency_mode, :baseCurrency)",
            nativeQuery = true)
    List<Object[]> findCashCollectedByCurrencyUpTo(@Param("baseCurrency") String baseCurrency,
                                                    @Param("end") String end);

    /**
     * Daily credit sales: the unpaid remainder (baseAmount - paidAmount,
     * floored at 0) of every active SALE in the window.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE
            WHEN s.type = 'SALE' THEN
              CASE
                WHEN COALESCE(s.baseAmount, 0) > COALESCE(s.paidAmount, COALESCE(s.baseAmount, 0))
                THEN COALESCE(s.baseAmount, 0) - COALESCE(s.paidAmount, COALESCE(s.baseAmount, 0))
                ELSE 0
              END
            ELSE 0
        END), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND s.saleDate >= :startOfDay AND s.saleDate < :endOfDay
    """)
    BigDecimal findDailyCreditSales(@Param("startOfDay") LocalDateTime startOfDay,
                                     @Param("endOfDay") LocalDateTime endOfDay);

    /**
     * Weekly revenue - net of active returns since the start date, excluding
     * rows whose original sale is cancelled, computed in base currency.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE
            WHEN s.type = 'SALE' THEN COALESCE(s.baseAmount, s.totalAmount)
            WHEN s.type = 'RETURN' AND EXISTS (SELECT 1 FROM SaleItem si2 WHERE si2.sale = s) THEN -COALESCE(s.baseAmount, s.totalAmount)
            ELSE 0
        END), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
        AND s.saleDate >= :startDate
    """)
    BigDecimal findWeeklyRevenue(@Param("startDate") LocalDateTime startDate);

    /**
     * Daily transaction count (today, excluding returns)
     */
    @Query("""
        SELECT COUNT(s)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND s.type = 'SALE'
        AND s.saleDate >= :startOfDay AND s.saleDate < :endOfDay
    """)
    Long findDailyTransactionCount(@Param("startOfDay") LocalDateTime startOfDay,
                                    @Param("endOfDay") LocalDateTime endOfDay);

    /**
     * Find today's sales with items and products eagerly fetched.
     * Excludes rows whose original sale is cancelled.
     */
    @Query("""
        SELECT DISTINCT s
        FROM Sale s
        LEFT JOIN FETCH s.saleItems si
        LEFT JOIN FETCH si.product
        WHERE s.saleDate >= :startOfDay AND s.saleDate < :endOfDay
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
        ORDER BY s.saleDate DESC
    """)
    List<Sale> findTodaySales(@Param("startOfDay") LocalDateTime startOfDay,
                               @Param("endOfDay") LocalDateTime endOfDay);

    /**
     * Find active return-type sales for a specific original sale.
     */
    @Query("""
        SELECT s FROM Sale s
        WHERE s.type = 'RETURN'
        AND s.originalSale.id = :originalSaleId
        AND s.status = 'ACTIVE'
        """)
    List<Sale> findActiveReturnsByOriginalSale(@Param("originalSaleId") Long originalSaleId);

    /**
     * Find a client's active sales in the given payment statuses whose open
     * debt (baseAmount - paidAmount), net of the debt reduction of the active
     * RETURN records referencing them (same formula as
     * sumReturnedDebtReductionForSale), is above 0.01.
     *
     * Ordered oldest-first.
     */
    @Query("""
        SELECT s FROM Sale s
        WHERE s.client.id = :clientId
        AND s.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE
        AND s.paymentStatus IN :statuses
        AND (
            (s.baseAmount - COALESCE(s.paidAmount, 0)) -
            COALESCE((
                SELECT SUM(r.baseAmount - COALESCE(r.paidAmount, r.baseAmount))
                FROM Sale r
                WHERE r.originalSale = s
                AND r.type = com.landabex.backend.entity.Sale.SaleType.RETURN
                AND r.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE
            ), 0)
        ) > 0.01
        ORDER BY s.saleDate ASC
    """)
    List<Sale> findOpenSalesForClient(@Param("clientId") Long clientId,
                                      @Param("statuses") List<Sale.PaymentStatus> statuses);

    /**
     * Debt reduction of a single sale from its ACTIVE RETURN records
     * (baseAmount - paidAmount of each return), 0 if there are none.
     */
    @Query("""
        SELECT COALESCE(SUM(r.baseAmount - COALESCE(r.paidAmount, r.baseAmount)), 0)
        FROM Sale r
        WHERE r.originalSale.id = :saleId
        AND r.type = com.landabex.backend.entity.Sale.SaleType.RETURN
        AND r.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE
        """)
    BigDecimal sumReturnedDebtReductionForSale(@Param("saleId") Long saleId);

    /**
     * Daily units sold - net of active returns in the same window, excluding
     * rows whose original sale is cancelled. Each sale is joined to its own
     * items.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE
            WHEN s.type = 'SALE' THEN si.quantity
            WHEN s.type = 'RETURN' THEN -si.quantity
            ELSE 0
        END), 0)
        FROM Sale s
        JOIN s.saleItems si
        WHERE s.status = 'ACTIVE'
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
        AND s.saleDate >= :startOfDay AND s.saleDate < :endOfDay
    """)
    Long findDailyItemsSold(@Param("startOfDay") LocalDateTime startOfDay,
                             @Param("endOfDay") LocalDateTime endOfDay);

    /**
     * Average order value across all active sales (excluding returns and cancelled).
     * Uses baseAmount (falling back to totalAmount).
     */
    @Query("""
        SELECT COALESCE(AVG(COALESCE(s.baseAmount, s.totalAmount)), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND s.type = 'SALE'
    """)
    BigDecimal findAverageOrderValue();

    /**
     * Average order value for today only (excluding returns and cancelled).
     */
    @Query("""
        SELECT COALESCE(AVG(COALESCE(s.baseAmount, s.totalAmount)), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND s.type = 'SALE'
        AND s.saleDate >= :startOfDay AND s.saleDate < :endOfDay
    """)
    BigDecimal findAverageOrderValueToday(@Param("startOfDay") LocalDateTime startOfDay,
                                           @Param("endOfDay") LocalDateTime endOfDay);

    // ============================================
    // PERIODIC REPORT QUERIES
    // ============================================

    /**
     * Net revenue for any date range - returns subtract, rows whose original
     * sale is cancelled are excluded. Same rule as findDailyRevenue for any
     * time window.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE
            WHEN s.type = 'SALE' THEN COALESCE(s.baseAmount, s.totalAmount)
            WHEN s.type = 'RETURN' AND EXISTS (SELECT 1 FROM SaleItem si2 WHERE si2.sale = s) THEN -COALESCE(s.baseAmount, s.totalAmount)
            ELSE 0
        END), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
        AND s.saleDate >= :start AND s.saleDate < :end
    """)
    BigDecimal findRevenueInRange(@Param("start") LocalDateTime start,
                                   @Param("end") LocalDateTime end);

    /**
     * Period revenue split by the currency each row was booked in, relative
     * to the display currency. Rows booked in the display currency (a null
     * currency_mode counts as the base currency) are summed in total_amount;
     * all other rows are summed in base currency.
     *
     * Returns:
     *   0: native_match_sum — total_amount-based sum for rows matching `display`
     *   1: other_base_sum   — base-currency sum for every other row
     *
     * SALE adds, RETURN (with line items) subtracts.
     *
     * Consignment-aware: the consignment-lot portion is subtracted on each
     * side in that side's basis — for display-matching rows scaled by the
     * row's total_amount / base_amount ratio, for the other rows as is.
     */
    @Query(value = "SELECT " +
            "  CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) = :display THEN " +
            "    CASE WHEN s.type = 'SALE' THEN (s.total_amount - COALESCE((SELECT SUM(si.price_per_item * si.quantity * (s.total_amount / NULLIF(s.base_amount, 0))) FROM sale_items si WHERE si.sale_id = s.id AND si.consignment_lot_item_id IS NOT NULL), 0)) " +
            "         WHEN s.type = 'RETURN' AND EXISTS (SELECT 1 FROM sale_items si3 WHERE si3.sale_id = s.id) THEN -(s.total_amount - COALESCE((SELECT SUM(si.price_per_item * si.quantity * (s.total_amount / NULLIF(s.base_amount, 0))) FROM sale_items si WHERE si.sale_id = s.id AND si.consignment_lot_item_id IS NOT NULL), 0)) ELSE 0 END " +
            "  ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
            "  CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) <> :display THEN " +
            "    CASE WHEN s.type = 'SALE' THEN (COALESCE(s.base_amount, s.total_amount) - COALESCE((SELECT SUM(si.price_per_item * si.quantity) FROM sale_items si WHERE si.sale_id = s.id AND si.consignment_lot_item_id IS NOT NULL), 0)) " +
            "         WHEN s.type = 'RETURN' AND EXISTS (SELECT 1 FROM sale_items si3 WHERE si3.sale_id = s.id) THEN -(COALESCE(s.base_amount, s.total_amount) - COALESCE((SELECT SUM(si.price_per_item * si.quantity) FROM sale_items si WHERE si.sale_id = s.id AND si.consignment_lot_item_id IS NOT NULL), 0)) ELSE 0 END " +
            "  ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
            "FROM sales s " +
            "WHERE s.status = 'ACTIVE' " +
            "AND NOT EXISTS (SELECT 1 FROM sales oc WHERE oc.id = s.original_sale_id AND oc.status = 'CANCELLED') " +
            " AND s.sale_date >= :start AND s.sale_date < :end",
            nativeQuery = true)
    List<Object[]> findRevenueBreakdown(@Param("start") String start,
                                         @Param("end") String end,
                                         @Param("display") String display,
                                         @Param("baseCurrency") String baseCurrency);

    /**
     * Count of active SALE transactions in range (cancellations excluded).
     */
    @Query("""
        SELECT COUNT(s) FROM Sale s
        WHERE s.status = 'ACTIVE' AND s.type = 'SALE'
        AND s.saleDate >= :start AND s.saleDate < :end
    """)
    Long countSalesInRange(@Param("start") LocalDateTime start,
                           @Param("end") LocalDateTime end);

    /**
     * Sum of settlement discount amounts of active sales in a date range.
     */
    @Query("SELECT COALESCE(SUM(s.settlementDiscountAmount), 0) FROM Sale s " +
           "WHERE s.status = 'ACTIVE' AND s.type = 'SALE' " +
           "AND s.saleDate >= :start AND s.saleDate < :end")
    BigDecimal sumSettlementDiscountInRange(@Param("start") LocalDateTime start,
                                             @Param("end") LocalDateTime end);

    /**
     * Count of active RETURN transactions in range, excluding returns whose
     * original sale is cancelled.
     */
    @Query("""
        SELECT COUNT(s) FROM Sale s
        WHERE s.status = 'ACTIVE' AND s.type = 'RETURN'
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
        AND s.saleDate >= :start AND s.saleDate < :end
    """)
    Long countReturnsInRange(@Param("start") LocalDateTime start,
                             @Param("end") LocalDateTime end);

    /**
     * Count of CANCELLED rows in range.
     */
    @Query("""
        SELECT COUNT(s) FROM Sale s
        WHERE s.status = 'CANCELLED'
        AND s.saleDate >= :start AND s.saleDate < :end
    """)
    Long countCancelledInRange(@Param("start") LocalDateTime start,
                               @Param("end") LocalDateTime end);

    /**
     * Average order value in a date range (SALE only, cancellations excluded),
     * using baseAmount (falling back to totalAmount).
     */
    @Query("""
        SELECT COALESCE(AVG(COALESCE(s.baseAmount, s.totalAmount)), 0)
        FROM Sale s
        WHERE s.status = 'ACTIVE'
        AND s.type = 'SALE'
        AND s.saleDate >= :start AND s.saleDate < :end
    """)
    BigDecimal findAverageOrderValueInRange(@Param("start") LocalDateTime start,
                                             @Param("end") LocalDateTime end);

    /**
     * Net items sold in a date range - returns subtract, same rule as
     * findDailyItemsSold but for any window.
     */
    @Query("""
        SELECT COALESCE(SUM(CASE
            WHEN s.type = 'SALE' THEN si.quantity
            WHEN s.type = 'RETURN' THEN -si.quantity
            ELSE 0
        END), 0)
        FROM Sale s
        JOIN s.saleItems si
        WHERE s.status = 'ACTIVE'
        AND NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')
        AND s.saleDate >= :start AND s.saleDate < :end
    """)
    Long findItemsSoldInRange(@Param("start") LocalDateTime start,
                               @Param("end") LocalDateTime end);

    /**
     * Find all currently active sale IDs.
     */
    @Query("SELECT s.id FROM Sale s WHERE s.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE ORDER BY s.id ASC")
    List<Long> findAllActiveIds();

    /**
     * Active IDs of RETURN and REFUND records.
     */
    @Query("SELECT s.id FROM Sale s WHERE s.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE " +
           "AND s.type IN (com.landabex.backend.entity.Sale.SaleType.RETURN, com.landabex.backend.entity.Sale.SaleType.REFUND) " +
           "ORDER BY s.id ASC")
    List<Long> findAllActiveReturnIds();

    // ─── Shift-scoped queries ─────────────────────────────────────────────────

    List<Sale> findByShift_IdAndStatus(Long shiftId, Sale.SaleStatus status);

    /**
     * Returns every row of the shift, whatever its status or type, newest saleDate first. Rows
     * with the same saleDate are ordered by id descending, so their order is stable: two rows at
     * the same instant with ids 7 and 9 list 9 before 7.
     */
    List<Sale> findByShift_IdOrderBySaleDateDescIdDesc(Long shiftId);

    /**
     * Adds each SALE row's paidAmount, or its baseAmount when paidAmount is null, for the given
     * shift. There is no status filter, so cancelled sales are counted too. Example: sales with
     * paidAmount 30 and with a null paidAmount and baseAmount 50 give 80, while a sale with
     * paidAmount 0 adds nothing. A shift with no matching rows yields 0 through COALESCE, never
     * null.
     */
    @Query("SELECT COALESCE(SUM(COALESCE(s.paidAmount, s.baseAmount)), 0) FROM Sale s " +
           "WHERE s.shift.id = :shiftId AND s.type = com.landabex.backend.entity.Sale.SaleType.SALE")
    BigDecimal sumSaleCashInByShift(@Param("shiftId") Long shiftId);

    /**
     * Uses the same paidAmount-then-baseAmount fallback for RETURN rows of the shift, with no
     * status filter. The total is a positive magnitude and is not negated as in the revenue
     * queries. Returns with paidAmount 20 and 5 give 25, and a shift without returns gives 0.
     */
    @Query("SELECT COALESCE(SUM(COALESCE(s.paidAmount, s.baseAmount)), 0) FROM Sale s " +
           "WHERE s.shift.id = :shiftId AND s.type = com.landabex.backend.entity.Sale.SaleType.RETURN")
    BigDecimal sumReturnCashOutByShift(@Param("shiftId") Long shiftId);

    /**
     * Cash-drawer summary grouped by each sale's own currency — one row per
     * distinct currency (null currency_mode falls back to :baseCurrency).
     * SALE rows count as collected unless the sale is cancelled and has a
     * paid RETURN in the same window; RETURN rows count as refunded unless
     * their original sale was cancelled in the same window. The counts only
     * include ACTIVE rows.
     *
     * Row: [currency, collected TEXT, refunded TEXT, salesCount, returnsCount]
     */
    @Query(value =
        "SELECT " +
        "  COALESCE(s.currency_mode, :baseCurrency) AS currencyMode, " +
        "  CAST(COALESCE(SUM(CASE WHEN s.type = 'SALE' " +
        "    AND NOT (s.status = 'CANCELLED' AND EXISTS ( " +
        "      SELECT 1 FROM sales rv WHERE rv.original_sale_id = s.id AND rv.type = 'RETURN' " +
        "        AND rv.sale_date >= :start AND rv.sale_date < :end " +
        "        AND COALESCE(rv.paid_amount_display, rv.total_amount) > 0)) " +
        "  THEN COALESCE(s.paid_amount_display, s.total_amount) ELSE 0 END), 0) AS TEXT) AS collected, " +
        "  CAST(COALESCE(SUM(CASE WHEN s.type = 'RETURN' " +
        "    AND NOT EXISTS ( " +
        "      SELECT 1 FROM sales og WHERE og.id = s.original_sale_id AND og.status = 'CANCELLED' " +
        "        AND og.sale_date >= :start AND og.sale_date < :end) " +
        "  THEN COALESCE(s.paid_amount_display, s.total_amount) ELSE 0 END), 0) AS TEXT) AS refunded, " +
        "  SUM(CASE WHEN s.type = 'SALE' AND s.status = 'ACTIVE' THEN 1 ELSE 0 END) AS salesCount, " +
        "  SUM(CASE WHEN s.type = 'RETURN' AND s.status = 'ACTIVE' " +
        "    AND NOT EXISTS ( " +
        "      SELECT 1 FROM sales oc WHERE oc.id = s.original_sale_id AND oc.status = 'CANCELLED' " +
        "        AND oc.sale_date >= :start AND oc.sale_date < :end) " +
        "  THEN 1 ELSE 0 END) AS returnsCount " +
        "FROM sales s " +
        "WHERE s.sale_date >= :start AND s.sale_date < :end " +
        "GROUP BY COALESCE(s.currency_mode, :baseCurrency)",
        nativeQuery = true)
    List<Object[]> findCashDrawerSummary(@Param("start") String start,
                                          @Param("end") String end,
                                          @Param("baseCurrency") String baseCurrency);

    // ============================================
    // TENANT AGING / STATEMENT
    // ============================================

    /**
     * Aggregate balance impact of a client's ACTIVE sales posted strictly
     * before {@code before}, in BASE currency: each SALE adds base_amount
     * minus its paid amount net of applied non-cancelled cash IN payments
     * (floored at 0); each RETURN subtracts its unpaid part.
     */
    @Query(value = "SELECT COALESCE(SUM(" +
            "  CASE WHEN s.type = 'SALE' THEN " +
            "    s.base_amount - MAX(COALESCE(s.paid_amount, s.base_amount) - COALESCE(p.applied_in, 0), 0)" +
            "  WHEN s.type = 'RETURN' THEN " +
            "    -(s.base_amount - COALESCE(s.paid_amount, s.base_amount)) " +
            "  ELSE 0 END" +
            "), 0) " +
            "FROM sales s " +
            "LEFT JOIN (" +
            "  SELECT sale_id, COALESCE(SUM(base_amount), 0) AS applied_in " +
            "  FROM payments " +
            "  WHERE type = 'IN' AND sale_id IS NOT NULL AND status <> 'CANCELLED' " +
            "  GROUP BY sale_id" +
            ") p ON p.sale_id = s.id " +
            "WHERE s.client_id = :clientId " +
            "  AND s.status = 'ACTIVE' " +
            "  AND s.sale_date < :before",
            nativeQuery = true)
    BigDecimal sumClientSalesBalanceImpactBefore(@Param("clientId") Long clientId,
                                                  @Param("before") String before);

    /**
     * Per-row statement activity for a client's ACTIVE sales/returns within
     * [:start, :end), ordered by sale date then id. Row: [id, sale_date, type,
     * base_amount, paid_net (for SALE the paid amount net of applied cash IN
     * payments, floored at 0; for RETURN the paid amount), total_amount,
     * currency_mode].
     */
    @Query(value = "SELECT s.id, s.sale_date, s.type, s.base_amount, " +
            "CAST(CASE WHEN s.type = 'SALE' " +
            "    THEN MAX(COALESCE(s.paid_amount, s.base_amount) - COALESCE(p.applied_in, 0), 0) " +
            "    ELSE COALESCE(s.paid_amount, s.base_amount) END AS TEXT) AS paid_net, " +
            "s.total_amount, s.currency_mode " +
            "FROM sales s " +
            "LEFT JOIN (" +
            "  SELECT sale_id, COALESCE(SUM(base_amount), 0) AS applied_in " +
            "  FROM payments " +
            "  WHERE type = 'IN' AND sale_id IS NOT NULL AND status <> 'CANCELLED' " +
            "  GROUP BY sale_id" +
            ") p ON p.sale_id = s.id " +
            "WHERE s.client_id = :clientId " +
            "  AND s.status = 'ACTIVE' " +
            "  AND s.sale_date >= :start AND s.sale_date < :end " +
            "ORDER BY s.sale_date ASC, s.id ASC",
            nativeQuery = true)
    List<Object[]> findClientStatementRowsInRange(@Param("clientId") Long clientId,
                                                   @Param("start") String start,
                                                   @Param("end") String end);

    /**
     * Settlement discount of active sales split by the currency the sale was
     * booked in relative to the display currency — same split as
     * findRevenueBreakdown (null-currency_mode rows count as the base currency).
     *
     * Returns:
     *   0: sum of settlement_discount_value for rows matching `display`
     *   1: sum of settlement_discount_amount for every other row
     */
    @Query(value = "SELECT " +
            "  CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) = :display THEN s.settlement_discount_value ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
            "  CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) <> :display THEN s.settlement_discount_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
            "FROM sales s " +
            "WHERE s.status = 'ACTIVE' AND s.type = 'SALE' " +
            "  AND s.sale_date >= :start AND s.sale_date < :end",
            nativeQuery = true)
    List<Object[]> findSettlementDiscountBreakdown(@Param("start") String start,
                                                    @Param("end") String end,
                                                    @Param("display") String display,
                                                    @Param("baseCurrency") String baseCurrency);

    /**
     * Revenue of active SALE rows only (returns not netted) in a date range,
     * in the same display-matching / base split as findRevenueBreakdown.
     *
     * Returns:
     *   0: native_match_sum — sum of total_amount for rows matching `display`
     *   1: other_base_sum   — sum of base_amount (falling back to total_amount)
     *      for every other row (null-currency rows included)
     */
    @Query(value = "SELECT " +
            "  CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) = :display THEN s.total_amount ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
            "  CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) <> :display THEN COALESCE(s.base_amount, s.total_amount) ELSE 0 END), 0) AS TEXT) AS other_base_sum " +
            "FROM sales s " +
            "WHERE s.status = 'ACTIVE' AND s.type = 'SALE' " +
            " AND s.sale_date >= :start AND s.sale_date < :end",
            nativeQuery = true)
    List<Object[]> findSaleOnlyRevenueBreakdown(@Param("start") String start,
                                                @Param("end") String end,
                                                @Param("display") String display,
                                                @Param("baseCurrency") String baseCurrency);

    /**
     * Full sale history for a client — every row (active and cancelled),
     * ordered by id.
     */
    @Query("SELECT s FROM Sale s WHERE s.client.id = :clientId ORDER BY s.id")
    List<Sale> findAllForStatementByClient(@Param("clientId") Long clientId);

    /**
     * Ids of a client's sales that have an ACTIVE return referencing them.
     */
    @Query("SELECT DISTINCT r.originalSale.id FROM Sale r " +
           "WHERE r.type = com.landabex.backend.entity.Sale.SaleType.RETURN " +
           "AND r.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE " +
           "AND r.originalSale.client.id = :clientId")
    List<Long> findIdsWithActiveReturnForClient(@Param("clientId") Long clientId);

    /** Number of sales created at or after the given moment. */
    long countByCreatedAtGreaterThanEqual(LocalDateTime since);
}
