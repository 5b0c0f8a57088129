/*
 * One recipe ingredient entry: the ingredient product's id, name, base unit and stock, with its
 * quantity.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ProductIngredientDto {
    private Long id;
    private Long ingredientProductId;
    private String ingredientName;
    private String ingredientBaseUnit;
    private BigDecimal ingredientStock;
    private BigDecimal quantity;
}
