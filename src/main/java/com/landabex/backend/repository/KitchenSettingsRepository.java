/*
 * JPA repository providing inherited CRUD for KitchenSettings entities keyed by Long ids.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.KitchenSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KitchenSettingsRepository extends JpaRepository<KitchenSettings, Long> {
}
