/*
 * One packaging (sale unit) of a product: its name, conversion factor to the base unit, barcode
 * and default flag. retailPrice and priceCurrency are filled from the default price list when
 * products are listed; they are not read on save.
 */
package com.landabex.backend.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ProductPackagingDto {
    private Long id; // null for a new packaging
    private String name;
    private BigDecimal conversionFactor;
    private String barcode;
    @JsonProperty("isDefault")
    private boolean isDefault;
    private BigDecimal retailPrice;
    private String priceCurrency;
}
