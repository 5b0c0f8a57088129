/*
 * Reads and updates the cash book settings, with reads open to ADMIN or USER and updates
 * restricted to ADMIN.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.CashBookSettingsDto;
import com.landabex.backend.service.CashBookSettingsService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/cash-book-settings")
@RequiredArgsConstructor
public class CashBookSettingsController {

  private final CashBookSettingsService cashBookSettingsService;

  @GetMapping
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public CashBookSettingsDto get() {
    return cashBookSettingsService.get();
  }

  /**
   * Only the business day start hour and the open hour are forwarded to the service; other body
   * fields are ignored, and no range check on the hours is done here.
   */
  @PutMapping
  @PreAuthorize("hasRole('ADMIN')")
  public CashBookSettingsDto update(@RequestBody CashBookSettingsDto dto) {
    return cashBookSettingsService.update(dto.getBusinessDayStartHour(), dto.getOpenHour());
  }
}
