/*
 * Spring Data repository giving CRUD access to AppSetting entities keyed by String.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.AppSetting;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AppSettingRepository extends JpaRepository<AppSetting, String> {}
