/*
 * Carries one BigDecimal total per kind of drawer movement, a net figure, and sale and return
 * counts, with Lombok generating accessors and constructors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Cash drawer totals for the CashBook screen. */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class CashDrawerDto {

  private String currencyMode;

  private BigDecimal collected;
  private BigDecimal refunded;
  private BigDecimal cashOut;
  private BigDecimal purchases;
  private BigDecimal paymentsIn;
  private BigDecimal paymentsOut;

  private BigDecimal exchangeIn;
  private BigDecimal exchangeOut;

  private BigDecimal deposits;
  private BigDecimal withdrawals;

  private BigDecimal clientCashRefunds;
  private BigDecimal supplierCashRefunds;

  /**
   * Net is only stored here and is not computed from the other totals in this class.
   */
  private BigDecimal net;

  /**
   * These counts are primitive longs, so the no-argument constructor leaves them at zero while
   * every BigDecimal total stays null.
   */
  private long salesCount;
  private long returnsCount;
}
