/*
 * Holds one table order line: product and packaging ids, product name, quantity, unit price,
 * custom name, notes, time added and quantity sent.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class TableOrderItemDto {
    private Long id;
    private Long productId;
    private String productName;
    private Long packagingId;
    private BigDecimal quantity;
    private BigDecimal pricePerItem;
    private String customName;
    private String notes;
    private LocalDateTime addedAt;
    private BigDecimal sentQuantity;
}
