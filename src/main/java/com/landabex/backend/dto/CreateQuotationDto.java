package com.landabex.backend.dto;

import java.time.LocalDate;
import java.util.List;

import lombok.Data;

@Data
public class CreateQuotationDto {
    private Long clientId; // For existing clients
    private String clientName;
    private String clientPhone;
    private LocalDate validityDate; // Date of expiry
    private String notes;
    private String currencyMode;
    private Double currencyRate; // Rate used at creation
    private List<CreateQuotationItemDto> items;
}
