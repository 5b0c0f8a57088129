/*
 * Reads the effective exchange rate settings and lets an ADMIN store a new rate. Reads go through
 * the service's resolve, while writes take only the rate field of the body after checking that it
 * is positive.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.ExchangeRateSettingsDto;
import com.landabex.backend.service.EffectiveRateService;

import java.math.BigDecimal;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/api/exchange-rate-settings")
@RequiredArgsConstructor
public class ExchangeRateSettingsController {

  private final EffectiveRateService effectiveRateService;

  @GetMapping
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ExchangeRateSettingsDto get() {
    return effectiveRateService.resolve();
  }

  @PutMapping
  @PreAuthorize("hasRole('ADMIN')")
  public ExchangeRateSettingsDto update(@RequestBody ExchangeRateSettingsDto dto) {
    BigDecimal rate = dto.getRate();
    // compareTo ignores scale, so 0, 0.00 and -1.5 are all rejected with 400 while 0.0001 passes;
    // a missing rate is rejected too, so saveRate only ever receives a positive value.
    if (rate == null || rate.compareTo(BigDecimal.ZERO) <= 0) {
      throw new ResponseStatusException(
          HttpStatus.BAD_REQUEST,
          "rate must be greater than zero");
    }
    return effectiveRateService.saveRate(rate);
  }
}
