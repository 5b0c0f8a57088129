/*
 * Price list view with English and Arabic names plus default and system flags.
 */
package com.landabex.backend.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class PriceListDto {
    private Long id;
    private String nameEn;
    private String nameAr;
    private String description;

    /**
     * Keeps the JSON key isDefault, since the Lombok getter isDefault() would otherwise map to
     * "default".
     */
    @JsonProperty("isDefault")
    private boolean isDefault;

    private boolean system;
}
