/*
 * Gives Spring Data JPA CRUD and paging access to ReceiptSettings rows keyed by Long.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.ReceiptSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ReceiptSettingsRepository extends JpaRepository<ReceiptSettings, Long> {}
