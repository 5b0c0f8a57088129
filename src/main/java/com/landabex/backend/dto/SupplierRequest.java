/*
 * Request body for creating or editing a supplier. The opening balance fields are used on create
 * only: a non-zero amount is posted as an OPENING_BALANCE adjustment (negative = advance).
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class SupplierRequest {
    private String name;
    private String phoneNumber;
    private String address;
    private String notes;
    private String preferredCurrency;
    private BigDecimal openingBalance;
    private String openingBalanceCurrency;
    private BigDecimal openingBalanceRate;
}
