/*
 * Maps one membership plan in subscription_plans (created by migration V52, default plan seeded by
 * V53): a name, a length given as a value and a unit, an optional visit cap, a price, the freeze
 * and grace allowances copied onto each subscription sold from it, and an optional product the
 * plan is sold as. An inactive plan is kept for its history but no longer offered.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "subscription_plans")
public class SubscriptionPlan {

    /** Unit of durationValue; stored by name in a 10-character column (V53 seeds MONTH). */
    public enum DurationUnit { DAY, WEEK, MONTH, YEAR }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 128)
    private String name;

    @Column(name = "duration_value", nullable = false)
    private Integer durationValue;

    @Enumerated(EnumType.STRING)
    @Column(name = "duration_unit", nullable = false, length = 10)
    private DurationUnit durationUnit;

    /** Null means unlimited visits. */
    @Column(name = "visit_limit")
    private Integer visitLimit;

    @Column(nullable = false, precision = 18, scale = 4)
    private BigDecimal price;

    @Column(name = "freeze_days_allowed", nullable = false)
    @ColumnDefault("0")
    private Integer freezeDaysAllowed = 0;

    @Column(name = "max_freezes", nullable = false)
    @ColumnDefault("0")
    private Integer maxFreezes = 0;

    @Column(name = "grace_days", nullable = false)
    @ColumnDefault("0")
    private Integer graceDays = 0;

    /** The product sold for this plan, held as a plain id; null when none is linked. */
    @Column(name = "product_id")
    private Long productId;

    @Column(nullable = false)
    @ColumnDefault("true")
    private boolean active = true;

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
