/*
 * The price of one product packaging within a price list. The price-list fields are filled only
 * when prices are listed for one product across all price lists.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class PackagingPriceDto {
    private Long id;
    private Long packagingId;
    private String packagingName;
    private Long productId;
    private String productName;
    private BigDecimal price;
    private String currency;

    private Long priceListId;
    private String priceListName;
    private String priceListNameAr;
}
