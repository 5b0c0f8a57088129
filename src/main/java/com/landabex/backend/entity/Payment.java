/*
 * Maps one row of payments: money coming IN from a client or going OUT to a supplier, optionally
 * tied to the sale or purchase it settles. totalAmount is in the payment's own currency
 * (currencyMode at currencyRate) and baseAmount in the base currency; appliedAmount is the part
 * already allocated against invoices. Pieces of one split payment share a paymentGroupId. A
 * cancelled payment stays in the table with status CANCELLED. The insert callback fills in a
 * missing terminal name from TerminalContext and a missing payment date with now.
 */
package com.landabex.backend.entity;

import com.landabex.backend.config.TerminalContext;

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
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.CreationTimestamp;

@Getter @Setter
@Entity
@Table(name = "payments")
public class Payment {

    /** IN → received from a client; OUT → paid to a supplier. */
    public enum PaymentType { IN, OUT }

    /**
     * SALE_PAYMENT    → pays off a sale or purchase balance
     * GENERAL_DEPOSIT → money left on account, not tied to any invoice
     * FX_SETTLEMENT   → currency-difference leg of a settlement
     */
    public enum PaymentCategory { SALE_PAYMENT, GENERAL_DEPOSIT, FX_SETTLEMENT }

    /** A CANCELLED row is kept rather than deleted (added by migration V12). */
    public enum PaymentStatus { ACTIVE, CANCELLED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private PaymentType type;

    @Enumerated(EnumType.STRING)
    @Column(name = "payment_category", length = 30)
    private PaymentCategory paymentCategory;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    @ColumnDefault("'ACTIVE'")
    private PaymentStatus status = PaymentStatus.ACTIVE;

    @Column(name = "cancel_reason", length = 500)
    private String cancelReason;

    @Column(name = "cancelled_at")
    private LocalDateTime cancelledAt;

    /** Amount in the payment's own currency. */
    @Column(name = "total_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal totalAmount;

    /** Amount in the base currency. */
    @Column(name = "base_amount", precision = 18, scale = 4)
    private BigDecimal baseAmount;

    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    /** Base-currency part already allocated against invoices (added by migration V25). */
    @Column(name = "applied_amount", precision = 18, scale = 4)
    private BigDecimal appliedAmount;

    @Column(name = "payment_date", nullable = false)
    private LocalDateTime paymentDate;

    @Column(length = 500)
    private String notes;

    @Column(name = "receipt_number", length = 50)
    private String receiptNumber;

    /** Shared by the pieces of one split payment (added by migration V45). */
    @Column(name = "payment_group_id", length = 40)
    private String paymentGroupId;

    @Column(name = "terminal_name", length = 100)
    private String terminalName;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id")
    private Client client;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "supplier_id")
    private Supplier supplier;

    /** The sale this payment settles; null for an unlinked payment. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "sale_id")
    private Sale sale;

    /** The purchase this payment settles; null for an unlinked payment. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "purchase_id")
    private Purchase purchase;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "shift_id")
    private Shift shift;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id")
    private User user;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        // A payment saved without a date is dated now, and one saved without a terminal name
        // takes the terminal bound to this thread by TerminalContext.
        if (this.paymentDate == null) {
            this.paymentDate = LocalDateTime.now();
        }
        if (this.terminalName == null) {
            this.terminalName = TerminalContext.get();
        }
    }

}
