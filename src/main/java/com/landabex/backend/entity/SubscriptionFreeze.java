/*
 * Maps one freeze span of a subscription in subscription_freezes (created by migration V52). A
 * span with no toDate is still open; days is filled in when it closes. overridden marks a freeze
 * granted beyond the plan's allowance. The subscription is held as a plain id.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "subscription_freezes", indexes = {
        @Index(name = "idx_subscription_freezes_sub", columnList = "subscription_id")
})
public class SubscriptionFreeze {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "subscription_id", nullable = false)
    private Long subscriptionId;

    @Column(name = "from_date", nullable = false)
    private LocalDate fromDate;

    /** Null while the freeze is still running. */
    @Column(name = "to_date")
    private LocalDate toDate;

    @Column(name = "days")
    private Integer days;

    @Column(length = 255)
    private String reason;

    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean overridden = false;

    @Column(name = "username", length = 100)
    private String username;

    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        // Stamped here rather than by a Hibernate generator so the column stays nullable, as the
        // migration declares it.
        this.createdAt = LocalDateTime.now();
    }

}
