/*
 * Maps one row of dining_tables, keyed by its label string, holding the seat count, the shape and
 * an optional reservation spread over five nullable columns. isReserved checks only reservedName,
 * and clearReservation nulls all five together, so a cleared table never keeps a stray phone
 * number, time or note.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A dine-in table on the restaurant map, keyed by its label, with an optional
 * reservation.
 */
@Getter @Setter @NoArgsConstructor
@Entity
@Table(name = "dining_tables")
public class DiningTable {

    public enum Shape { SQUARE, ROUND }

    /**
     * A natural key with no generated value, so the caller must supply the label, up to 50
     * characters, through the one-argument constructor or the setter.
     */
    @Id @Column(length = 50)
    private String label;

    @Column(nullable = false)
    private int seats = 4;

    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 10)
    private Shape shape = Shape.SQUARE;

    @Column(name = "reserved_name", length = 100)
    private String reservedName;        // null ⇒ not reserved

    @Column(name = "reserved_phone", length = 30)
    private String reservedPhone;

    @Column(name = "reserved_for")
    private LocalDateTime reservedFor;

    @Column(name = "reserved_note", length = 200)
    private String reservedNote;

    @Column(name = "reserved_at")
    private LocalDateTime reservedAt;

    public DiningTable(String label) { this.label = label; }

    public boolean isReserved() { return reservedName != null; }

    public void clearReservation() {
        reservedName = null; reservedPhone = null; reservedFor = null;
        reservedNote = null; reservedAt = null;
    }

}
