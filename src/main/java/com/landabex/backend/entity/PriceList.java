/*
 * Maps one row of price_lists: a named set of selling prices (retail, wholesale...) with English
 * and Arabic names. Exactly one list is meant to be the default used at the till, and a list
 * flagged system is the protected retail list that cannot be deleted. The prices themselves live
 * in packaging_prices.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * A price list. Lombok turns the isDefault field into isDefault() / setDefault(boolean), and the
 * JPQL paths use the field name, as in {@code pp.priceList.isDefault = true}.
 */
@Getter @Setter
@Entity
@Table(name = "price_lists")
public class PriceList {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "name_en", nullable = false, length = 100)
    private String nameEn;

    @Column(name = "name_ar", length = 100)
    private String nameAr;

    @Column(length = 500)
    private String description;

    @Column(name = "is_default", nullable = false)
    private boolean isDefault = false;

    /** The protected system list; refused by delete. */
    @Column(nullable = false)
    private boolean system = false;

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
