/*
 * Spring Data JPA access to shareholder_transactions, mixing derived queries, JPQL aggregates and
 * native SQL reports. Nearly every aggregate leaves out rows whose status is CANCELLED. Each wraps
 * SUM in COALESCE, so an empty match yields zero instead of null. Date filters differ by method:
 * some are half-open (start inclusive, end exclusive), some use inclusive BETWEEN, and one has
 * only an inclusive upper bound. Native queries treat a null currency_mode as the supplied base
 * currency, while the JPQL breakdowns keep null currency as its own group key.
 */
package com.landabex.accounting.repository;

import com.landabex.accounting.entity.ShareholderTransaction;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Entity is ShareholderTransaction keyed by Long; the inherited CRUD methods apply alongside the
 * custom queries below.
 */
public interface ShareholderTransactionRepository extends JpaRepository<ShareholderTransaction, Long> {

    /**
     * Shared native SQL for findContributionBreakdown. It is fixed to CONTRIBUTION over a
     * half-open date range and returns one row of two sums cast to text. Rows whose currency (null
     * read as :baseCurrency) equals :display add their native total_amount; every other row adds
     * its base_amount. Example: contributions of 100 in the display currency plus 40
     * base-equivalent from another currency give native_match_sum 100 and other_base_sum 40. With
     * no matching rows, the aggregate still yields one row of zeros.
     */
    String CONTRIBUTION_BREAKDOWN_SQL = "SELECT "
            + "  CAST(COALESCE(SUM(CASE WHEN COALESCE(t.currency_mode, :baseCurrency) = :display THEN t.total_amount ELSE 0 END), 0) AS TEXT) AS native_match_sum, "
            + "  CAST(COALESCE(SUM(CASE WHEN COALESCE(t.currency_mode, :baseCurrency) <> :display THEN t.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum "
            + "FROM shareholder_transactions t "
            + "WHERE t.transaction_date >= :start AND t.transaction_date < :end "
            + "  AND t.type = 'CONTRIBUTION' AND t.status <> 'CANCELLED'";

    /**
     * Derived query: rows with exactly this currency mode whose currency rate is strictly below
     * the given rate. Rows with a null rate fail the SQL comparison and never match. There is no
     * status filter, so cancelled rows are included.
     */
    List<ShareholderTransaction> findByCurrencyModeAndCurrencyRateLessThan(String currencyMode, BigDecimal rate);

    /**
     * Base-currency total for one shift and type; the COALESCE makes a shift with no matching rows
     * return 0 rather than null.
     */
    @Query("SELECT COALESCE(SUM(t.baseAmount),0) FROM ShareholderTransaction t WHERE t.shift.id = :shiftId AND t.type = :type AND t.status <> com.landabex.accounting.entity.ShareholderTransaction.Status.CANCELLED")
    BigDecimal sumBaseAmountByShiftAndType(@Param("shiftId") Long shiftId, @Param("type") ShareholderTransaction.Type type);

    /**
     * Net native capital per currency for one shareholder. CONTRIBUTION and
     * RETAINED_EARNINGS_ALLOCATION add total_amount, WITHDRAWAL subtracts it, and any other type
     * adds nothing. A null currency_mode is folded into :baseCurrency in both the select and the
     * grouping, so those rows merge with the base currency's group. HAVING repeats the same
     * expression to drop currencies that net to zero: contributions of 500 and a withdrawal of 200
     * give 300, while 500 in and 500 out leaves no row. Each Object[] is {currency_mode,
     * native_amount}, with the amount as text.
     */
    @Query(
        value = "SELECT COALESCE(t.currency_mode, :baseCurrency) AS currency_mode, "
              + "  CAST(SUM(CASE "
              + "    WHEN t.type IN ('CONTRIBUTION', 'RETAINED_EARNINGS_ALLOCATION') THEN t.total_amount "
              + "    WHEN t.type = 'WITHDRAWAL' THEN -t.total_amount "
              + "    ELSE 0 END) AS TEXT) AS native_amount "
              + "FROM shareholder_transactions t "
              + "WHERE t.shareholder_id = :shareholderId AND t.status <> 'CANCELLED' "
              + "GROUP BY COALESCE(t.currency_mode, :baseCurrency) "
              + "HAVING SUM(CASE "
              + "    WHEN t.type IN ('CONTRIBUTION', 'RETAINED_EARNINGS_ALLOCATION') THEN t.total_amount "
              + "    WHEN t.type = 'WITHDRAWAL' THEN -t.total_amount "
              + "    ELSE 0 END) <> 0",
        nativeQuery = true)
    List<Object[]> computeNativeCapitalBalanceBreakdownForShareholder(
            @Param("shareholderId") Long shareholderId,
            @Param("baseCurrency") String baseCurrency);

    /**
     * Base-currency total of one type across all dates; returns 0 when nothing matches.
     */
    @Query("SELECT COALESCE(SUM(t.baseAmount),0) FROM ShareholderTransaction t WHERE t.type = :type AND t.status <> com.landabex.accounting.entity.ShareholderTransaction.Status.CANCELLED")
    BigDecimal sumBaseAmountByType(@Param("type") ShareholderTransaction.Type type);

