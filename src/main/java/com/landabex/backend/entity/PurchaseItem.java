/*
 * Maps one line of a purchase in purchase_items: a product, the packaging it was bought in, the
 * quantity in that packaging, the unit cost in the base currency and an optional expiry date for
 * the batch it starts. Totals and base units are worked out from the stored fields, not stored.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "purchase_items")
public class PurchaseItem {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "purchase_id", nullable = false)
    private Purchase purchase;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Packaging the line was bought in; null means the product's base unit. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "packaging_id")
    private ProductPackaging packaging;

    /** Quantity in the line's packaging. */
    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal quantity;

    /** Unit cost in the base currency. */
    @Column(name = "cost_per_item", nullable = false, precision = 18, scale = 4)
    private BigDecimal costPerItem;

    /** Expiry of the goods on this line; null when not tracked. */
    @Column(name = "expiry_date")
    private LocalDate expiryDate;

    /** quantity × costPerItem; a missing figure counts as zero. */
    @Transient
    public BigDecimal getTotalCost() {
        if (quantity == null || costPerItem == null) return BigDecimal.ZERO;
        return costPerItem.multiply(quantity);
    }

    /**
     * Stock units the line puts in: quantity times the packaging's conversion factor, where a
     * missing packaging or factor counts as 1.
     */
    @Transient
    public BigDecimal getBaseUnitsAdded() {
        BigDecimal qty = quantity != null ? quantity : BigDecimal.ZERO;
        BigDecimal factor = (packaging != null && packaging.getConversionFactor() != null)
                ? packaging.getConversionFactor() : BigDecimal.ONE;
        return qty.multiply(factor);
    }

}
