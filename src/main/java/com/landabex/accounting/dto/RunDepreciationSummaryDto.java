/*
 * Immutable record summarizing a depreciation run: date, assets charged, total posted.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

public record RunDepreciationSummaryDto(LocalDate asOf, int assetsCharged, BigDecimal totalPosted) {}
