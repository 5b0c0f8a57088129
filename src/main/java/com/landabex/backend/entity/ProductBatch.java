/*
 * Maps one row of product_batches: the quantity of a product, in base units, that expires on one
 * date. There is one row per product and expiry date; receipts add to it and sales draw the
 * earliest-expiring rows down first. A row drawn down to zero is kept with quantity 0.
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

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Getter;
import lombok.Setter;

/**
 * Expiry batch of a product, keyed in practice by (product, expiryDate).
 */
@Getter @Setter
@Entity
@Table(name = "product_batches")
public class ProductBatch {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    @Column(name = "expiry_date", nullable = false)
    private LocalDate expiryDate;

    /** Remaining quantity of this batch in base units. */
    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal quantity = BigDecimal.ZERO;

}
