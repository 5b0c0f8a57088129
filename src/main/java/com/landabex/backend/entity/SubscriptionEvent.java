/*
 * Maps one audit row of a subscription's history in subscription_events (created by migration
 * V52): what happened (type, at most 20 characters), free-text details, who did it and when. The
 * subscription is held as a plain id. createdAt is stamped on insert when the caller left it empty.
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

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "subscription_events", indexes = {
        @Index(name = "idx_subscription_events_sub", columnList = "subscription_id")
})
public class SubscriptionEvent {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "subscription_id", nullable = false)
    private Long subscriptionId;

    @Column(nullable = false, length = 20)
    private String type;

    @Column(length = 500)
    private String details;

    @Column(name = "username", length = 100)
    private String username;

    @Column(name = "created_at", nullable = false, updatable = false)
    private LocalDateTime createdAt;

    @PrePersist
    protected void onCreate() {
        if (this.createdAt == null) {
            this.createdAt = LocalDateTime.now();
        }
    }

}
