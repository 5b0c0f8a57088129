/*
 * Pairs a packaging id with a price, using Lombok-generated accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class AdjustSellingPriceRequest {
    private Long packagingId;
    private BigDecimal price;
}
