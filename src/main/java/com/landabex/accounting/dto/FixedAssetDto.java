/*
 * Immutable record of one fixed asset's purchase, currency, lifetime, disposal and depreciation
 * figures. Components are stored as passed, and the record itself computes nothing, net book value
 * included.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

public record FixedAssetDto(Long id, String name, String category, LocalDate purchaseDate,
                            BigDecimal basePurchaseCost, String currencyMode, BigDecimal currencyRate,
                            BigDecimal purchaseCost, int usefulLifeMonths, BigDecimal residualValue,
                            String status, LocalDate disposalDate,
                            BigDecimal disposalProceeds, BigDecimal accumulatedDepreciation,
                            BigDecimal netBookValue, boolean openingBalance) {}
