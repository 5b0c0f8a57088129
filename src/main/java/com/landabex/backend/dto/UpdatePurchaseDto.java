/*
 * Mutable Lombok bean holding the edits to an existing purchase: supplier, items, currency,
 * payment, discount and extra costs. It gets generated accessors and a no-arg constructor for
 * binding.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Datos para editar una compra ya registrada, incluida la {@code purchaseDate}.
 */
@Data
@NoArgsConstructor
public class UpdatePurchaseDto {
    private Long supplierId;
    private String notes;
    private List<UpdatePurchaseItemDto> items; // Lista de productos
    private String currencyMode;
    /**
     * The rate is a Double, while the money fields are BigDecimal.
     */
    private Double currencyRate;
    private LocalDateTime purchaseDate; // Fecha de la compra
    private BigDecimal paidAmount;
    private String discountType;
    private BigDecimal discountValue;
    /** Costos extra de la compra. */
    private List<PurchaseExtraCostDto> extraCosts;
}
