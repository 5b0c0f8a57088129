/*
 * Looks up period-close records by fiscal year; existsByFiscalYear checks whether a year is closed
 * without loading the row.
 */
package com.landabex.accounting.repository;

import com.landabex.accounting.entity.PeriodClose;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PeriodCloseRepository extends JpaRepository<PeriodClose, Long> {
    boolean existsByFiscalYear(int fiscalYear);
    Optional<PeriodClose> findByFiscalYear(int fiscalYear);
}
