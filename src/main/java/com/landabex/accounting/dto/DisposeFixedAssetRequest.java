/*
 * Mutable request body carrying a disposal date and proceeds, with Lombok-generated accessors.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class DisposeFixedAssetRequest {
    private LocalDate disposalDate;
    private BigDecimal disposalProceeds;
}
