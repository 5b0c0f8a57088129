package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

/**
 * Final submit payload from the stocktake screen: the counted quantities
 * plus the currency rate.
 */
@Data
public class SubmitSessionRequest {
    private List<SubmitItemDto> items;
    private BigDecimal currencyRate;

    @Data
    public static class SubmitItemDto {
        private Long productId;
        private BigDecimal actualQuantity;
    }
}
