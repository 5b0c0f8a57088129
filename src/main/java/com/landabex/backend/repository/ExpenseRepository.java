/*
 * Reads and totals expense rows for reports, through JPQL on the Expense entity or native SQL on
 * the expenses table. Shared predicate strings are concatenated into the query annotations, each
 * kept in an entity-field form and a column form because JPQL and native SQL name things
 * differently. Almost every total counts only ACTIVE rows in a half-open range [start, end), so
 * adjoining ranges never count a row twice. Native currency queries take dates as strings and cast
 * sums to text, leaving parsing to the caller.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Expense;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Data access for expenses. Native breakdown queries return amounts as text:
 * rows already in the display currency contribute their native amount, all
 * other rows contribute their base amount.
 */
@Repository
public interface ExpenseRepository extends JpaRepository<Expense, Long>, JpaSpecificationExecutor<Expense> {

    /**
     * Excludes purchase-cost rows; the explicit IS NULL test is needed because NULL <>
     * 'PURCHASE_COST' is unknown in SQL and would otherwise drop every untyped row.
     */
    String NOT_PURCHASE_COST = "(e.expenseType IS NULL OR e.expenseType <> 'PURCHASE_COST')";
    /**
     * Same rule as NOT_PURCHASE_COST with column names for native queries; the two must be changed
     * together.
     */
    String NOT_PURCHASE_COST_SQL = "(e.expense_type IS NULL OR e.expense_type <> 'PURCHASE_COST')";

    /**
     * Per category: row count, then two text sums. A row whose currency_mode, or baseCurrency when
     * that is null, equals display adds its amount to the first sum; every other row adds
     * base_amount to the second. Example: display 'X', baseCurrency 'B', rows (X, amount 10) and
     * (null, base 5) give 10 and 5; with display 'B' the null row adds its amount instead. Groups
     * are ordered by total base_amount over all their rows.
     */
    String CATEGORY_BREAKDOWN_WITH_CURRENCY_SQL = "SELECT e.category, COUNT(*), "
            + "  CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) = :display THEN e.amount ELSE 0 END), 0) AS TEXT) AS native_match_sum, "
            + "  CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) <> :display THEN e.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum"
            + " FROM expenses e"
            + " WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE' AND "
            + NOT_PURCHASE_COST_SQL +
            " GROUP BY e.category ORDER BY SUM(e.base_amount) DESC";

    /**
     * Same split sums over one group: rows typed OWNER_WITHDRAWAL plus untyped rows in the two
     * withdrawal categories; the type test already keeps purchase-cost rows out.
     */
    String PERSONAL_WITHDRAWAL_BREAKDOWN_SQL = "SELECT "
            + "  CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) = :display THEN e.amount ELSE 0 END), 0) AS TEXT) AS native_match_sum, "
            + "  CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) <> :display THEN e.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum"
            + " FROM expenses e"
            + " WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE'"
            + "   AND (e.expense_type = 'OWNER_WITHDRAWAL'"
            + "        OR (e.expense_type IS NULL AND e.category IN ('Personal', 'OwnerWithdrawal')))";

    /**
     * Untyped rows are split by category between this and WITHDRAWAL_PREDICATE; an untyped row
     * with a null category matches neither, because NOT IN and IN on NULL are both unknown.
     */
    String OPERATING_PREDICATE =
            "(e.expenseType = 'OPERATING' OR (e.expenseType IS NULL AND e.category NOT IN ('Personal', 'OwnerWithdrawal')))";
    /**
     * Rows typed PURCHASE_COST, or with any type other than the two named, match neither this nor
     * OPERATING_PREDICATE.
     */
    String WITHDRAWAL_PREDICATE =
            "(e.expenseType = 'OWNER_WITHDRAWAL' OR (e.expenseType IS NULL AND e.category IN ('Personal', 'OwnerWithdrawal')))";

    /**
     * Filters by status, while the next method returns every row of the purchase; both in
     * ascending id order.
     */
    List<Expense> findByPurchaseIdAndStatusOrderByIdAsc(Long purchaseId, Expense.ExpenseStatus status);

    List<Expense> findByPurchaseIdOrderByIdAsc(Long purchaseId);

    /**
     * Shift_Id walks the shift association to its id; newest first, with id breaking ties on equal
     * dates.
     */
    List<Expense> findByShift_IdOrderByExpenseDateDescIdDesc(Long shiftId);

    /**
     * Bulk JPQL update run directly in the database, so already loaded Expense entities are not
     * refreshed, and it needs a surrounding transaction. It renames rows of every status and
     * returns the count; renaming to or from Personal or OwnerWithdrawal moves untyped rows
     * between the operating and withdrawal totals.
     */
    @Modifying
    @Query("UPDATE Expense e SET e.category = :newName WHERE e.category = :oldName")
    int renameCategory(@Param("oldName") String oldName, @Param("newName") String newName);

