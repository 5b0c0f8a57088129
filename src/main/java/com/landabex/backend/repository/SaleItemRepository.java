/*
 * Queries sale lines and their sales for product-usage checks, consignment lot settlement and
 * profit and revenue reports. The string constants are SQL and JPQL fragments that are joined into
 * the @Query texts when the code is compiled, so editing one fragment changes every query that
 * embeds it. The report queries share the same rules: only ACTIVE sales count, RETURN rows are
 * subtracted, and sales whose original sale is CANCELLED are skipped. The consignment-lot sums
 * apply only the ACTIVE rule. Native queries take their date bounds as strings over the half-open
 * range [start, end), and many return numeric columns cast to text, so callers must parse them.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.SaleItem;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Worked example for DAILY_REVENUE_BREAKDOWN_SQL: a SALE in the display currency with total_amount
 * 120, base_amount 100 and consignment lines worth 40 gives a scaled portion of 40 × 120 / 100 =
 * 48, so it adds 72 to column 1. A SALE in another currency with base_amount 100 and the same
 * lines adds 100 − 40 = 60 to column 2. With base_amount 0, NULLIF makes each product NULL and
 * COALESCE turns the portion into 0, so the full total_amount counts. A RETURN with no line items
 * adds nothing, and only SALE rows raise the count.
 */
@Repository
public interface SaleItemRepository extends JpaRepository<SaleItem, Long> {

    /**
     * Sum of the outer sale {@code s}'s consignment lines (price_per_item × quantity), 0 when none.
     */
    String CONSIGNMENT_PORTION_SQL =
            "COALESCE((SELECT SUM(si.price_per_item * si.quantity) " +
                    "FROM sale_items si WHERE si.sale_id = s.id AND si.consignment_lot_item_id IS NOT NULL), 0)";

    /**
     * The same consignment slice scaled by the sale's total_amount / base_amount ratio, so it can be
     * subtracted from total_amount. NULLIF guards a zero base_amount.
     */
    String CONSIGNMENT_PORTION_NATIVE_SQL =
            "COALESCE((SELECT SUM(si.price_per_item * si.quantity" +
                    " * (s.total_amount / NULLIF(s.base_amount, 0))) " +
                    "FROM sale_items si WHERE si.sale_id = s.id AND si.consignment_lot_item_id IS NOT NULL), 0)";

    /**
     * Skips sales {@code s} whose original sale is CANCELLED.
     */
    String NOT_FULL_CANCEL_REVERSAL_JPQL =
            "NOT EXISTS (SELECT 1 FROM Sale oc WHERE oc.id = s.originalSale.id AND oc.status = 'CANCELLED')";

    /**
     * True when the outer sale {@code s} has at least one line item.
     */
    String HAS_LINE_ITEMS_SQL =
            "EXISTS (SELECT 1 FROM sale_items si3 WHERE si3.sale_id = s.id)";

    /**
     * Native SQL form of {@link #NOT_FULL_CANCEL_REVERSAL_JPQL}.
     */
    String NOT_FULL_CANCEL_REVERSAL_SQL =
            "NOT EXISTS (SELECT 1 FROM sales oc WHERE oc.id = s.original_sale_id AND oc.status = 'CANCELLED')";

    /**
     * Per-day revenue split for ACTIVE sales in [start, end), skipping sales whose original sale is
     * cancelled. RETURN rows count negatively only when they have line items; consignment lines are
     * subtracted from both sums.
     * <p>Columns: [0] day, [1] net total_amount of sales whose currency mode (defaulting to
     * {@code :baseCurrency}) equals {@code :display}, as text, [2] net base amount of the other
     * sales, as text, [3] count of SALE rows.
     */
    String DAILY_REVENUE_BREAKDOWN_SQL =
            "SELECT date(s.sale_date) AS day, " +
            "CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) = :display THEN " +
            "    CASE WHEN s.type = 'SALE' THEN (s.total_amount - " + CONSIGNMENT_PORTION_NATIVE_SQL + ") " +
            "         WHEN s.type = 'RETURN' AND " + HAS_LINE_ITEMS_SQL + " THEN -(" +
            "s.total_amount - " + CONSIGNMENT_PORTION_NATIVE_SQL + ") ELSE 0 END " +
            "  ELSE 0 END), 0) AS TEXT) AS native_match_sum, " +
            "CAST(COALESCE(SUM(CASE WHEN COALESCE(s.currency_mode, :baseCurrency) <> :display THEN " +
            "    CASE WHEN s.type = 'SALE' THEN (COALESCE(s.base_amount, s.total_amount) - " +
            CONSIGNMENT_PORTION_SQL + ") " +
            "         WHEN s.type = 'RETURN' AND " + HAS_LINE_ITEMS_SQL +
            " THEN -(COALESCE(s.base_amount, s.total_amount) - " + CONSIGNMENT_PORTION_SQL + ") ELSE 0 END " +
            "  ELSE 0 END), 0) AS TEXT) AS other_base_sum, " +
            "SUM(CASE WHEN s.type = 'SALE' THEN 1 ELSE 0 END) AS txn_count " +
            "FROM sales s " +
            "WHERE s.status = 'ACTIVE' " +
            "AND " + NOT_FULL_CANCEL_REVERSAL_SQL + " " +
            "AND s.sale_date >= :start AND s.sale_date < :end " +
            "GROUP BY date(s.sale_date) ORDER BY date(s.sale_date) ASC";

