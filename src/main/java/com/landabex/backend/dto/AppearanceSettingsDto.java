/*
 * Holds appearance values as plain fields; Lombok adds accessors, a no-argument constructor and an
 * all-field constructor whose arguments follow declaration order, from mode to radiusPx.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Appearance settings payload.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AppearanceSettingsDto {
    private String mode;
    private String primary;
    private String accent;
    private Double surfaceOpacity;
    private Integer blurPx;
    private Integer radiusPx;
}