    /** Expenses in the given currency whose rate is below the given threshold. */
    List<Expense> findByCurrencyModeAndCurrencyRateLessThan(String currencyMode, java.math.BigDecimal currencyRate);

    /**
     * COALESCE makes a shift with no active rows total 0 rather than null; no date bound applies.
     */
    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.shift.id = :shiftId AND e.status = 'ACTIVE'")
    java.math.BigDecimal sumBaseAmountByShift(@Param("shiftId") Long shiftId);

    /** Total amount in base currency for a date range, excluding purchase-cost rows. */
    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.expenseDate >= :start AND e.expenseDate < :end AND e.status = 'ACTIVE' AND " + NOT_PURCHASE_COST)
    java.math.BigDecimal sumBaseAmountInRange(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /** Grand total of active expenses (no date filter). */
    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.status = 'ACTIVE'")
    java.math.BigDecimal sumAllBaseAmounts();

    /** Total amount grouped by category for a date range, excluding purchase-cost rows. */
    @Query("SELECT e.category, COUNT(e), SUM(e.baseAmount) FROM Expense e " +
           "WHERE e.expenseDate >= :start AND e.expenseDate < :end AND e.status = 'ACTIVE' AND " + NOT_PURCHASE_COST + " " +
           "GROUP BY e.category ORDER BY SUM(e.baseAmount) DESC")
    List<Object[]> findCategoryBreakdownInRange(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * Each Object[] holds category, count, then the two text sums at indexes 2 and 3.
     */
    @Query(value = CATEGORY_BREAKDOWN_WITH_CURRENCY_SQL, nativeQuery = true)
    List<Object[]> findCategoryBreakdownWithCurrencyInRange(
            @Param("start") String start, @Param("end") String end,
            @Param("display") String display, @Param("baseCurrency") String baseCurrency);

    /** Category fallback only applies to rows without an expense type. */
    @Query(value = PERSONAL_WITHDRAWAL_BREAKDOWN_SQL, nativeQuery = true)
    List<Object[]> findPersonalWithdrawalBreakdown(
            @Param("start") String start, @Param("end") String end,
            @Param("display") String display, @Param("baseCurrency") String baseCurrency);

    /**
     * With sumPersonalWithdrawalsInRange this covers every active row in range except
     * purchase-cost rows, other typed rows and untyped rows with a null category.
     */
    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.expenseDate >= :start AND e.expenseDate < :end AND e.status = 'ACTIVE' AND " + OPERATING_PREDICATE)
    java.math.BigDecimal sumOperatingExpensesInRange(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.expenseDate >= :start AND e.expenseDate < :end AND e.status = 'ACTIVE' AND " + WITHDRAWAL_PREDICATE)
    java.math.BigDecimal sumPersonalWithdrawalsInRange(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    /**
     * Same operating and withdrawal split as the ranged totals, over all dates.
     */
    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.status = 'ACTIVE' AND " + OPERATING_PREDICATE)
    java.math.BigDecimal sumAllOperatingExpenses();

    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.status = 'ACTIVE' AND " + WITHDRAWAL_PREDICATE)
    java.math.BigDecimal sumAllPersonalWithdrawals();

    @Query("SELECT e FROM Expense e WHERE e.status = 'ACTIVE' AND " + WITHDRAWAL_PREDICATE)
    List<Expense> findActivePersonalWithdrawals();

    /** Native amount totals per currency for a date range. */
    @Query(value = "SELECT e.currency_mode, CAST(COALESCE(SUM(e.amount), 0) AS TEXT)"
            + " FROM expenses e"
            + " WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE'"
            + " GROUP BY e.currency_mode", nativeQuery = true)
    List<Object[]> sumExpensesByCurrencyInRange(@Param("start") String start, @Param("end") String end);

    /**
     * One row per category and currency_mode pair, so amounts in different currencies are never
     * added together; purchase-cost rows are left out.
     */
    @Query(value = "SELECT e.category, e.currency_mode, CAST(COALESCE(SUM(e.amount), 0) AS TEXT)"
            + " FROM expenses e"
            + " WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE'"
            + " AND " + NOT_PURCHASE_COST_SQL
            + " GROUP BY e.category, e.currency_mode", nativeQuery = true)
    List<Object[]> sumExpensesByCategoryAndCurrencyInRange(@Param("start") String start, @Param("end") String end);

    /**
     * Unlike the ranged per-currency sums, this has no date bound; a NULL currency_mode forms its
     * own group.
     */
    @Query(value = "SELECT e.currency_mode, CAST(COALESCE(SUM(e.amount), 0) AS TEXT)"
            + " FROM expenses e"
            + " WHERE e.status = 'ACTIVE'"
            + " GROUP BY e.currency_mode", nativeQuery = true)
    List<Object[]> sumAllExpensesByCurrency();

    /** All active expenses dated before a cutoff, per currency. */
    @Query(value = "SELECT e.currency_mode, CAST(COALESCE(SUM(e.amount), 0) AS TEXT)"
            + " FROM expenses e"
            + " WHERE e.status = 'ACTIVE' AND e.expense_date < :end"
            + " GROUP BY e.currency_mode", nativeQuery = true)
    List<Object[]> sumExpensesByCurrencyUpTo(@Param("end") String end);

    /**
     * Split sums over every active row in range, purchase-cost rows included; with no GROUP BY it
     * returns one row even when nothing matches, both sums then holding zero through COALESCE.
     */
    @Query(value = """
            SELECT   CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) = :display THEN e.amount ELSE 0 END), 0) AS TEXT) AS native_match_sum,   CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) <> :display THEN e.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum FROM expenses e WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE'""", nativeQuery = true)
    List<Object[]> findExpenseBreakdown(
            @Param("start") String start, @Param("end") String end,
            @Param("display") String display, @Param("baseCurrency") String baseCurrency);

    /**
     * Restricts the split sums to operating rows, spelling out OPERATING_PREDICATE in column
     * names.
     */
    @Query(value = "SELECT   CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) = :display THEN e.amount ELSE 0 END), 0) AS TEXT) AS native_match_sum,   CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) <> :display THEN e.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum FROM expenses e WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE'"
            + "   AND (e.expense_type = 'OPERATING' OR (e.expense_type IS NULL AND e.category NOT IN ('Personal', 'OwnerWithdrawal')))", nativeQuery = true)
    List<Object[]> findOperatingExpenseBreakdown(
            @Param("start") String start, @Param("end") String end,
            @Param("display") String display, @Param("baseCurrency") String baseCurrency);

    /**
     * Like sumExpensesByCurrencyInRange but without purchase-cost rows.
     */
    @Query(value = "SELECT e.currency_mode, CAST(COALESCE(SUM(e.amount), 0) AS TEXT)"
            + " FROM expenses e"
            + " WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE'"
            + " AND " + NOT_PURCHASE_COST_SQL
            + " GROUP BY e.currency_mode", nativeQuery = true)
    List<Object[]> sumDisplayedExpensesByCurrencyInRange(@Param("start") String start, @Param("end") String end);

    /**
     * Uses the same filter as the category breakdown, so that query's per-category split sums add
     * up to these two.
     */
    @Query(value = "SELECT   CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) = :display THEN e.amount ELSE 0 END), 0) AS TEXT) AS native_match_sum,   CAST(COALESCE(SUM(CASE WHEN COALESCE(e.currency_mode, :baseCurrency) <> :display THEN e.base_amount ELSE 0 END), 0) AS TEXT) AS other_base_sum FROM expenses e WHERE e.expense_date >= :start AND e.expense_date < :end AND e.status = 'ACTIVE' AND " + NOT_PURCHASE_COST_SQL,
                                nativeQuery = true)
    List<Object[]> findDisplayedExpenseBreakdown(
            @Param("start") String start, @Param("end") String end,
            @Param("display") String display, @Param("baseCurrency") String baseCurrency);

    /** Grand total excluding purchase-cost rows. */
    @Query("SELECT COALESCE(SUM(e.baseAmount), 0) FROM Expense e WHERE e.status = 'ACTIVE' AND " + NOT_PURCHASE_COST)
    java.math.BigDecimal sumAllDisplayedBaseAmounts();

    /**
     * No status filter, so non-active rows are listed too; newest first.
     */
    @Query("SELECT e FROM Expense e WHERE e.expenseDate >= :start AND e.expenseDate < :end ORDER BY e.expenseDate DESC, e.id DESC")
    List<Expense> findTodayExpenses(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);

    @Query("SELECT e.id FROM Expense e WHERE e.status = 'ACTIVE'")
    List<Long> findAllActiveIds();

    /**
     * Untyped rows, the ones the predicates above classify by category.
     */
    List<Expense> findByExpenseTypeIsNull();

    /**
     * Active rows with a worker id in range, oldest first; status is compared to the enum constant
     * rather than a string literal.
     */
    @Query("SELECT e FROM Expense e"
            + " WHERE e.workerId IS NOT NULL"
            + " AND e.status = com.landabex.backend.entity.Expense.ExpenseStatus.ACTIVE"
            + " AND e.expenseDate >= :start AND e.expenseDate < :end"
            + " ORDER BY e.expenseDate ASC, e.id ASC")
    List<Expense> findActiveWorkerPayments(@Param("start") LocalDateTime start, @Param("end") LocalDateTime end);
}
