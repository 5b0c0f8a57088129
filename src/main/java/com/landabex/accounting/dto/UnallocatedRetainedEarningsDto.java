/*
 * Immutable record wrapping one BigDecimal amount of unallocated retained earnings.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;

public record UnallocatedRetainedEarningsDto(BigDecimal amount) {}
