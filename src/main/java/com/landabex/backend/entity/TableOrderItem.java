/*
 * Maps one line of a table order in table_order_items: a product, optionally in a packaging or
 * under a custom name, the quantity, the unit price the table pays and a free-text memo.
 * sentQuantity counts how much of the line has gone to the kitchen (column added by V16) and never
 * exceeds quantity. addedAt is stamped on insert.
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
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "table_order_items")
public class TableOrderItem {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "table_order_id", nullable = false)
    private TableOrder tableOrder;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "packaging_id")
    private ProductPackaging packaging;

    @Column(nullable = false, precision = 14, scale = 3)
    private BigDecimal quantity;

    @Column(name = "price_per_item", nullable = false, precision = 14, scale = 6)
    private BigDecimal pricePerItem;

    /** Set for service lines typed by the cashier; such lines are never merged. */
    @Column(name = "custom_name", columnDefinition = "TEXT")
    private String customName;

    @Column(columnDefinition = "TEXT")
    private String notes;

    @Column(name = "added_at", updatable = false)
    private LocalDateTime addedAt;

    @Column(name = "sent_quantity", nullable = false, precision = 14, scale = 3)
    @ColumnDefault("0")
    private BigDecimal sentQuantity = BigDecimal.ZERO;

    @PrePersist
    protected void onCreate() {
        if (this.addedAt == null) {
            this.addedAt = LocalDateTime.now();
        }
    }

}
