package com.landabex.backend.repository;

import com.landabex.backend.entity.ConsignmentLotItem;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ConsignmentLotItemRepository extends JpaRepository<ConsignmentLotItem, Long> {

    List<ConsignmentLotItem> findByLot_Id(Long lotId);

    /**
     * FIFO source: items of open lots with stock still on hand, oldest
     * received date first, then by item id. A product can appear on
     * several open lots at once.
     */
    @Query("SELECT cli FROM ConsignmentLotItem cli " +
           "WHERE cli.product.id = :productId " +
           "AND cli.lot.status = com.landabex.backend.entity.ConsignmentLot.LotStatus.OPEN " +
           "AND cli.quantityRemaining > 0 " +
           "ORDER BY cli.lot.receivedDate ASC, cli.id ASC")
    List<ConsignmentLotItem> findOpenItemsForProductFifo(@Param("productId") Long productId);

    @Query("SELECT COALESCE(SUM(cli.quantityRemaining), 0) FROM ConsignmentLotItem cli " +
           "WHERE cli.product.id = :productId AND cli.lot.status = com.landabex.backend.entity.ConsignmentLot.LotStatus.OPEN")
    BigDecimal sumOpenQuantityForProduct(@Param("productId") Long productId);
}
