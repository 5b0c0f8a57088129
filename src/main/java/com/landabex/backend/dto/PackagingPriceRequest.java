/*
 * Request body for setting the price and currency of one packaging unit.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PackagingPriceRequest {

    private Long packagingId;

    private BigDecimal price;

    private String currency;
}
