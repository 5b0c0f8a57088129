/*
 * Maps one row of audit_logs: who did which action on which entity and when, with an optional
 * JSON snapshot of the entity's state before the change. Rows are only ever inserted; migration V40
 * indexes (entity_type, entity_id, created_at) for the per-entity history.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.CreationTimestamp;

@Getter @Setter
@Entity
@Table(name = "audit_logs")
public class AuditLog {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /** Entity class name, e.g. "Sale" or "Product". */
    @Column(name = "entity_type", nullable = false, length = 50)
    private String entityType;

    @Column(name = "entity_id")
    private Long entityId;

    @Column(nullable = false, length = 50)
    private String action;

    /** Login name of the user who acted; null for system actions. */
    @Column(length = 100)
    private String username;

    /** JSON text of the state before the change; null for plain entries. */
    @Column(columnDefinition = "TEXT")
    private String snapshot;

    @CreationTimestamp
    @Column(name = "created_at", updatable = false)
    private LocalDateTime createdAt;

}