    /**
     * Derived query: the underscore makes Spring Data follow the product association to its id. It
     * answers for one product, while findDistinctProductIdsIn answers for many in a single
     * round-trip. It looks at every line regardless of sale status or type, so cancelled and
     * returned sales still count as use.
     */
    boolean existsByProduct_Id(Long productId);

    /** Batch variant: the ids among {@code ids} that appear on any sale line, in one round-trip. */
    @Query("SELECT DISTINCT si.product.id FROM SaleItem si WHERE si.product.id IN :ids")
    Set<Long> findDistinctProductIdsIn(@Param("ids") Collection<Long> ids);

    /**
     * Signed gross sales of a consignment lot over its ACTIVE sales.
     * RETURN lines contribute negatively.
     */
    @Query("SELECT COALESCE(SUM(CASE WHEN s.type = com.landabex.backend.entity.Sale.SaleType.RETURN THEN -(si.pricePerItem * si.quantity) ELSE (si.pricePerItem * si.quantity) END), 0) " +
           "FROM SaleItem si JOIN si.sale s " +
           "WHERE si.consignmentLotItem.lot.id = :lotId " +
           "AND s.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE")
    java.math.BigDecimal sumGrossSalesByLot(
            @Param("lotId") Long lotId);

    /**
     * Per-consignment_lot_item sales breakdown for a lot over its ACTIVE sales.
     * RETURN lines subtract their amount and quantity.
     *
     * Columns: [0] consignment_lot_item_id, [1] signed sales amount, [2] signed quantity
     */
    @Query("SELECT si.consignmentLotItem.id, " +
           "SUM(CASE WHEN s.type = com.landabex.backend.entity.Sale.SaleType.RETURN " +
                "THEN -(si.pricePerItem * si.quantity) ELSE (si.pricePerItem * si.quantity) END), " +
           "SUM(CASE WHEN s.type = com.landabex.backend.entity.Sale.SaleType.RETURN " +
                "THEN -si.quantity ELSE si.quantity END) " +
           "FROM SaleItem si JOIN si.sale s " +
           "WHERE si.consignmentLotItem.lot.id = :lotId " +
           "AND s.status = com.landabex.backend.entity.Sale.SaleStatus.ACTIVE " +
           "GROUP BY si.consignmentLotItem.id")
    java.util.List<Object[]> sumRevenueByLotItem(
            @Param("lotId") Long lotId);

