/*
 * Carries one purchase item id and a quantity; Lombok generates its accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PurchaseReturnItemRequest {
    private Long purchaseItemId;
    private BigDecimal quantity;
}
