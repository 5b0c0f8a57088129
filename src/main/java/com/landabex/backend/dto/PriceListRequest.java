package com.landabex.backend.dto;

import lombok.Data;

@Data
public class PriceListRequest {
    private String nameEn;
    private String nameAr;
    private String description;
    private boolean isDefault;
}
