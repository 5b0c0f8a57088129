/*
 * Inherits Spring Data JPA CRUD and paging for RoundingSettings, keyed by Long ids.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.RoundingSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RoundingSettingsRepository extends JpaRepository<RoundingSettings, Long> {
}
