package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.Data;

// Input DTO for a product
@Data
public class ProductRequest {
    private String name;
    private Long categoryId;
    private String description;

    // Base cost, of the base packaging.
    private BigDecimal costPrice;
    private String pricingCurrency;
    // Opening stock
    private BigDecimal openingQuantity;
    private Integer openingPackagingIndex;

    // Expiry date of the opening stock
    private LocalDate openingStockExpiryDate;

    // Base unit (e.g. "Tablet", "Bottle")
    private String baseUnit;
    private List<ProductPackagingDto> packagings;
    private List<ProductIngredientDto> ingredients;
    private boolean canBeIngredient;
    private boolean makeToStock;
    private BigDecimal recipeYield;

    // Main barcode
    private String barcode; // May be null or empty

    private String barcodeType;

    private boolean weighed;

    // Deduct stock automatically on sale (true by default)
    private boolean trackStock = true;
}
