/*
 * Maps one membership sold to a client in subscriptions (created by migration V52). The plan's
 * name, price, visit cap and freeze and grace allowances are copied onto the row when it is sold,
 * so later plan edits do not change it; the usage counters sit beside them. A subscription is
 * frozen while frozenSince is set. A cancelled subscription stays in the table with
 * cancelled = true. The plan, the sale and the renewed-from subscription are held as plain ids.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "subscriptions", indexes = {
        @Index(name = "idx_subscriptions_client", columnList = "client_id"),
        @Index(name = "idx_subscriptions_end_date", columnList = "end_date"),
        @Index(name = "idx_subscriptions_sale", columnList = "sale_id")
})
public class Subscription {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Running number shown to staff, separate from the id. */
    @Column(name = "subscription_number", nullable = false)
    private Integer subscriptionNumber;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id", nullable = false)
    private Client client;

    @Column(name = "plan_id", nullable = false)
    private Long planId;

    @Column(name = "plan_name", nullable = false, length = 128)
    private String planName;

    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal price;

    @Column(name = "start_date", nullable = false)
    private LocalDate startDate;

    @Column(name = "end_date", nullable = false)
    private LocalDate endDate;

    /** Null means unlimited visits. */
    @Column(name = "visit_limit")
    private Integer visitLimit;

    @Column(name = "visits_used", nullable = false)
    @ColumnDefault("0")
    private Integer visitsUsed = 0;

    @Column(name = "freeze_days_allowed", nullable = false)
    @ColumnDefault("0")
    private Integer freezeDaysAllowed = 0;

    @Column(name = "max_freezes", nullable = false)
    @ColumnDefault("0")
    private Integer maxFreezes = 0;

    @Column(name = "freeze_days_used", nullable = false)
    @ColumnDefault("0")
    private Integer freezeDaysUsed = 0;

    @Column(name = "freezes_used", nullable = false)
    @ColumnDefault("0")
    private Integer freezesUsed = 0;

    @Column(name = "grace_days", nullable = false)
    @ColumnDefault("0")
    private Integer graceDays = 0;

    /** Start of the current freeze; null when the subscription is not frozen. */
    @Column(name = "frozen_since")
    private LocalDate frozenSince;

    /** The sale that charged for this subscription; null when none was made. */
    @Column(name = "sale_id")
    private Long saleId;

    /** The subscription this one renews; null for a first subscription. */
    @Column(name = "renewed_from_id")
    private Long renewedFromId;

    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean cancelled = false;

    @Column(name = "cancelled_at")
    private LocalDateTime cancelledAt;

    @Column(name = "cancel_reason", length = 500)
    private String cancelReason;

    @Column(length = 500)
    private String notes;

    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    protected void onCreate() {
        // Stamped here rather than by a Hibernate generator so both columns stay nullable, as the
        // migration declares them.
        this.createdAt = LocalDateTime.now();
        this.updatedAt = this.createdAt;
    }

    @PreUpdate
    protected void onUpdate() {
        this.updatedAt = LocalDateTime.now();
    }

}
