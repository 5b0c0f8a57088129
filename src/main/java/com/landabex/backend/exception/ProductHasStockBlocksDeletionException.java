package com.landabex.backend.exception;

import java.math.BigDecimal;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Thrown when a product cannot be deleted because it still has stock on hand.
 * Carries the quantity in stock. Maps to a 409 response.
 */
@ResponseStatus(HttpStatus.CONFLICT)
public class ProductHasStockBlocksDeletionException extends RuntimeException {

    private final BigDecimal quantityInStock;

    public ProductHasStockBlocksDeletionException(String message, BigDecimal quantityInStock) {
        super(message);
        this.quantityInStock = quantityInStock;
    }

    public BigDecimal getQuantityInStock() {
        return quantityInStock;
    }
}
