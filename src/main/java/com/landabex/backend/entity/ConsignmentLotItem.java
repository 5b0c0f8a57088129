/*
 * Maps one line of a consignment lot in consignment_lot_items: a product, optionally in a
 * packaging, with the quantity received and the quantity still on hand, both in packaging units.
 * Sales draw quantityRemaining down oldest lot first; settlement writes off what is left.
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

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "consignment_lot_items")
public class ConsignmentLotItem {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "lot_id", nullable = false)
    private ConsignmentLot lot;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    /** Null when the goods were received in the product's base unit. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "packaging_id")
    private ProductPackaging packaging;

    @Column(name = "quantity_received", nullable = false, precision = 18, scale = 4)
    private BigDecimal quantityReceived;

    @Column(name = "quantity_remaining", nullable = false, precision = 18, scale = 4)
    private BigDecimal quantityRemaining;

    /** The supplier's suggested price per packaging unit; informative only, may be null. */
    @Column(name = "reference_price", precision = 18, scale = 4)
    private BigDecimal referencePrice;

}
