/*
 * Maps one row of stock_adjustments: a single change to a product's on-hand quantity, with the
 * quantity before and after, the reason, an optional note and reference id, and the unit cost that
 * moved. The cost is kept in the product's pricing currency and in the base currency, with the
 * rate used between them (null when no conversion was needed). Rows are only ever added; a
 * stocktake adjustment links back to its session, and an owner withdrawal names the shareholder
 * by plain id.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * Audit row of one stock movement. stockBefore + quantityChange = stockAfter, all in base units.
 */
@Getter @Setter
@Entity
@Table(name = "stock_adjustments")
public class StockAdjustment {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "product_id", nullable = false)
    private Product product;

    /** Signed change in base units: positive adds stock, negative removes it. */
    @Column(name = "quantity_change", nullable = false, precision = 18, scale = 4)
    private BigDecimal quantityChange;

    @Column(name = "stock_before", precision = 18, scale = 4)
    private BigDecimal stockBefore;

    @Column(name = "stock_after", precision = 18, scale = 4)
    private BigDecimal stockAfter;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private AdjustmentReason reason;

    @Column(length = 500)
    private String note;

    /** Id of the document behind the change (sale, purchase, withdrawal...). Nullable. */
    @Column(name = "reference_id")
    private Long referenceId;

    /** The stocktake session that wrote this row; null outside a stocktake. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "session_id")
    private StocktakeSession session;

    /**
     * Shareholder who took the goods, for owner withdrawals only. A plain id with no foreign key
     * (migration V46).
     */
    @Column(name = "shareholder_id")
    private Long shareholderId;

    /** Unit cost in the product's pricing currency. */
    @Column(name = "unit_cost", precision = 18, scale = 4)
    private BigDecimal unitCost;

    @Column(name = "pricing_currency", length = 10)
    private String pricingCurrency;

    /** Rate used to convert unitCost to unitCostBase; null for base-currency rows. */
    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    /** Unit cost in the base currency. */
    @Column(name = "unit_cost_base", precision = 18, scale = 4)
    private BigDecimal unitCostBase;

    /**
     * Hibernate fills this on insert, and updatable = false keeps later saves from changing it.
     */
    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

}
