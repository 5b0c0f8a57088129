/*
 * Describes one line item of a sale, held in the sale request's items list, as a Lombok bean.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class CreateSaleItemDto {
    private Long productId;
    private BigDecimal quantity;
    private Long packagingId;
    private BigDecimal unitPrice;
    private String customName;
    private BigDecimal costOverride;
    /**
     * The sale request also carries a workerId.
     */
    private Long workerId;
}
