/*
 * Plain mutable holder of customer, device, fault, money and scheduling values with no validation;
 * Lombok @Data generates its getters, setters, equals, hashCode and toString.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class CreateRepairTicketRequest {

    private String customerName;
    private String customerPhone;
    private String deviceBrand;
    private String deviceModel;
    private String deviceSerial;
    private String reportedFault;
    private String accessories;
    private String conditionNotes;
    /**
     * BigDecimal keeps money amounts exact, avoiding binary floating-point rounding.
     */
    private BigDecimal estimatedCost;
    private BigDecimal depositAmount;
    private String currencyMode;
    private BigDecimal currencyRate;
    private String technician;
    private LocalDate promisedAt;

}
