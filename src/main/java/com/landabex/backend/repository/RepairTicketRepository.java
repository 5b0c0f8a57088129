package com.landabex.backend.repository;

import com.landabex.backend.entity.RepairTicket;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Repair ticket queries. {@link #findFiltered} combines every filter
 * (status / date range / free-text / overdue) into one paged query.
 */
@Repository
public interface RepairTicketRepository extends JpaRepository<RepairTicket, Long> {

    /** Statuses of tickets that are still open. */
    List<RepairTicket.RepairStatus> OPEN_STATUSES = List.of(
            RepairTicket.RepairStatus.RECEIVED,
            RepairTicket.RepairStatus.IN_PROGRESS,
            RepairTicket.RepairStatus.WAITING_PARTS,
            RepairTicket.RepairStatus.READY);

    /** Statuses considered for overdue checks (READY is not included). */
    List<RepairTicket.RepairStatus> OVERDUE_STATUSES = List.of(
            RepairTicket.RepairStatus.RECEIVED,
            RepairTicket.RepairStatus.IN_PROGRESS,
            RepairTicket.RepairStatus.WAITING_PARTS);

    Optional<RepairTicket> findByIdAndDeletedFalse(Long id);

    @Query("SELECT COALESCE(MAX(t.ticketNumber), 0) + 1 FROM RepairTicket t")
    int findNextTicketNumber();

    /**
     * Filtered, paged ticket list. All filters optional:
     *  - status      : exact status (null = any)
     *  - from/to     : receivedAt window (to exclusive)
     *  - search      : matches ticket number, customer name, phone, or serial
     *  - overdue     : promised date passed and status in overdueStatuses
     */
    @Query("SELECT t FROM RepairTicket t WHERE t.deleted = false " +
            "AND (:status IS NULL OR t.status = :status) " +
            "AND (:from IS NULL OR t.receivedAt >= :from) " +
            "AND (:to IS NULL OR t.receivedAt < :to) " +
            "AND (:search IS NULL OR :search = '' " +
            "     OR LOWER(COALESCE(t.customerName,'')) LIKE LOWER(CONCAT('%',:search,'%')) " +
            "     OR LOWER(COALESCE(t.customerPhone,'')) LIKE LOWER(CONCAT('%',:search,'%')) " +
            "     OR LOWER(COALESCE(t.deviceSerial,'')) LIKE LOWER(CONCAT('%',:search,'%')) " +
            "     OR CAST(t.ticketNumber AS string) LIKE CONCAT('%',:search,'%')) " +
            "AND (:overdue = false " +
            "     OR (t.promisedAt IS NOT NULL AND t.promisedAt < :today AND t.status IN :overdueStatuses)) " +
            "ORDER BY t.receivedAt DESC")
    Page<RepairTicket> findFiltered(
            @Param("status") RepairTicket.RepairStatus status,
            @Param("from") java.time.LocalDateTime from,
            @Param("to") java.time.LocalDateTime to,
            @Param("search") String search,
            @Param("overdue") boolean overdue,
            @Param("today") java.time.LocalDate today,
            @Param("overdueStatuses") java.util.Collection<RepairTicket.RepairStatus> overdueStatuses,
            Pageable pageable);

    /** Count of tickets sitting in a given status. */
    long countByStatusAndDeletedFalse(RepairTicket.RepairStatus status);

    /** Count of tickets in any of the given statuses. */
    @Query("SELECT COUNT(t) FROM RepairTicket t WHERE t.deleted = false AND t.status IN :statuses")
    long countByStatusIn(@Param("statuses") java.util.Collection<RepairTicket.RepairStatus> statuses);

    /** Count of tickets promised before today that are still in one of the given statuses. */
    @Query("SELECT COUNT(t) FROM RepairTicket t WHERE t.deleted = false " +
            "AND t.promisedAt IS NOT NULL AND t.promisedAt < :today AND t.status IN :statuses")
    long countOverdue(@Param("today") java.time.LocalDate today,
                      @Param("statuses") java.util.Collection<RepairTicket.RepairStatus> statuses);

    /** Tickets delivered within [start, end). */
    @Query("SELECT COUNT(t) FROM RepairTicket t WHERE t.deleted = false " +
            "AND t.deliveredAt >= :start AND t.deliveredAt < :end")
    long countDeliveredBetween(@Param("start") java.time.LocalDateTime start,
                               @Param("end") java.time.LocalDateTime end);
}
