/*
 * One line of a purchase as returned to the client. landedCostPerItem is the cost with the
 * purchase's extra costs and discount spread over it.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class PurchaseItemDto {
    private Long id;
    private Long productId;
    private String productName;
    private String baseUnit;
    private BigDecimal quantity;
    private BigDecimal costPerItem;
    private BigDecimal landedCostPerItem;
    private BigDecimal totalCost;
    private ProductPackagingDto packaging;
    private LocalDate expiryDate;
}
