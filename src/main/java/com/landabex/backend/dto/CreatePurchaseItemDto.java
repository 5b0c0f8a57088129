package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class CreatePurchaseItemDto {
    private Long productId;

    private BigDecimal quantity; // الكمية المُوردة
    private BigDecimal costPerItem; // سعر الشراء
    private BigDecimal costPerItemNative; // سعر الشراء بعملة المورد
    private Long packagingId; // معرف نوع التعبئة المُوردة
    private BigDecimal sellingPriceOverride; // سعر بيع جديد (يمكن أن يكون null)
    private java.time.LocalDate expiryDate; // تاريخ انتهاء العبوة
}
