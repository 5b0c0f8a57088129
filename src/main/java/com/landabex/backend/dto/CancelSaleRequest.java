/*
 * Lombok's @Data generates the accessors for these cancellation inputs.
 */
package com.landabex.backend.dto;

import java.util.List;

import lombok.Data;

/**
 * Body for cancelling specific items in a sale.
 */
@Data
public class CancelSaleRequest {
    private List<Long> itemIds;
    private String reason;
    /**
     * Boxed, so an absent value stays null rather than false.
     */
    private Boolean backdateToOriginal;
}
