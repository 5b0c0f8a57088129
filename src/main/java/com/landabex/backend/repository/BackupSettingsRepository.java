/*
 * Spring Data repository giving CRUD access to BackupSettings entities keyed by Long.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.BackupSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BackupSettingsRepository extends JpaRepository<BackupSettings, Long> {}
