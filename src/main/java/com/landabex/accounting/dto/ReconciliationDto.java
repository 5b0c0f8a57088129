/*
 * Lombok data holders for a reconciliation result: the date it was checked, a list of individual
 * checks, and one overall flag.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ReconciliationDto {

    private LocalDate checkedAt;
    private List<CheckItem> items;
    /**
     * Stored as given; nothing here derives it from the items' ok flags.
     */
    private boolean allOk;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CheckItem {
        private String check;
        private String operationalSource;
        private BigDecimal operational;
        private BigDecimal accounting;
        /**
         * Stored, not computed here from the two figures.
         */
        private BigDecimal difference;
        private boolean ok;
    }
}
