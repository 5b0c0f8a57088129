/*
 * Serves a read-only list of cash refund rows for a date range to ADMIN and USER roles, passing
 * both bounds unchanged to CashRefundService.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.CashRefundRowDto;
import com.landabex.backend.service.CashRefundService;

import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/balance-adjustments")
@RequiredArgsConstructor
public class BalanceAdjustmentController {

  private final CashRefundService cashRefundService;

  /**
   * Both dates are required and parsed as ISO yyyy-MM-dd; a missing or malformed value makes
   * Spring answer 400 before the service is called.
   */
  @GetMapping("/cash-refunds")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public List<CashRefundRowDto> cashRefunds(
      @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate from,
      @RequestParam @DateTimeFormat(iso = DateTimeFormat.ISO.DATE) LocalDate to) {
    return cashRefundService.findInRange(from, to);
  }
}
