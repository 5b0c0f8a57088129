/*
 * Request body for creating or editing a client. The opening balance fields are used on create
 * only: a non-zero amount is posted as an OPENING_BALANCE adjustment (negative = credit).
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ClientRequest {
    private String name;
    private String phoneNumber;
    private String address;
    /** Preferred price list; null clears it. */
    private Long priceListId;
    private String preferredCurrency;
    private BigDecimal openingBalance;
    private String openingBalanceCurrency;
    private BigDecimal openingBalanceRate;
}
