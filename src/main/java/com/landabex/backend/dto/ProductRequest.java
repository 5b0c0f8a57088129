package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.Data;

// DTO đầu vào cho sản phẩm
@Data
public class ProductRequest {
    private String name;
    private Long categoryId;
    private String description;

    // Giá vốn (Base Cost) - Đóng gói gốc.
    private BigDecimal costPrice;
    private String pricingCurrency;
    // Tồn kho (phần ban đầu - Opening Stock)
    private BigDecimal openingQuantity;
    private Integer openingPackagingIndex;

    // Ngày hết hạn tồn kho ban đầu
    private LocalDate openingStockExpiryDate;

    // Đơn vị tính gốc (ví dụ: "Viên", "Chai")
    private String baseUnit;
    private List<ProductPackagingDto> packagings;
    private List<ProductIngredientDto> ingredients;
    private boolean canBeIngredient;
    private boolean makeToStock;
    private BigDecimal recipeYield;

    //Mã vạch chính
    private String barcode; // Có thể null hoặc rỗng

    private String barcodeType;

    private boolean weighed;

    // Tự động trừ kho khi bán (mặc định true)
    private boolean trackStock = true;
}
