/*
 * Holds repair ticket counters in long fields that start at zero, with Lombok @Data generating
 * accessors, equals, hashCode and toString.
 */
package com.landabex.backend.dto;

import lombok.Data;

/** Ticket counts per repair status. */
@Data
public class RepairStatsDto {
    private long received;
    private long inProgress;
    private long waitingParts;
    private long ready;
    private long delivered;
    private long overdue;
    private long totalOpen;
    private long deliveredThisMonth;
}
