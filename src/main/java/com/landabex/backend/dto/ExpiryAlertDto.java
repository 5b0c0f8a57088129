/*
 * One product batch that has expired or expires soon, with its remaining quantity in base units,
 * the days left (negative once expired) and the severity (EXPIRED, CRITICAL, WARNING, SOON).
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class ExpiryAlertDto {
    private Long batchId;
    private Long productId;
    private String productName;
    private String categoryName;
    private LocalDate expiryDate;
    private BigDecimal quantityInBaseUnits;
    private String baseUnit;
    private long daysUntilExpiry;
    private String severity;
}
