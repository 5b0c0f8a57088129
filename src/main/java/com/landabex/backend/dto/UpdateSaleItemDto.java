/*
 * One line of a sale edit: an existing line carries its id, a new line has none. On an existing
 * line a null quantity, unit price or cost override keeps the stored value.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UpdateSaleItemDto {
    private Long id;
    private Long productId;
    private BigDecimal quantity;
    private Long packagingId;
    private BigDecimal unitPrice;
    private String customName;
    private BigDecimal costOverride;
    private Long workerId;
}
