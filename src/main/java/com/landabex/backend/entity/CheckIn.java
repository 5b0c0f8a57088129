/*
 * Maps one row of check_ins: a door entry tied to a required client, an optional subscription id,
 * the entry time and its outcome. The result field records why the entry ended as it did, and
 * admitted stores on its own whether the member got in. Nothing in this class derives one from the
 * other, so whoever writes the row must set both to agree.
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

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * A single member entry at the door — admitted or not. Denied entries are
 * logged as well.
 *
 * <p>{@code checked_out_at} stays NULL until the member leaves.</p>
 */
@Getter @Setter
@Entity
@Table(name = "check_ins")
public class CheckIn {

    /**
     * Stored by name in a 20-character column, so any constant added later must have a name of 20
     * characters or fewer.
     */
    public enum Result { ALLOWED, ALLOWED_DEBT, GRACE, OVERRIDE,
                         DENIED_EXPIRED, DENIED_FROZEN, DENIED_UPCOMING, DENIED_NONE }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "client_id", nullable = false)
    private Client client;

    /**
     * Held as a plain id rather than a mapped relation, so no join or lazy load happens for it,
     * and it may be null.
     */
    @Column(name = "subscription_id")
    private Long subscriptionId;

    @Column(name = "checked_in_at", nullable = false)
    private LocalDateTime checkedInAt;

    @Column(name = "checked_out_at")
    private LocalDateTime checkedOutAt;   // nullable

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private Result result;

    @Column(nullable = false)
    private boolean admitted;

    @Column(name = "username", length = 100)
    private String username;

}
