/*
 * Request body for recording a new fixed asset: its cost in the entered currency, useful life
 * and residual value, with an optional flag for assets brought in as opening balances.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.Data;

@Data
public class FixedAssetRequest {
    private String name;
    private String category;
    private LocalDate purchaseDate;
    private BigDecimal amount;
    private String currencyMode;
    private BigDecimal currencyRate;
    private int usefulLifeMonths;
    private BigDecimal residualValue;
    /** Boxed, so an absent value stays null (treated as false). */
    private Boolean openingBalance;
}
