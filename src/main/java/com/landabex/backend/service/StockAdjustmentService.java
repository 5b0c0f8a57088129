/*
 * Contract for changes to stock levels recorded as adjustment entries. It covers manual
 * adjustments, owner withdrawals and their undo, opening-stock corrections, system-generated
 * entries tied to a reference id and a currency rate, entries bound to a stocktake session,
 * history by product or date range, and batch reconciliation. The system-entry methods take the
 * quantity change in base units.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.BatchReconciliationDto;
import com.landabex.backend.dto.CreateStockAdjustmentRequest;
import com.landabex.backend.dto.OpeningStockCorrectionRequest;
import com.landabex.backend.dto.OwnerWithdrawalRequest;
import com.landabex.backend.dto.StockAdjustmentDto;
import com.landabex.backend.entity.AdjustmentReason;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.StocktakeSession;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface StockAdjustmentService {

    StockAdjustmentDto createManualAdjustment(CreateStockAdjustmentRequest request);

    /**
     * Returns a list, so one withdrawal request can produce several adjustment entries, while
     * undoOwnerWithdrawal takes the id of a single entry.
     */
    List<StockAdjustmentDto> createOwnerWithdrawal(OwnerWithdrawalRequest request);

    StockAdjustmentDto createOpeningStockCorrection(OpeningStockCorrectionRequest request);

    StockAdjustmentDto undoOwnerWithdrawal(Long adjustmentId);

    /**
     * getOwnerWithdrawals and getAdjustmentsInRange both select by a pair of LocalDate bounds;
     * this one narrows the result to owner withdrawals.
     */
    List<StockAdjustmentDto> getOwnerWithdrawals(LocalDate startDate, LocalDate endDate);

    /**
     * Record a system-generated adjustment without manual input from the user.
     */
    StockAdjustmentDto recordSystemAdjustment(Product product,
                                              BigDecimal quantityChangeBaseUnits,
                                              AdjustmentReason reason,
                                              String note,
                                              Long referenceId,
                                              BigDecimal currencyRate);

    /**
     * Same as the 6-arg overload but with an additional {@code unitCostOverride}.
     */
    StockAdjustmentDto recordSystemAdjustment(Product product,
                                              BigDecimal quantityChangeBaseUnits,
                                              AdjustmentReason reason,
                                              String note,
                                              Long referenceId,
                                              BigDecimal currencyRate,
                                              BigDecimal unitCostOverride);

    /**
     * Unlike recordSystemAdjustment, it takes no AdjustmentReason and no unit-cost override;
     * instead it names the StocktakeSession the entry belongs to.
     */
    StockAdjustmentDto recordSystemAdjustmentForSession(Product product,
                                                        BigDecimal quantityChangeBaseUnits,
                                                        String note,
                                                        Long referenceId,
                                                        BigDecimal currencyRate,
                                                        StocktakeSession session);

    List<StockAdjustmentDto> getHistoryByProduct(Long productId);

    List<StockAdjustmentDto> getAdjustmentsInRange(LocalDate start, LocalDate end);

    /**
     * Takes one batch request and returns the resulting adjustments as a list.
     */
    List<StockAdjustmentDto> processBatchReconciliation(BatchReconciliationDto request);
}
