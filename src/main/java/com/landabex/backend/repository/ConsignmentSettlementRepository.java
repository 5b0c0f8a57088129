/*
 * Reads consignment settlements by lot or by supplier, and totals commission from FINALIZED
 * settlements for all time, for a date range, or per day.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ConsignmentSettlement;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ConsignmentSettlementRepository extends JpaRepository<ConsignmentSettlement, Long> {

    /**
     * If a lot has more than one settlement, Spring Data throws an exception instead of picking
     * one.
     */
    Optional<ConsignmentSettlement> findByLot_Id(Long lotId);

    /**
     * Goes from lot to supplier and lists the newest settlement date first.
     */
    List<ConsignmentSettlement> findByLot_Supplier_IdOrderBySettlementDateDesc(Long supplierId);

    /**
     * The range is half-open, with start included and end excluded, so ranges placed back to back
     * never count a settlement twice. COALESCE returns 0 when nothing matches.
     */
    @Query("SELECT COALESCE(SUM(s.commissionAmount), 0) FROM ConsignmentSettlement s " +
           "WHERE s.status = com.landabex.backend.entity.ConsignmentSettlement.SettlementStatus.FINALIZED " +
           "AND s.settlementDate >= :start AND s.settlementDate < :end")
    BigDecimal sumCommissionInRange(@Param("start") LocalDateTime start,
                                    @Param("end") LocalDateTime end);

    @Query("SELECT COALESCE(SUM(s.commissionAmount), 0) FROM ConsignmentSettlement s " +
           "WHERE s.status = com.landabex.backend.entity.ConsignmentSettlement.SettlementStatus.FINALIZED")
    BigDecimal sumCommissionAllTime();

    /**
     * Native form keyed by calendar day. Start and end are passed as strings and compared with
     * settlement_date. A day with no finalized settlement produces no row.
     */
    @Query(value = "SELECT date(settlement_date) AS day, CAST(COALESCE(SUM(commission_amount), 0) AS TEXT) " +
                   "FROM consignment_settlements " +
                   "WHERE status = 'FINALIZED' AND settlement_date >= :start AND settlement_date < :end " +
                   "GROUP BY date(settlement_date)", nativeQuery = true)
    List<Object[]> sumCommissionByDayInRange(@Param("start") String start,
                                             @Param("end") String end);
}
