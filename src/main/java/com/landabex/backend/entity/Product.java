/*
 * Maps one row of products: a catalogue item with its cost, on-hand quantity in base units, unit
 * name, barcode and pricing currency, an optional category, its packagings and, for recipe items,
 * its ingredient lines. Products are soft-deleted through the deleted flag, and the one flagged
 * system row is the open-price "General Sale" item. Packagings and recipe lines are owned by the
 * product: they are saved with it and a line dropped from either list is deleted.
 */
package com.landabex.backend.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * A sellable or stock-kept item. The quantity in stock is always held in base units; packagings
 * convert to and from it through their conversion factor.
 */
@Getter @Setter
@Entity
@Table(name = "products")
public class Product {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column(length = 1000)
    private String description;

    /** Nullable: products may sit outside any category. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "category_id")
    private Category category;

    /** Cost of one base unit, in the product's pricing currency. */
    @Column(name = "cost_price", precision = 18, scale = 4)
    private BigDecimal costPrice;

    /**
     * On-hand quantity in base units. Starts at zero because stock moves add to it, so it must
     * never be null.
     */
    @Column(name = "quantity_in_stock", nullable = false, precision = 18, scale = 4)
    private BigDecimal quantityInStock = BigDecimal.ZERO;

    @Column(name = "base_unit", length = 50)
    private String baseUnit;

    @Column(length = 100)
    private String barcode;

    @Column(name = "barcode_type", length = 20)
    private String barcodeType;

    /** Sold by weight (scale PLU export). */
    @Column(nullable = false)
    private boolean weighed = false;

    /** Currency the cost price is entered in; null is read as the base currency. */
    @Column(name = "pricing_currency", length = 10)
    private String pricingCurrency;

    /** Soft-delete flag; queries filter on deleted = false. */
    @Column(nullable = false)
    private boolean deleted = false;

    /** False for services and plain recipe items, whose stock is not counted. */
    @Column(name = "track_stock", nullable = false)
    private boolean trackStock = true;

    /** True only for the built-in open-price product. */
    @Column(nullable = false)
    private boolean system = false;

    /** May be chosen as an ingredient in another product's recipe. */
    @Column(name = "can_be_ingredient", nullable = false)
    private boolean canBeIngredient = false;

    /** A recipe product whose output is produced ahead and held as stock. */
    @Column(name = "make_to_stock", nullable = false)
    private boolean makeToStock = false;

    /** How many base units one recipe batch yields; one by default. */
    @Column(name = "recipe_yield", precision = 18, scale = 4)
    private BigDecimal recipeYield = BigDecimal.ONE;

    /**
     * Stable cross-device identifier, added by migration V6, which also builds its unique index.
     * The index is left to the migration: SQLite cannot add a column declared UNIQUE to an existing
     * table.
     */
    @Column(name = "sync_id")
    private String syncId;

    @OneToMany(mappedBy = "product", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProductPackaging> packagings = new ArrayList<>();

    /** Recipe lines; empty for an ordinary product. */
    @OneToMany(mappedBy = "parentProduct", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<ProductIngredient> ingredients = new ArrayList<>();

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    /** Bumped on every save; the stock change feed reads rows changed since a given time. */
    @UpdateTimestamp
    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void assignSyncId() {
        // Rows created before V6 got their sync id from the migration; new rows get one here.
        if (syncId == null) {
            syncId = UUID.randomUUID().toString();
        }
    }

}
