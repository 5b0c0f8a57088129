/*
 * Holds one table order: id, status, opening and closing times, notes, linked sale id, item list
 * and total, with Lombok-generated accessors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class TableOrderDto {
    private Long id;
    private String tableNumber;
    private String status;
    private LocalDateTime openedAt;
    private LocalDateTime closedAt;
    private String notes;
    private Long convertedSaleId;
    private List<TableOrderItemDto> items;
    private BigDecimal totalAmount;
}
