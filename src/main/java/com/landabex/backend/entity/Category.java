/*
 * Maps one row of categories: a product category with a name and description. System categories
 * are seeded by the application and a deleted category stays in the table with deleted = true.
 * syncId is a stable cross-device identifier; migration V6 added it and builds its unique index.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;

@Getter @Setter
@Entity
@Table(name = "categories")
public class Category {

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false, length = 100)
    private String name;

    @Column(length = 500)
    private String description;

    /** Seeded by the application rather than created by a user. */
    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean system = false;

    /** Soft-delete flag. */
    @Column(nullable = false)
    @ColumnDefault("false")
    private boolean deleted = false;

    /**
     * The index is left to migration V6: SQLite cannot add a column declared UNIQUE to an existing
     * table.
     */
    @Column(name = "sync_id")
    private String syncId;

    @PrePersist
    protected void assignSyncId() {
        // Rows created before V6 got their sync id from the migration; new rows get one here.
        if (syncId == null) {
            syncId = UUID.randomUUID().toString();
        }
    }

}
