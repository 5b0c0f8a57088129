/*
 * Lets clients read and change the backup settings, with reads open to ADMIN or USER and writes
 * limited to ADMIN. The controller is registered only when the desktop Spring profile is active,
 * so under any other profile these paths are not mapped at all.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.BackupSettingsDto;
import com.landabex.backend.service.BackupSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/backup-settings")
@Profile("desktop")
@RequiredArgsConstructor
public class BackupSettingsController {

  private final BackupSettingsService backupSettingsService;

  @GetMapping
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public BackupSettingsDto get() {
    return backupSettingsService.get();
  }

  /**
   * Only the backup directory is taken from the request body and passed on; any other field in the
   * DTO is ignored.
   */
  @PutMapping
  @PreAuthorize("hasRole('ADMIN')")
  public BackupSettingsDto update(@RequestBody BackupSettingsDto dto) {
    return backupSettingsService.update(dto.getBackupDirectory());
  }
}
