/*
 * A cashier shift as returned to the client, with its opening, expected and counted cash.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Data;

@Data
public class ShiftDto {
    private Long id;
    private Long userId;
    private String username;
    private LocalDateTime openedAt;
    private LocalDateTime closedAt;
    private BigDecimal startingCash;
    private BigDecimal expectedCash;
    private BigDecimal actualCash;
    private BigDecimal difference;
    private String status; // OPEN / CLOSED
    private String notes;
}
