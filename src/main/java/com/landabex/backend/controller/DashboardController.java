package com.landabex.backend.controller;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.BusinessMetricsDto;
import com.landabex.backend.dto.CashDrawerDto;
import com.landabex.backend.dto.DashboardStatsDto;
import com.landabex.backend.dto.OnboardingStatusDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.service.DashboardService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for dashboard statistics
 */
@RestController
@RequestMapping("/api/dashboard")
@RequiredArgsConstructor
public class DashboardController {

  private final DashboardService dashboardService;
  private final PackagedClientFeatures clientFeatures;

  /**
   * Get all dashboard statistics in a single request
   * @param displayCurrency The currency to display amounts in (optional, defaults to baseCurrency)
   * @param todaysRate The exchange rate for today (optional, defaults to 1.0)
   * @return Dashboard statistics
   */
  @GetMapping("/stats")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<DashboardStatsDto> getDashboardStats(
      @RequestParam(required = false) String displayCurrency,
      @RequestParam(required = false) BigDecimal todaysRate) {
    // Get default values from configuration
    String display = displayCurrency != null ? displayCurrency : clientFeatures.getBaseCurrency();
    BigDecimal rate = todaysRate != null ? todaysRate : BigDecimal.ONE;
    
    DashboardStatsDto stats = dashboardService.getDashboardStats(display, rate);
    return ResponseEntity.ok(stats);
  }

  /**
   * Get business metrics
   * @param displayCurrency The currency to display amounts in (optional, defaults to baseCurrency)
   * @param todaysRate The exchange rate for today (optional, defaults to 1.0)
   * @return Business metrics
   */
  @GetMapping("/business-metrics")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<BusinessMetricsDto> getBusinessMetrics(
      @RequestParam(required = false) String displayCurrency,
      @RequestParam(required = false) BigDecimal todaysRate) {
    // Get default values from configuration
    String display = displayCurrency != null ? displayCurrency : clientFeatures.getBaseCurrency();
    BigDecimal rate = todaysRate != null ? todaysRate : BigDecimal.ONE;
    
    BusinessMetricsDto metrics = dashboardService.getBusinessMetrics(display, rate);
    return ResponseEntity.ok(metrics);
  }

  /**
   * Get today's transactions
   * @return List of today's transactions
   */
  @GetMapping("/today-transactions")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<List<SaleDto>> getTodayTransactions() {
    List<SaleDto> transactions = dashboardService.getTodayTransactions();
    return ResponseEntity.ok(transactions);
  }

  /**
   * Get the cash drawer summary for a business day.
   * @param date The date to fetch; defaults to today
   * @return List of cash drawer summary rows
   */
  @GetMapping("/cash-drawer")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<List<CashDrawerDto>> getCashDrawer(
      @RequestParam(required = false)
      @org.springframework.format.annotation.DateTimeFormat(iso = org.springframework.format.annotation.DateTimeFormat.ISO.DATE)
      java.time.LocalDate date,
      @RequestParam(required = false)
      Integer openHour,
      @RequestParam(required = false, defaultValue = "0")
      int businessDayStartHour) {
    var target = date != null ? date : java.time.LocalDate.now();
    return ResponseEntity.ok(dashboardService.getCashDrawerSummary(target, openHour, businessDayStartHour));
  }

  /**
   * Get onboarding status.
   * @return Onboarding status
   */
  @GetMapping("/onboarding-status")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<OnboardingStatusDto> getOnboardingStatus() {
    return ResponseEntity.ok(dashboardService.getOnboardingStatus());
  }

  /**
   * Total inventory value at cost.
   * @return Inventory cost value
   */
  @GetMapping("/inventory-value")
  @PreAuthorize("hasAnyRole('ADMIN', 'USER')")
  public ResponseEntity<BigDecimal> getInventoryValue() {
    return ResponseEntity.ok(dashboardService.getInventoryCostValue());
  }
}
