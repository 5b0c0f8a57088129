/*
 * Supplies a compact index of packaging images: packaging id and update time only.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.PackagingImage;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * The join keeps only images whose packaging exists and whose product is not deleted; each
 * Object[] holds id then timestamp, ordered by packaging id.
 */
public interface PackagingImageRepository extends JpaRepository<PackagingImage, Long> {

    /**
     * Returns (packaging_id, updated_at) for every packaging whose product is not deleted.
     */
    @Query("SELECT pi.packagingId, pi.updatedAt FROM PackagingImage pi, ProductPackaging pk " +
           "WHERE pk.id = pi.packagingId AND pk.product.deleted = false " +
           "ORDER BY pi.packagingId")
    List<Object[]> findIndexRows();
}
