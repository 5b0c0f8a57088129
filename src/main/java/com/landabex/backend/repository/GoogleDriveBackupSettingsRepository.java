/*
 * Spring Data JPA repository giving CRUD access to GoogleDriveBackupSettings entities with Long
 * ids.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.GoogleDriveBackupSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface GoogleDriveBackupSettingsRepository extends JpaRepository<GoogleDriveBackupSettings, Long> {
}
