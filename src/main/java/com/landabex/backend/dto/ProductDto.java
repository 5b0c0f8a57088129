package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ProductDto {
    private Long id;
    private String name;
    private CategoryDto category;
    private String description;
    private BigDecimal costPrice;
    private String pricingCurrency;
    private BigDecimal quantityInStock;
    private String baseUnit;
    private List<ProductPackagingDto> packagings;

    // Recipe data
    private List<ProductIngredientDto> ingredients;
    private boolean recipe;
    private BigDecimal recipeAvailableQuantity;
    private boolean canBeIngredient;
    private boolean makeToStock;
    private BigDecimal recipeYield;

    /** Nearest expiry date across active batches. */
    private java.time.LocalDate nearestExpiryDate;

    /** Number of active batches. */
    private Integer activeBatchCount;
    /** Scannable barcode. */
    private String barcode;
    private String barcodeType;
    /** True when sold by weight. */
    private boolean weighed = false;

    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private boolean deleted;
    /** False when stock is not tracked for this product. */
    private boolean trackStock = true;
    /** True when this is a system/default product. */
    private boolean system = false;
    /** True when opening stock can be corrected for this product. */
    private boolean openingStockCorrectable = false;
}
