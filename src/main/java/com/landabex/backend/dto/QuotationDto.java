/*
 * A quotation as returned to the client. items is null in list views.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class QuotationDto {
    private Long id;
    private String referenceNumber; // "Q-0001"
    private Long clientId;
    private String clientName;
    private String clientPhone;
    private LocalDate validityDate;
    private String notes;
    private String status;
    private String currencyMode;
    private BigDecimal currencyRate;
    private BigDecimal totalAmount;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    private List<QuotationItemDto> items;
}
