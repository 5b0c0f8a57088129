/*
 * Maps one line of a sale in sale_items: a product (or a free-text line named by customName), the
 * packaging it was sold in, the quantity in that packaging, the unit price in the base currency and
 * the unit cost snapshot taken at sale time. A line sold out of a consignment lot points at that
 * lot line; a staffed line carries the worker id and the commission rate frozen at sale time.
 * Totals and base units are worked out from the stored fields, not stored.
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

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "sale_items")
public class SaleItem {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sale_id", nullable = false)
    private Sale sale;

    /** Null for a free-text line. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id")
    private Product product;

    /** Packaging the line was sold in; null means the product's base unit. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "packaging_id")
    private ProductPackaging packaging;

    /** Name shown for the line when it is not (or not only) the product name. */
    @Column(name = "custom_name", length = 255)
    private String customName;

    /** Quantity in the line's packaging. */
    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal quantity;

    /** Unit price in the base currency. */
    @Column(name = "price_per_item", precision = 18, scale = 4)
    private BigDecimal pricePerItem;

    /** Unit cost snapshot in the base currency; null when no cost was known. */
    @Column(name = "cost_per_item", precision = 18, scale = 4)
    private BigDecimal costPerItem;

    /** Consignment lot line the goods came from; null for the shop's own stock. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "consignment_lot_item_id")
    private ConsignmentLotItem consignmentLotItem;

    /** Worker who served the line (added by migration V58); null when not staffed. */
    @Column(name = "worker_id")
    private Long workerId;

    /** Commission rate frozen at sale time, DECIMAL(7,3) as created by migration V58. */
    @Column(name = "commission_rate", precision = 7, scale = 3)
    private BigDecimal commissionRate;

    /** quantity × pricePerItem; a missing figure counts as zero. */
    @Transient
    public BigDecimal getTotalPrice() {
        if (quantity == null || pricePerItem == null) return BigDecimal.ZERO;
        return pricePerItem.multiply(quantity);
    }

    /** quantity × costPerItem; a missing figure counts as zero. */
    @Transient
    public BigDecimal getTotalCost() {
        if (quantity == null || costPerItem == null) return BigDecimal.ZERO;
        return costPerItem.multiply(quantity);
    }

    /**
     * Stock units the line takes out: quantity times the packaging's conversion factor, where a
     * missing packaging or factor counts as 1.
     */
    @Transient
    public BigDecimal getBaseUnitsDeducted() {
        BigDecimal qty = quantity != null ? quantity : BigDecimal.ZERO;
        BigDecimal factor = (packaging != null && packaging.getConversionFactor() != null)
                ? packaging.getConversionFactor() : BigDecimal.ONE;
        return qty.multiply(factor);
    }

}
