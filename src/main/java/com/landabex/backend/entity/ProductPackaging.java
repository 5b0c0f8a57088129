/*
 * Maps one row of product_packagings: a named unit a product is bought or sold in, such as a
 * piece or a box of twelve, with the number of base units it holds and an optional barcode of its
 * own. Each product has at least one packaging with a conversion factor of one, and one packaging
 * marked as the default for pricing and sale.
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
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A packaging of a product. Prices are kept per packaging and price list in
 * {@link PackagingPrice}.
 */
@Getter @Setter
@Entity
@Table(name = "product_packagings")
public class ProductPackaging {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    @Column(length = 100)
    private String name;

    /** Base units in one of this packaging; 1 for the base packaging. */
    @Column(name = "conversion_factor", nullable = false, precision = 18, scale = 4)
    private BigDecimal conversionFactor = BigDecimal.ONE;

    @Column(length = 100)
    private String barcode;

    /** Lombok turns this into isDefault() / setDefault(boolean). */
    @Column(name = "is_default", nullable = false)
    private boolean isDefault = false;

    /**
     * Stable cross-device identifier, added by migration V6, which also builds its unique index.
     * The index is left to the migration: SQLite cannot add a column declared UNIQUE to an existing
     * table.
     */
    @Column(name = "sync_id")
    private String syncId;

    @PrePersist
    protected void assignSyncId() {
        // Rows created before V6 got their sync id from the migration; new rows get one here.
        if (syncId == null) {
            syncId = UUID.randomUUID().toString();
        }
    }

}
