/*
 * Request body for adding a line to an open table order; customName marks a service line.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class AddTableOrderItemDto {
    private Long productId;
    private Long packagingId;
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private String customName;
    private String notes;
}
