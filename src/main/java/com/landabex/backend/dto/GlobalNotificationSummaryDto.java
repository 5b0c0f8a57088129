/*
 * Bundles three alert counts and recent alert items, with Lombok accessors and constructors.
 */
package com.landabex.backend.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class GlobalNotificationSummaryDto {
    private int expiredBatchesCount;
    private int criticalBatchesCount;
    private int outOfStockCount;
    /**
     * Empty under the no-args constructor; the all-args one sets it as passed.
     */
    private List<NotificationItemDto> recentAlerts = new ArrayList<>();
}
