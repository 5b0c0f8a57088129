/*
 * One line of a sale as returned to the client. editLocked marks lines that cannot be edited in
 * place (consignment or recipe lines); they must be removed and added again.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class SaleItemDto {
    private Long id;
    private Long productId;
    private String productName;
    private String customName;
    private String baseUnit;
    private BigDecimal quantity;
    private BigDecimal priceAtSale;
    private BigDecimal totalPrice;
    private ProductPackagingDto packaging;
    private Long workerId;
    private boolean editLocked;
}
