/*
 * Maps one row of fixed_assets: an asset bought on a date for an entered amount (purchaseCost, in
 * currencyMode) and its base-currency cost, depreciated monthly over usefulLifeMonths down to the
 * residual value. A disposed asset stays in the table with status DISPOSED, its disposal date and
 * proceeds. Opening-balance assets were owned before the books started, so their purchase is
 * booked against equity rather than cash.
 */
package com.landabex.accounting.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.UpdateTimestamp;

@Entity
@Table(name = "fixed_assets")
@Getter
@Setter
@NoArgsConstructor
public class FixedAsset {

    public enum Status { ACTIVE, DISPOSED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 200)
    private String name;

    @Column(length = 100)
    private String category;

    @Column(name = "purchase_date", nullable = false)
    private LocalDate purchaseDate;

    /** Cost in the currency the user entered. */
    @Column(name = "purchase_cost", nullable = false, precision = 18, scale = 4)
    private BigDecimal purchaseCost;

    /** Cost converted to the company base currency; the depreciation base. */
    @Column(name = "base_purchase_cost", precision = 18, scale = 4)
    private BigDecimal basePurchaseCost;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    @Column(name = "useful_life_months", nullable = false)
    private int usefulLifeMonths;

    /** Residual value in base currency. */
    @Column(name = "residual_value", nullable = false, precision = 18, scale = 4)
    @ColumnDefault("0")
    private BigDecimal residualValue = BigDecimal.ZERO;

    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 10)
    @ColumnDefault("'ACTIVE'")
    private Status status = Status.ACTIVE;

    @Column(name = "disposal_date")
    private LocalDate disposalDate;

    /** Base-currency proceeds of the disposal. */
    @Column(name = "disposal_proceeds", precision = 18, scale = 4)
    private BigDecimal disposalProceeds;

    /** True when the asset was owned before the books started (booked against equity, not cash). */
    @Column(name = "opening_balance", nullable = false)
    @ColumnDefault("0")
    private boolean openingBalance;

    @CreationTimestamp
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    @UpdateTimestamp
    @Column(name = "updated_at", nullable = false)
    private LocalDateTime updatedAt;
}
