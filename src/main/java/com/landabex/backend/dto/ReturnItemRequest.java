/*
 * Pairs a sale item id with a decimal quantity to return.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ReturnItemRequest {

    private Long saleItemId;
    private BigDecimal quantity;

}
