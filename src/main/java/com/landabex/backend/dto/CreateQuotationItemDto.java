/*
 * One line of a new quotation: a catalogue product or a free-text description, with the quoted
 * quantity and unit price.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class CreateQuotationItemDto {
    private Long productId; // Optional: null for a free-text line
    private String description;
    private BigDecimal quantity;
    private BigDecimal unitPrice;
}
