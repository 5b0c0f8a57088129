/*
 * Carries one repair ticket's customer, device, cost, staff notes, status and timestamps in a
 * mutable Lombok @Data bean.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class RepairTicketDto {

    private Long id;
    private Integer ticketNumber;

    private String customerName;
    private String customerPhone;

    private String deviceBrand;
    private String deviceModel;
    private String deviceSerial;

    private String reportedFault;
    private String accessories;
    private String conditionNotes;

    /**
     * BigDecimal keeps money amounts at exact decimal scale instead of binary floating-point
     * rounding.
     */
    private BigDecimal estimatedCost;
    private BigDecimal depositAmount;
    private String currencyMode;
    private BigDecimal currencyRate;

    private String technician;
    private String diagnosisNotes;
    private String workDone;

    private String status;

    private LocalDateTime receivedAt;
    private LocalDate promisedAt;
    private LocalDateTime completedAt;
    private LocalDateTime deliveredAt;

    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;

    /**
     * As a primitive boolean, this defaults to false, and Lombok names its getter isOverdue rather
     * than getOverdue.
     */
    private boolean overdue;
}