    // PROFIT REPORTING
    /**
     * Total profit over all ACTIVE sales: SUM((price_per_item - cost_per_item) * quantity),
     * with RETURN lines subtracted and sales whose original sale is cancelled skipped.
     */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN s.type = 'SALE' THEN (si.pricePerItem - si.costPerItem) * si.quantity " +
           "WHEN s.type = 'RETURN' THEN -(si.pricePerItem - si.costPerItem) * si.quantity " +
           "ELSE 0 END), 0) " +
           "FROM SaleItem si JOIN si.sale s " +
           "WHERE s.status = 'ACTIVE' " +
           "AND " + NOT_FULL_CANCEL_REVERSAL_JPQL)
    Optional<java.math.BigDecimal> findTotalProfit();

    /**
     * Total cost of goods sold over all ACTIVE sales: SUM(cost_per_item * quantity),
     * with RETURN lines subtracted and sales whose original sale is cancelled skipped.
     */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN s.type = 'SALE' THEN si.costPerItem * si.quantity " +
           "WHEN s.type = 'RETURN' THEN -si.costPerItem * si.quantity " +
           "ELSE 0 END), 0) " +
           "FROM SaleItem si JOIN si.sale s " +
           "WHERE s.status = 'ACTIVE' " +
           "AND " + NOT_FULL_CANCEL_REVERSAL_JPQL)
    Optional<java.math.BigDecimal> findTotalCost();

    /**
     * Total profit for sales in [startOfDay, endOfDay).
     * Formula: SUM((price - cost) * qty), RETURN lines subtracted.
     */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN s.type = 'SALE' THEN (si.pricePerItem - si.costPerItem) * si.quantity " +
           "WHEN s.type = 'RETURN' THEN -(si.pricePerItem - si.costPerItem) * si.quantity " +
           "ELSE 0 END), 0) " +
           "FROM SaleItem si JOIN si.sale s " +
           "WHERE s.status = 'ACTIVE' " +
           "AND " + NOT_FULL_CANCEL_REVERSAL_JPQL + " " +
           "AND s.saleDate >= :startOfDay AND s.saleDate < :endOfDay")
    BigDecimal findDailyProfit(@Param("startOfDay") LocalDateTime startOfDay, @Param("endOfDay") LocalDateTime endOfDay);

    /**
     * Total profit for sales since {@code startDate}.
     * Formula: SUM((price - cost) * qty), RETURN lines subtracted.
     */
    @Query("SELECT COALESCE(SUM(CASE " +
           "WHEN s.type = 'SALE' THEN (si.pricePerItem - si.costPerItem) * si.quantity " +
           "WHEN s.type = 'RETURN' THEN -(si.pricePerItem - si.costPerItem) * si.quantity " +
           "ELSE 0 END), 0) " +
           "FROM SaleItem si JOIN si.sale s " +
           "WHERE s.status = 'ACTIVE' " +
           "AND " + NOT_FULL_CANCEL_REVERSAL_JPQL + " " +
           "AND s.saleDate >= :startDate")
    BigDecimal findWeeklyProfit(@Param("startDate") LocalDateTime startDate);

    /**
     * Per-line rows for non-consignment lines of ACTIVE sales in [start, end), skipping sales
     * whose original sale is cancelled. Every line carries its sale's subtotal (sum of the
     * sale's lines); numeric values travel as text.
     *
     * Columns: productId, productName, isSystem, categoryId, categoryName,
     * saleId, saleType, quantity, pricePerItem*quantity (line),
     * saleSubtotal, currencyMode, sale baseAmount, sale totalAmount,
     * costPerItem*quantity (line), sale currencyRate
     */
    @Query(value =
            "SELECT p.id AS productId, p.name AS productName, p.system AS isSystem, c.id AS categoryId, " +
            "COALESCE(c.name, 'Uncategorized') AS categoryName, " +
            "s.id AS saleId, s.type AS saleType, CAST(si.quantity AS TEXT) AS quantity, " +
            "CAST(si.price_per_item * si.quantity AS TEXT) AS linePriceQty, " +
            "CAST(subtotals.saleSubtotal AS TEXT) AS saleSubtotal, s.currency_mode AS currencyMode, " +
            "CAST(s.base_amount AS TEXT) AS baseAmount, CAST(s.total_amount AS TEXT) AS totalAmount, " +
            "CAST(si.cost_per_item * si.quantity AS TEXT) AS costPerItem, CAST(s.currency_rate AS TEXT) AS currencyRate " +
            "FROM sale_items si " +
            "JOIN sales s ON si.sale_id = s.id " +
            "JOIN products p ON si.product_id = p.id " +
            "LEFT JOIN categories c ON p.category_id = c.id " +
            "JOIN (SELECT si3.sale_id AS sale_id, SUM(si3.price_per_item * si3.quantity) AS saleSubtotal " +
                  "      FROM sale_items si3 " +
                  "      JOIN sales s3 ON si3.sale_id = s3.id " +
                  "      WHERE s3.status = 'ACTIVE' AND s3.sale_date >= :start AND s3.sale_date < :end " +
                  "      GROUP BY si3.sale_id) subtotals ON subtotals.sale_id = s.id " +
            "WHERE s.status = 'ACTIVE' " +
            "AND " + NOT_FULL_CANCEL_REVERSAL_SQL + " " +
            "AND s.sale_date >= :start AND s.sale_date < :end " +
            "AND si.consignment_lot_item_id IS NULL",
            nativeQuery = true)
    List<Object[]> findLineItemsInRange(@Param("start") String start, @Param("end") String end);

    /**
     * Daily revenue split in [start, end); see {@link #DAILY_REVENUE_BREAKDOWN_SQL} for the columns.
     */
    @Query(value = DAILY_REVENUE_BREAKDOWN_SQL, nativeQuery = true)
    List<Object[]> findDailyRevenueBreakdownInRange(@Param("start") String start,
                                                    @Param("end") String end,
                                                    @Param("display") String displayCurrency,
                                                    @Param("baseCurrency") String baseCurrency);

    /**
     * Per-line details for all sales belonging to a client.
     * Each row is one sale_item line, ordered by sale id then line id.
     *
     * Columns: [0] sale_id, [1] display name, [2] quantity, [3] pricePerItem
     */
    @Query("SELECT si.sale.id, " +
           "COALESCE(si.customName, p.name), si.quantity, " +
           "si.pricePerItem " +
           "FROM SaleItem si LEFT JOIN si.product p " +
           "WHERE si.sale.client.id = :clientId " +
           "ORDER BY si.sale.id, si.id")
    java.util.List<Object[]> findStatementLinesByClient(@Param("clientId") Long clientId);
}
