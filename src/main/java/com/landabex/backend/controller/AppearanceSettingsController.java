/*
 * Exposes the shared appearance settings over REST: any ADMIN or USER may read them, while only
 * ADMIN may replace or clear them. Each handler delegates straight to AppearanceSettingsService
 * and returns what it produces, so storage and defaults are decided there, not here.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.AppearanceSettingsDto;
import com.landabex.backend.service.AppearanceSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/appearance-settings")
@RequiredArgsConstructor
public class AppearanceSettingsController {

  private final AppearanceSettingsService appearanceSettingsService;

  @GetMapping
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public AppearanceSettingsDto get() {
    return appearanceSettingsService.get();
  }

  @PutMapping
  @PreAuthorize("hasRole('ADMIN')")
  public AppearanceSettingsDto update(@RequestBody AppearanceSettingsDto dto) {
    return appearanceSettingsService.save(dto);
  }

  /**
   * Returns void, so a successful clear answers with an empty body; what a later GET then returns
   * is up to the service.
   */
  @DeleteMapping
  @PreAuthorize("hasRole('ADMIN')")
  public void clear() {
    appearanceSettingsService.clear();
  }
}
