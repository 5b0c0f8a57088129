/*
 * Queries over client balance adjustments. Some sums are signed by direction, with DEBIT adding
 * and CREDIT subtracting, while others add the raw amount regardless of direction, so the method
 * chosen changes what the total means. Range queries use [start, end) on effectiveDate, while the
 * up-to query is inclusive. Per-currency queries return [currencyMode, total] rows, where a null
 * currency forms its own group. COALESCE makes scalar sums 0 rather than null when nothing
 * matches.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ClientBalanceAdjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Worked examples: a DEBIT of 100 and a CREDIT of 30 give 70 from sumNetAdjustmentForClient, but
 * the same two rows on one sale give 130 from sumAmountBySaleId. In
 * findCashRefundBreakdownInRange, with base and display currency both USD, a refund with null
 * currency, amount 50 and null displayAmount adds 50 to the first column. A refund in another
 * currency with amount 20 adds 20 to the second. sumWriteOffsBySaleIds omits sales that have only
 * FX_DIFFERENCE rows, or no rows at all.
 */
public interface ClientBalanceAdjustmentRepository
    extends JpaRepository<ClientBalanceAdjustment, Long> {

    /**
     * Derived query that filters on clientId and sorts by effectiveDate newest first, breaking
     * same-date ties by createdAt, newest first.
     */
    List<ClientBalanceAdjustment> findByClientIdOrderByEffectiveDateDescCreatedAtDesc(Long clientId);

    /**
     * Sum of direction-signed amounts (DEBIT positive, CREDIT negative) for one
     * client.
     */
    @Query(value =
        "SELECT COALESCE(SUM(CASE WHEN direction = 'DEBIT' THEN amount ELSE -amount END), 0) " +
        "FROM client_balance_adjustments WHERE client_id = :clientId",
        nativeQuery = true)
    BigDecimal sumNetAdjustmentForClient(@Param("clientId") Long clientId);

    /**
     * Sum of all adjustment amounts applied to a single sale.
     */
    @Query(value =
        "SELECT COALESCE(SUM(amount), 0) FROM client_balance_adjustments " +
        "WHERE sale_id = :saleId",
        nativeQuery = true)
    BigDecimal sumAmountBySaleId(@Param("saleId") Long saleId);

    /**
     * Per-sale non-FX adjustment totals for a batch of sales, as
     * {@code [saleId, sum]} rows.
     *
     * FX_DIFFERENCE rows are excluded.
     */
    @Query("SELECT a.saleId, SUM(a.amount) FROM ClientBalanceAdjustment a " +
           "WHERE a.saleId IN :saleIds " +
           "AND a.type <> com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE " +
           "GROUP BY a.saleId")
    List<Object[]> sumWriteOffsBySaleIds(@Param("saleIds") Collection<Long> saleIds);

    /** Lifetime cash refunds, summed over {@code amount}. */
    @Query("SELECT COALESCE(SUM(a.amount), 0) FROM ClientBalanceAdjustment a " +
           "WHERE a.cashRefund = true")
    BigDecimal sumCashRefundBase();

    /** All-time cash refunds grouped by currency; the total per currency is
     *  the raw sum of display_amount. */
    @Query("SELECT a.currencyMode, COALESCE(SUM(a.displayAmount), 0) FROM ClientBalanceAdjustment a " +
           "WHERE a.cashRefund = true GROUP BY a.currencyMode")
    List<Object[]> sumCashRefundByCurrency();

    /** Cumulative cash refunds through an as-of date (inclusive), grouped by
     *  the currency they were paid in. */
    @Query("SELECT a.currencyMode, COALESCE(SUM(a.displayAmount), 0) FROM ClientBalanceAdjustment a " +
           "WHERE a.cashRefund = true AND a.effectiveDate <= :end " +
           "GROUP BY a.currencyMode")
    List<Object[]> sumCashRefundByCurrencyUpTo(@Param("end") LocalDate end);

    /** Cash refunds inside [start,end), grouped by the currency they were
     *  paid in. */
    @Query("SELECT a.currencyMode, COALESCE(SUM(a.displayAmount), 0) FROM ClientBalanceAdjustment a " +
           "WHERE a.cashRefund = true AND a.effectiveDate >= :start AND a.effectiveDate < :end " +
           "GROUP BY a.currencyMode")
    List<Object[]> sumCashRefundByCurrencyInRange(@Param("start") LocalDate start,
                                                   @Param("end") LocalDate end);

    /**
     * Cash refunds inside [start,end) split into the display-currency total
     * (a null currency counts as the base currency) and the base amount of
     * all other refunds.
     */
    @Query("SELECT " +
           "COALESCE(SUM(CASE WHEN COALESCE(a.currencyMode, :baseCurrency) = :displayCurrency " +
           "                         THEN COALESCE(a.displayAmount, a.amount) ELSE 0 END), 0), " +
           "       COALESCE(SUM(CASE WHEN COALESCE(a.currencyMode, :baseCurrency) = :displayCurrency " +
           "                         THEN 0 ELSE a.amount END), 0) " +
           "FROM ClientBalanceAdjustment a " +
           "WHERE a.cashRefund = true AND a.effectiveDate >= :start AND a.effectiveDate < :end")
    List<Object[]> findCashRefundBreakdownInRange(
        @Param("start") LocalDate start,
        @Param("end") LocalDate end,
        @Param("displayCurrency") String displayCurrency,
        @Param("baseCurrency") String baseCurrency);

    /** Cash refund rows in [start,end) with their client, oldest first. */
    @Query("SELECT a FROM ClientBalanceAdjustment a JOIN FETCH a.client " +
           "WHERE a.cashRefund = true " +
           "AND a.effectiveDate >= :start AND a.effectiveDate < :end " +
           "ORDER BY a.effectiveDate ASC, a.createdAt ASC")
    List<ClientBalanceAdjustment> findCashRefundsInRange(@Param("start") LocalDate start,
                                                          @Param("end") LocalDate end);

    /** Net FX_DIFFERENCE movement inside [start, end), direction-signed.
     *  Positive = net gain, negative = net loss. */
    @Query("SELECT COALESCE(SUM(CASE WHEN a.direction = com.landabex.backend.entity.ClientBalanceAdjustment.Direction.DEBIT THEN a.amount ELSE -a.amount END), 0) " +
           "FROM ClientBalanceAdjustment a " +
           "WHERE a.type = com.landabex.backend.entity.ClientBalanceAdjustment.AdjustmentType.FX_DIFFERENCE " +
           "AND a.effectiveDate >= :start AND a.effectiveDate < :end")
    BigDecimal sumFxDifferenceGainInRange(
        @Param("start") LocalDate start,
        @Param("end") LocalDate end);
}
