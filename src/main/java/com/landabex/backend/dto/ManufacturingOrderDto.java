/*
 * A manufacturing order (production run) as listed to the client, with its unit cost snapshot
 * and the resulting total cost.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class ManufacturingOrderDto {
    private Long id;
    private Long productId;
    private String productName;
    private BigDecimal quantityProduced;
    private LocalDate productionDate;
    private BigDecimal unitCost;
    private BigDecimal totalCost;
}
