/*
 * Holds a product's lookup data as a plain object, with Lombok generating accessors, equality,
 * toString and the empty and all-field constructors. Packaging options and recipe ingredients sit
 * in two nested row types, kept in lists on the product. The hand-written constructor fills only
 * the scalar fields, so callers add packagings and ingredients to the lists afterwards.
 */
package com.landabex.backend.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ProductLookupDto {
    private Long id;
    private String name;
    private String barcode;
    private BigDecimal costPrice;
    private BigDecimal quantityInStock;
    private String baseUnit;
    private boolean trackStock;
    private boolean system;
    private String pricingCurrency;
    private String categoryName;
    private boolean makeToStock;
    private BigDecimal recipeYield;
    private boolean weighed;

    /**
     * Starts empty rather than null for the no-argument and 13-argument constructors, though the
     * all-field constructor can still set null.
     */
    private List<PackagingLookup> packagings = new ArrayList<>();

    private boolean recipe;

    private List<RecipeIngredientLookup> recipeIngredients = new ArrayList<>();

    /**
     * Leaves recipe false and both lists empty, so a caller that builds a recipe product must set
     * the flag and add its ingredients.
     */
    public ProductLookupDto(Long id, String name, String barcode, BigDecimal costPrice, BigDecimal quantityInStock,
                            String baseUnit, boolean trackStock, boolean system, String pricingCurrency,
                            String categoryName, boolean makeToStock, BigDecimal recipeYield, boolean weighed) {
        this.id = id;
        this.name = name;
        this.barcode = barcode;
        this.costPrice = costPrice;
        this.quantityInStock = quantityInStock;
        this.baseUnit = baseUnit;
        this.trackStock = trackStock;
        this.system = system;
        this.pricingCurrency = pricingCurrency;
        this.categoryName = categoryName;
        this.makeToStock = makeToStock;
        this.recipeYield = recipeYield;
        this.weighed = weighed;
        this.packagings = new ArrayList<>();
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class PackagingLookup {
        private Long id;
        private String name;
        private BigDecimal conversionFactor;
        private String barcode;
        private BigDecimal retailPrice;
        private String priceCurrency;
        /**
         * With Lombok the getter is isDefault(), from which Jackson would name the property
         * "default", so this keeps the JSON name "isDefault".
         */
        @JsonProperty("isDefault")
        private boolean isDefault;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecipeIngredientLookup {
        private Long ingredientProductId;
        private BigDecimal quantityPerBase;
        private BigDecimal quantityInStock;
        private String baseUnit;
        private boolean trackStock;
    }
}
