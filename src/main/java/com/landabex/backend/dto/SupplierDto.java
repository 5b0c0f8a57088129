/*
 * A supplier as returned to the client. The balance figures are computed live by the service.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class SupplierDto {

    private Long id;
    private String name;
    private String phoneNumber;
    private String address;
    private String notes;
    private String preferredCurrency;
    private BigDecimal balance;
    private BigDecimal nativeBalanceAmount;
    /** Currency of nativeBalanceAmount. */
    private String nativeBalanceCurrency;
    private boolean balanceMixed;
    /** Per-currency breakdown of the balance. */
    private List<CurrencyAmountDto> balanceByCurrency;
    private long unpaidCount;
}
