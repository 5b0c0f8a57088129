/*
 * Maps one row of shifts: a cashier's session at the till, from openedAt to closedAt. The cash
 * figures are in the base currency: the float counted in at the start, the cash the system
 * expected at close, the cash actually counted, and their difference (actual − expected). A shift
 * is OPEN until closed; closed shifts stay in the table.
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
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

@Getter @Setter
@Entity
@Table(name = "shifts")
public class Shift {

    public enum ShiftStatus { OPEN, CLOSED }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "user_id", nullable = false)
    private User user;

    @Column(name = "opened_at", nullable = false)
    private LocalDateTime openedAt;

    /** Null while the shift is open. */
    @Column(name = "closed_at")
    private LocalDateTime closedAt;

    @Column(name = "starting_cash", precision = 18, scale = 4)
    private BigDecimal startingCash;

    /** Filled in at close. */
    @Column(name = "expected_cash", precision = 18, scale = 4)
    private BigDecimal expectedCash;

    @Column(name = "actual_cash", precision = 18, scale = 4)
    private BigDecimal actualCash;

    /** actualCash − expectedCash, filled in at close. */
    @Column(precision = 18, scale = 4)
    private BigDecimal difference;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private ShiftStatus status = ShiftStatus.OPEN;

    @Column(length = 500)
    private String notes;

}
