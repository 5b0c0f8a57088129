/*
 * JPA entity for one row of shareholder_transactions: a contribution, withdrawal or retained
 * earnings allocation tied to a required shareholder and an optional shift. Each amount is kept
 * twice, as entered and in base currency, with the currency mode and rate captured alongside.
 * Status begins as ACTIVE, and a cancellation is held in the status, reason and timestamp fields.
 */
package com.landabex.accounting.entity;

import com.landabex.backend.entity.Shift;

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

import org.hibernate.annotations.ColumnDefault;

@Entity
@Table(name = "shareholder_transactions")
@Getter
@Setter
@NoArgsConstructor
public class ShareholderTransaction {

    public enum Type { CONTRIBUTION, WITHDRAWAL, RETAINED_EARNINGS_ALLOCATION }
    public enum Status { ACTIVE, CANCELLED }

    /**
     * Filled by the database identity column on insert, so it is null on a new instance until
     * persisted.
     */
    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Lazy proxy: reading its fields needs an open persistence context.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "shareholder_id", nullable = false)
    private Shareholder shareholder;

    /** Shift the transaction was booked in. Null when booked outside a shift. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "shift_id")
    private Shift shift;

    /**
     * Stored by constant name, so renaming a Type value leaves existing rows unmappable.
     */
    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 40)
    private Type type;

    /** Amount in the company base currency. */
    @Column(name = "base_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal baseAmount;

    /** Amount in the currency the user entered. */
    @Column(name = "total_amount", nullable = false, precision = 18, scale = 4)
    private BigDecimal totalAmount;

    /** Currency mode the amount was entered in. */
    @Column(name = "currency_mode", length = 10)
    private String currencyMode;

    /** Snapshot FX rate at entry time. */
    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    /** Posting date picked by the user. */
    @Column(name = "transaction_date", nullable = false)
    private LocalDate transactionDate;

    @Column(length = 500)
    private String notes;

    @Enumerated(EnumType.STRING) @Column(nullable = false, length = 10)
    @ColumnDefault("'ACTIVE'")
    private Status status = Status.ACTIVE;

    @Column(name = "cancel_reason", length = 500)
    private String cancelReason;

    @Column(name = "cancelled_at")
    private LocalDateTime cancelledAt;

    /**
     * Stamped from the JVM clock when the object is constructed, not at insert, and left out of
     * UPDATE statements.
     */
    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt = LocalDateTime.now();
}
