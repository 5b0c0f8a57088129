package com.landabex.backend.exception;

/**
 * Thrown when a category cannot be deleted because one or more of its
 * products are currently in stock.
 */
public class CategoryHasStockedProductsBlocksDeletionException extends RuntimeException {

    private final int affectedProductCount;

    public CategoryHasStockedProductsBlocksDeletionException(String message,
                                                              int affectedProductCount) {
        super(message);
        this.affectedProductCount = affectedProductCount;
    }

    public int getAffectedProductCount() {
        return affectedProductCount;
    }
}
