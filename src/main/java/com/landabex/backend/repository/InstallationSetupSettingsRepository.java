/*
 * Spring Data JPA repository giving CRUD access to InstallationSetupSettings entities with Long
 * ids.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.InstallationSetupSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface InstallationSetupSettingsRepository extends JpaRepository<InstallationSetupSettings, Long> {
}
