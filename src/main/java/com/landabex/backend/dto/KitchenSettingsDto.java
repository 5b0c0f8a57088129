package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class KitchenSettingsDto {
    /** Whether the kitchen features are enabled. */
    private Boolean enabled;
}
