package com.landabex.backend.service;

import com.landabex.backend.dto.ConsignmentLotDto;
import com.landabex.backend.dto.ConsignmentSettlementDto;
import com.landabex.backend.dto.CreateConsignmentLotRequest;
import com.landabex.backend.dto.FinalizeConsignmentSettlementRequest;
import com.landabex.backend.dto.UpdateConsignmentLotRequest;
import com.landabex.backend.entity.ConsignmentLotItem;

import java.math.BigDecimal;
import java.util.List;

/**
 * Public surface of the consignment module: lots, supplier settlement and the sale hook.
 */
public interface ConsignmentService {

    // ---- lots ---------------------------------------------------------------

    ConsignmentLotDto createLot(CreateConsignmentLotRequest request);

    ConsignmentLotDto updateLot(Long id, UpdateConsignmentLotRequest request);

    List<ConsignmentLotDto> getOpenLots();

    List<ConsignmentLotDto> getLotsBySupplier(Long supplierId);

    ConsignmentLotDto getLot(Long id);

    // ---- settlement ---------------------------------------------------------

    /** What settlement would be for the lot, without finalising it. */
    ConsignmentSettlementDto previewSettlement(Long lotId);

    ConsignmentSettlementDto finalizeSettlement(Long lotId, FinalizeConsignmentSettlementRequest request);

    // ---- sale hook ----------------------------------------------------------

    /**
     * Allocates {@code baseUnitsNeeded} of the given item to its consignment lots.
     *
     * @return one row per lot item that covers part of the quantity.
     */
    List<Allocation> allocateForSale(Long productId, BigDecimal baseUnitsNeeded);

    /** One allocation row: the lot item and the base units taken from it. */
    record Allocation(ConsignmentLotItem lotItem, BigDecimal baseUnits) {}
}
