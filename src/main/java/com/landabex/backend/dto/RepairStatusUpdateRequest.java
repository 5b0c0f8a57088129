/*
 * Request body for moving a repair ticket to another status (a RepairTicket.RepairStatus name).
 */
package com.landabex.backend.dto;

import lombok.Data;

@Data
public class RepairStatusUpdateRequest {
    private String status;
}
