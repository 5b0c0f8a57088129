/*
 * Request body for editing a shareholder transaction in place; shareholderId may move the
 * transaction to another shareholder.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class UpdateShareholderTransactionRequest {
    private Long shareholderId;
    private BigDecimal amount;
    private String currencyMode;
    private BigDecimal currencyRate;
    private String notes;
}
