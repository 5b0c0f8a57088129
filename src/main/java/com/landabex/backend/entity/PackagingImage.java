/*
 * Maps one image per packaging in packaging_images, using the packaging id itself as the key
 * rather than a generated id. Lombok's @Data builds the accessors, equals and hashCode over all
 * three fields.
 */
package com.landabex.backend.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Per-packaging image, stored in its own table keyed by the packaging id.
 *
 * <p>The {@code @PrePersist} + {@code @PreUpdate} callback stamps
 * {@code updatedAt} so callers don't have to.</p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "packaging_images")
public class PackagingImage {

    @Id
    @Column(name = "packaging_id")
    private Long packagingId;

    /** Image data, stored as TEXT. */
    @Column(name = "image", columnDefinition = "TEXT", nullable = false)
    private String image;

    @Column(name = "updated_at")
    private LocalDateTime updatedAt;

    @PrePersist
    @PreUpdate
    void stampUpdatedAt() {
        this.updatedAt = LocalDateTime.now();
    }

}