    // Currency breakdown of a transaction type across all time
    @Query("SELECT t.currencyMode, COALESCE(SUM(t.totalAmount),0) FROM ShareholderTransaction t WHERE t.type = :type AND t.status <> com.landabex.accounting.entity.ShareholderTransaction.Status.CANCELLED GROUP BY t.currencyMode")
    java.util.List<Object[]> sumTotalAmountByTypeAllTime(@Param("type") ShareholderTransaction.Type type);

    // Currency breakdown of a transaction type up to and including a given date
    @Query("SELECT t.currencyMode, COALESCE(SUM(t.totalAmount),0) FROM ShareholderTransaction t WHERE t.type = :type AND t.transactionDate <= :end AND t.status <> com.landabex.accounting.entity.ShareholderTransaction.Status.CANCELLED GROUP BY t.currencyMode")
    java.util.List<Object[]> sumTotalAmountByTypeUpTo(@Param("type") ShareholderTransaction.Type type, @Param("end") LocalDate end);

    /**
     * Like findContributionBreakdown, but the type is a parameter and the sums are not cast to
     * text, so their Java type in the Object[] comes from the driver. Start and end are passed as
     * strings and form a half-open range, and a null currency_mode is treated as base.
     */
    @Query(value = "SELECT " +
            "COALESCE(SUM(CASE WHEN COALESCE(t.currency_mode, :base) = :display THEN t.total_amount ELSE 0 END), 0) AS nativeMatchSum, " +
            "COALESCE(SUM(CASE WHEN COALESCE(t.currency_mode, :base) != :display THEN t.base_amount ELSE 0 END), 0) AS otherBaseSum " +
            "FROM shareholder_transactions t " +
            "WHERE t.transaction_date >= :start AND t.transaction_date < :end " +
            "AND t.type = :type AND t.status <> 'CANCELLED'", nativeQuery = true)
    List<Object[]> findBreakdownInRangeAndType(
            @Param("start") String start,
            @Param("end") String end,
            @Param("type") String type,
            @Param("display") String display,
            @Param("base") String base);

    /**
     * Non-cancelled CONTRIBUTION and WITHDRAWAL rows within the given date range,
     * newest first.
     */
    @Query("SELECT t FROM ShareholderTransaction t " +
           "WHERE t.transactionDate BETWEEN :from AND :to " +
           "AND t.type IN (com.landabex.accounting.entity.ShareholderTransaction.Type.CONTRIBUTION, com.landabex.accounting.entity.ShareholderTransaction.Type.WITHDRAWAL) " +
           "AND t.status <> com.landabex.accounting.entity.ShareholderTransaction.Status.CANCELLED " +
           "ORDER BY t.transactionDate DESC, t.createdAt DESC, t.id DESC")
    List<ShareholderTransaction> findCashMovingInRange(@Param("from") LocalDate from,
                                                       @Param("to") LocalDate to);

    /**
     * Like {@link #findCashMovingInRange}, but also returns cancelled rows.
     */
    @Query("SELECT t FROM ShareholderTransaction t " +
           "WHERE t.transactionDate BETWEEN :from AND :to " +
           "AND t.type IN (com.landabex.accounting.entity.ShareholderTransaction.Type.CONTRIBUTION, com.landabex.accounting.entity.ShareholderTransaction.Type.WITHDRAWAL) " +
           "ORDER BY t.transactionDate DESC, t.createdAt DESC, t.id DESC")
    List<ShareholderTransaction> findCashMovingInRangeIncludingCancelled(@Param("from") LocalDate from,
                                                                         @Param("to") LocalDate to);

    // Base-amount sum of a transaction type within a date range
    @Query("SELECT COALESCE(SUM(t.baseAmount),0) FROM ShareholderTransaction t " +
           "WHERE t.transactionDate >= :start AND t.transactionDate < :end " +
           "AND t.type = :type AND t.status <> com.landabex.accounting.entity.ShareholderTransaction.Status.CANCELLED")
    BigDecimal sumBaseAmountInRangeAndType(@Param("start") LocalDate start,
                                           @Param("end") LocalDate end,
                                           @Param("type") ShareholderTransaction.Type type);

    // Native-currency breakdown of a transaction type within a date range
    @Query("SELECT t.currencyMode, COALESCE(SUM(t.totalAmount),0) FROM ShareholderTransaction t " +
           "WHERE t.transactionDate >= :start AND t.transactionDate < :end " +
           "AND t.type = :type AND t.status <> com.landabex.accounting.entity.ShareholderTransaction.Status.CANCELLED " +
           "GROUP BY t.currencyMode")
    List<Object[]> sumTotalAmountByCurrencyInRangeAndType(@Param("start") LocalDate start,
                                                          @Param("end") LocalDate end,
                                                          @Param("type") ShareholderTransaction.Type type);

    // Checks whether any transaction of the given type exists
    boolean existsByType(ShareholderTransaction.Type type);

    // Contribution breakdown within a date range: native sum for the display currency, base sum for the rest
    @Query(value = CONTRIBUTION_BREAKDOWN_SQL,
            nativeQuery = true)
    List<Object[]> findContributionBreakdown(@Param("start") String start,
                                             @Param("end") String end,
                                             @Param("display") String display,
                                             @Param("baseCurrency") String baseCurrency);
}
