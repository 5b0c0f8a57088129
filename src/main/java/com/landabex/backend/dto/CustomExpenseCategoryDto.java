/*
 * A shop-defined expense type (name and optional short icon); also the create/update body.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomExpenseCategoryDto {
    private Long id;
    private String name;
    private String icon;
}
