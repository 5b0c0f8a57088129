package com.landabex.backend.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Result of submitting a stocktake session, including the resulting
 * adjustments.
 */
@Data
@AllArgsConstructor
public class SubmitSessionResult {
    private Long sessionId;
    private int writtenCount;
    private List<StockAdjustmentDto> adjustments;
}
