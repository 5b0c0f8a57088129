/*
 * Holds a product id, produced quantity and production date, with Lombok @Data generating the
 * accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class CreateManufacturingOrderDto {
    private Long productId;
    private BigDecimal quantityProduced;
    private LocalDate productionDate;
}
