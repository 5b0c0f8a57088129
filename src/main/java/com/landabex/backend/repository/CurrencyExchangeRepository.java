/*
 * Reads currency exchange records and totals the amounts per currency, split into the amount given
 * up (from side) and the amount received (to side). Totals cover all time, everything up to a
 * date, or a single date. The raw-row queries return the amount and rate columns unchanged.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.CurrencyExchange;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CurrencyExchangeRepository extends JpaRepository<CurrencyExchange, Long> {

    /**
     * Newest effective date first; records with the same date are ordered by createdAt, newest
     * first.
     */
    List<CurrencyExchange> findAllByOrderByEffectiveDateDescCreatedAtDesc();

    /**
     * Between includes both ends, so exchanges dated exactly on start or on end are returned.
     */
    List<CurrencyExchange> findByEffectiveDateBetweenOrderByEffectiveDateDescCreatedAtDesc(
            LocalDate start, LocalDate end);

    /**
     * All-time totals with no date filter. The sum is cast to TEXT, so each row holds a currency
     * and an amount as a string.
     */
    @Query(value = "SELECT from_currency, CAST(COALESCE(SUM(from_amount), 0) AS TEXT) " +
            "FROM currency_exchanges GROUP BY from_currency", nativeQuery = true)
    List<Object[]> sumByFromCurrency();

    /**
     * Same totals as the from side, grouped by the currency received.
     */
    @Query(value = "SELECT to_currency, CAST(COALESCE(SUM(to_amount), 0) AS TEXT) " +
            "FROM currency_exchanges GROUP BY to_currency", nativeQuery = true)
    List<Object[]> sumByToCurrency();

    /**
     * Exchange totals per currency up to a given cutoff date (end inclusive).
     */
    @Query("SELECT ce.fromCurrency, COALESCE(SUM(ce.fromAmount),0) FROM CurrencyExchange ce " +
            "WHERE ce.effectiveDate <= :end GROUP BY ce.fromCurrency")
    List<Object[]> sumByFromCurrencyUpTo(@Param("end") LocalDate end);

    /**
     * To-side totals up to the cutoff. Unlike the native totals, the amount comes back as a
     * number, not as text.
     */
    @Query("SELECT ce.toCurrency, COALESCE(SUM(ce.toAmount),0) FROM CurrencyExchange ce " +
            "WHERE ce.effectiveDate <= :end GROUP BY ce.toCurrency")
    List<Object[]> sumByToCurrencyUpTo(@Param("end") LocalDate end);

    /**
     * Exchange totals per currency for exactly one effective date.
     */
    @Query("SELECT ce.fromCurrency, COALESCE(SUM(ce.fromAmount),0) FROM CurrencyExchange ce " +
            "WHERE ce.effectiveDate = :date GROUP BY ce.fromCurrency")
    List<Object[]> sumByFromCurrencyOnDate(@Param("date") LocalDate date);

    /**
     * To-side totals for one effective date only; a date with no exchanges gives an empty list.
     */
    @Query("SELECT ce.toCurrency, COALESCE(SUM(ce.toAmount),0) FROM CurrencyExchange ce " +
            "WHERE ce.effectiveDate = :date GROUP BY ce.toCurrency")
    List<Object[]> sumByToCurrencyOnDate(@Param("date") LocalDate date);

    // Row order: [from_currency, from_amount, from_rate, to_currency, to_amount, to_rate]
    @Query(value = "SELECT from_currency, from_amount, from_rate, to_currency, to_amount, to_rate FROM currency_exchanges", nativeQuery = true)
    List<Object[]> findAllRawRows();

    /**
     * The window is half-open, with start included and end excluded, and the dates are passed as
     * strings. Columns come in the same order as in findAllRawRows.
     */
    @Query(value = "SELECT from_currency, from_amount, from_rate, to_currency, to_amount, to_rate " +
            "FROM currency_exchanges WHERE effective_date >= :start AND effective_date < :end",
            nativeQuery = true)
    List<Object[]> findRawRowsInRange(@Param("start") String start, @Param("end") String end);
}
