/*
 * Maps one row of stocktake_sessions: a batch stock count that is opened with a snapshot of every
 * counted product's expected quantity, then either approved, which writes the stock adjustments,
 * or cancelled. Opening time is stamped on insert; closedAt is set when the session is approved or
 * cancelled. The snapshot rows are saved together with the session.
 */
package com.landabex.backend.entity;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.OneToMany;
import jakarta.persistence.Table;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

/**
 * A stocktake (batch count) session and its product snapshot.
 */
@Getter @Setter
@Entity
@Table(name = "stocktake_sessions")
public class StocktakeSession {

    /** OPEN while counting; APPROVED or CANCELLED once closed. */
    public enum SessionStatus { OPEN, APPROVED, CANCELLED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 20)
    private SessionStatus status = SessionStatus.OPEN;

    @Column(length = 500)
    private String note;

    @Column(name = "opened_by", length = 100)
    private String openedBy;

    @Column(name = "approved_by", length = 100)
    private String approvedBy;

    @CreationTimestamp
    @Column(name = "opened_at", nullable = false, updatable = false)
    private LocalDateTime openedAt;

    @Column(name = "closed_at")
    private LocalDateTime closedAt;

    /** Rate given when the session was opened, used to value foreign-currency costs. Nullable. */
    @Column(name = "currency_rate", precision = 18, scale = 6)
    private BigDecimal currencyRate;

    @OneToMany(mappedBy = "session", cascade = CascadeType.ALL)
    private List<StocktakeSessionItem> items = new ArrayList<>();

}
