/*
 * Carries a server timestamp with a list of per-item stock changes; Lombok generates accessors and
 * constructors for both classes, and each change records quantity, tracking and created/deleted
 * flags.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class StockChangesDto {
    private long serverTime;
    /**
     * Starts as an empty list under the no-args constructor, but the all-args constructor or
     * setter can still assign null.
     */
    private List<Change> changes = new ArrayList<>();

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Change {
        private Long id;
        private BigDecimal quantityInStock;
        private boolean trackStock;
        private boolean deleted;
        private boolean created;
    }
}
