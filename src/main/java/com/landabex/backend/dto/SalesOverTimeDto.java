/*
 * Pairs a date with a decimal sales total; having no empty constructor, it is built with both
 * values.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SalesOverTimeDto {
    private LocalDate date;
    private BigDecimal totalSales;
}
