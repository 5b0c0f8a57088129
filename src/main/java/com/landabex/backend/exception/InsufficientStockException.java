/*
 * Unchecked shortage error. The constructor picks its message by whether an ingredient name is
 * given, then stores all five shortage details for reading through plain getters. It has no
 * response-status mapping of its own, so how a client sees it depends on whatever catches it.
 */
package com.landabex.backend.exception;

import java.math.BigDecimal;

/**
 * Thrown when there is not enough stock for a product or one of its recipe
 * ingredients. Carries the shortage details so callers can report which item
 * is short and how much is available.
 */
public class InsufficientStockException extends RuntimeException {

    private final Long productId;
    private final String productName;
    private final BigDecimal available;
    private final String baseUnit;
    /** Non-null when the shortage is on a recipe ingredient rather than the product itself. */
    private final String ingredientName;

    public InsufficientStockException(Long productId, String productName,
                                      BigDecimal available, String baseUnit, String ingredientName) {
        // A null ingredientName gives the product-level message. Any non-null value, even an empty
        // one, gives the ingredient message naming both items.
        super(ingredientName == null
                ? "Not enough stock for product: " + productName
                : "Not enough stock for recipe ingredient: " + ingredientName + " (needed for " + productName + ")");
        this.productId = productId;
        this.productName = productName;
        this.available = available;
        this.baseUnit = baseUnit;
        this.ingredientName = ingredientName;
    }

    public Long getProductId() { return productId; }

    public String getProductName() { return productName; }

    public BigDecimal getAvailable() { return available; }

    public String getBaseUnit() { return baseUnit; }

    public String getIngredientName() { return ingredientName; }
}
