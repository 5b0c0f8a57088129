/*
 * Maps one image per product in product_images, using the product id itself as the key rather
 * than a generated id. Lombok's @Data builds the accessors, equals and hashCode over all three
 * fields.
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
 * Per-product image, stored in its own table keyed by the product id (migration V50).
 *
 * <p>The {@code @PrePersist} + {@code @PreUpdate} callback stamps
 * {@code updatedAt} so callers don't have to.</p>
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "product_images")
public class ProductImage {

    @Id
    @Column(name = "product_id")
    private Long productId;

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
