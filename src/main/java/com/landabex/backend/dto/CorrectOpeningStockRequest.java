/*
 * Holds only the opening-stock fields a caller may correct, with accessors generated by Lombok
 * @Data.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

/**
 * Editable subset of a product's opening-stock fields.
 */
@Data
public class CorrectOpeningStockRequest {
    private BigDecimal costPrice;
    private BigDecimal openingQuantity;
    /**
     * Boxed Integer, so an omitted index stays null instead of defaulting to zero.
     */
    private Integer openingPackagingIndex;
    private LocalDate openingStockExpiryDate;
    private BigDecimal currencyRate;
}
