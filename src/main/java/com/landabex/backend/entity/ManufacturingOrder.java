/*
 * Maps one row of manufacturing_orders: a production run of a make-to-stock product, with the
 * quantity produced, the production date and the unit cost of the output at the time, which the
 * journal uses to value the conversion of raw materials into finished goods. unit_cost was added
 * by migration V5 and may be null on older rows.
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
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A manufacturing order: quantityProduced units of product made on productionDate.
 */
@Getter @Setter
@Entity
@Table(name = "manufacturing_orders")
public class ManufacturingOrder {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** The finished good produced. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    /** Output in the product's base units. */
    @Column(name = "quantity_produced", nullable = false, precision = 18, scale = 4)
    private BigDecimal quantityProduced;

    @Column(name = "production_date")
    private LocalDate productionDate;

    /** Base-currency cost of one unit produced, kept to six decimals. Nullable. */
    @Column(name = "unit_cost", precision = 18, scale = 6)
    private BigDecimal unitCost;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

}
