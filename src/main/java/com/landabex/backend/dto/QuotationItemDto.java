/*
 * One line of a quotation as returned to the client.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class QuotationItemDto {
    private Long id;
    private Long productId;
    private String productName;
    private String description;
    private BigDecimal quantity;
    private BigDecimal unitPrice;
    private BigDecimal totalPrice;
}
