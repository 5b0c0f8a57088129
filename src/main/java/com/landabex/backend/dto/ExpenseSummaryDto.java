/*
 * Holds expense totals as a Lombok bean: an overall base amount, a per-category breakdown and
 * per-currency totals, with all-argument and no-argument constructors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ExpenseSummaryDto {
    private BigDecimal totalBaseAmount;
    private List<CategoryTotal> breakdown;
    private List<CurrencyTotal> currencyTotals;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CategoryTotal {
        private String category;
        private Long count;
        private BigDecimal totalBaseAmount;
        /**
         * The per-currency split for this category, using the same CurrencyTotal type as the
         * summary level.
         */
        private List<CurrencyTotal> currencyTotals;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CurrencyTotal {
        private String currency;
        private BigDecimal totalAmount;
    }
}
