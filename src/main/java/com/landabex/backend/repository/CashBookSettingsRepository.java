/*
 * Spring Data repository giving CRUD access to CashBookSettings entities keyed by Long.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.CashBookSettings;

import org.springframework.data.jpa.repository.JpaRepository;

public interface CashBookSettingsRepository extends JpaRepository<CashBookSettings, Long> {
}
