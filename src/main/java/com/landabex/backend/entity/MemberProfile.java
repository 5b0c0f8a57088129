/*
 * Maps the optional member card of a client in member_profiles (created by migration V54): birth
 * date, gender, an emergency contact and health notes. At most one row per client (client_id is
 * unique); the client is held as a plain id.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;


@Getter @Setter
@Entity
@Table(name = "member_profiles")
public class MemberProfile {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Unique as a column constraint: SQLite cannot add a named unique index through Hibernate, so
     * fresh databases get an inline UNIQUE while migrated ones keep V54's unique index.
     */
    @Column(name = "client_id", nullable = false, unique = true)
    private Long clientId;

    @Column(name = "birth_date")
    private LocalDate birthDate;

    @Column(length = 10)
    private String gender;

    @Column(name = "emergency_name", length = 128)
    private String emergencyName;

    @Column(name = "emergency_phone", length = 40)
    private String emergencyPhone;

    @Column(name = "health_notes", length = 500)
    private String healthNotes;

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
