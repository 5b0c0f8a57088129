/*
 * One line of a purchase edit: an existing line carries its id, a new line has none. A null
 * quantity or cost leaves an existing line's value as it is; a null expiry clears it.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class UpdatePurchaseItemDto {
    private Long id;
    private Long productId;
    private Long packagingId;
    private BigDecimal quantity;
    private BigDecimal costPerItem; // سعر الشراء
    private BigDecimal costPerItemNative; // سعر الشراء بعملة المورد
    private LocalDate expiryDate;
}
