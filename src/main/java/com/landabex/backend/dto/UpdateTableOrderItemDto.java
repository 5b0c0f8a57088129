/*
 * Request body for editing a table order line; a null field leaves that value unchanged.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class UpdateTableOrderItemDto {
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private String notes;
}
