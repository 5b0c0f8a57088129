package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * Header-only view of a stocktake session with aggregate stats.
 */
@Data
public class StocktakeSessionSummaryDto {
    private Long id;
    private String status;
    private String note;
    private String openedBy;
    private String approvedBy;
    private LocalDateTime openedAt;
    private LocalDateTime closedAt;

    /** Number of product rows in the session. */
    private long totalProducts;
    /** Number of rows that were adjusted. */
    private long adjustedProducts;
    /** Net stock impact in base currency. */
    private BigDecimal netImpactBase;
}
