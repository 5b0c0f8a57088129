/*
 * Holds one returnable line's item id, name, original, returned and available quantities, unit
 * cost and packaging; Lombok generates accessors and constructors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class PurchaseReturnableItemDto {
    private Long purchaseItemId;
    private String productName;
    private BigDecimal originalQuantity;
    private BigDecimal alreadyReturned;
    private BigDecimal availableToReturn;
    private BigDecimal costPerItem;
    private ProductPackagingDto packaging;
}
