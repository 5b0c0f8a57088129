/*
 * Maps one row of supplier_balance_adjustments: a manual or automatic change to a supplier's balance
 * that is not a purchase or a payment. amount is in base currency and displayAmount in currencyMode;
 * direction says which way the balance moves. A row with purchaseId set is tied to the purchase it settles or writes off;
 * cashRefund marks a correction paid out in cash.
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
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "supplier_balance_adjustments")
public class SupplierBalanceAdjustment {

    /** Which way the supplier's balance moves. Stored by name. */
    public enum Direction { DEBIT, CREDIT }

    /**
     * Why the adjustment was made.
     * OPENING_BALANCE → balance carried in when the supplier was created
     * CORRECTION      → manual correction (or cash refund)
     * CREDIT_MEMO     → credit note against the balance
     * FX_DIFFERENCE   → exchange-rate difference left after a settlement
     */
    public enum AdjustmentType { OPENING_BALANCE, CORRECTION, CREDIT_MEMO, FX_DIFFERENCE }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "supplier_id", nullable = false)
    private Supplier supplier;

    /** Amount in base currency; always positive, the sign comes from direction. */
    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal amount;

    /** Amount in currencyMode as the user entered it. May be null on old rows. */
    @Column(name = "display_amount", precision = 18, scale = 4)
    private BigDecimal displayAmount;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private Direction direction;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 30)
    private AdjustmentType type;

    @Column(length = 500)
    private String note;

    /** Date the adjustment takes effect on the books. */
    @Column(name = "effective_date", nullable = false)
    private LocalDate effectiveDate;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    /** Purchase this adjustment settles or writes off. Nullable. */
    @Column(name = "purchase_id")
    private Long purchaseId;

    /** True when the adjustment was paid out in cash. Null otherwise. */
    @Column(name = "cash_refund")
    private Boolean cashRefund;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

}
