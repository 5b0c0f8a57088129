package com.landabex.backend.repository;

import com.landabex.backend.entity.PriceList;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository for {@link PriceList}.
 */
public interface PriceListRepository extends JpaRepository<PriceList, Long> {

    /** The price list flagged as default. */
    Optional<PriceList> findByIsDefaultTrue();

    /** Looks up a price list by its English name. */
    Optional<PriceList> findByNameEn(String nameEn);

    /** True if any system price list exists. */
    boolean existsBySystemTrue();
}
