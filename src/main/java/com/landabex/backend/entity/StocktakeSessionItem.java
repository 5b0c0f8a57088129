/*
 * Maps one row of stocktake_session_items: one product in a stocktake session, with the quantity
 * expected when the session opened, the quantity counted, and the live quantity at approval that
 * the difference was taken against. The counted and live quantities stay null until the session is
 * approved.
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

/**
 * Snapshot row of a stocktake session. All quantities are in base units.
 */
@Getter @Setter
@Entity
@Table(name = "stocktake_session_items")
public class StocktakeSessionItem {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "session_id", nullable = false)
    private StocktakeSession session;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    @Column(name = "expected_qty", precision = 18, scale = 4)
    private BigDecimal expectedQty;

    @Column(name = "actual_qty", precision = 18, scale = 4)
    private BigDecimal actualQty;

    @Column(name = "live_qty_at_approval", precision = 18, scale = 4)
    private BigDecimal liveQtyAtApproval;

}
