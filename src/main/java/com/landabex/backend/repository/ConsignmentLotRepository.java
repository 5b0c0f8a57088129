/*
 * Spring Data derived queries for consignment lots. Every list is sorted by receivedDate and then
 * id, both descending, so lots received on the same day show the highest id first.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ConsignmentLot;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConsignmentLotRepository extends JpaRepository<ConsignmentLot, Long> {
    boolean existsByLotNumber(String lotNumber);
    List<ConsignmentLot> findByStatusOrderByReceivedDateDescIdDesc(ConsignmentLot.LotStatus status);
    List<ConsignmentLot> findBySupplier_IdOrderByReceivedDateDescIdDesc(Long supplierId);
    List<ConsignmentLot> findAllByOrderByReceivedDateDescIdDesc();
}
