/*
 * Wraps a single nullable Boolean flag with Lombok accessors and constructors.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class QuickSaleSettingsDto {
    private Boolean enabled;
}
