/*
 * Maps one row of packaging_prices: the selling price of one packaging on one price list, in the
 * currency stored beside it. A packaging has at most one price per list; a null currency is left
 * for the startup backfill, which fills in the base currency.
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
 * Price of a packaging on a price list.
 */
@Getter @Setter
@Entity
@Table(name = "packaging_prices")
public class PackagingPrice {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "price_list_id", nullable = false)
    private PriceList priceList;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "packaging_id", nullable = false)
    private ProductPackaging packaging;

    @Column(precision = 18, scale = 4)
    private BigDecimal price;

    @Column(length = 10)
    private String currency;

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
