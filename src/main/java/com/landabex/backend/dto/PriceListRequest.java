/*
 * Incoming price list fields; unlike PriceListDto it has no id or system flag.
 */
package com.landabex.backend.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class PriceListRequest {
    private String nameEn;
    private String nameAr;
    private String description;
    @JsonProperty("isDefault")
    private boolean isDefault;
}
