/*
 * Carries one sold item's original, returned and remaining quantities, unit price and packaging;
 * Lombok supplies accessors, an empty constructor and an all-fields one.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReturnableItemDto {
    private Long saleItemId;
    private String productName;
    private BigDecimal originalQuantity;
    private BigDecimal alreadyReturned;
    private BigDecimal availableToReturn;
    private BigDecimal pricePerItem;
    private ProductPackagingDto packaging;
}
