/*
 * Holds a day's and a week's revenue totals and transaction counts, with Lombok generating
 * accessors and both constructors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class DailyWeeklyStatsDto {
    private BigDecimal dailyRevenue;
    private BigDecimal weeklyRevenue;
    private Long dailyTransactionCount;
    private Long weeklyTransactionCount;
}
