/*
 * Holds one refund line: its date, the party kind and identity, an amount with its currency mode,
 * and a note, with Lombok-generated accessors and constructors.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A CashBook cash-refund line for a client or a supplier. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CashRefundRowDto {
  private LocalDate effectiveDate;
  /**
   * Party is the second argument of the all-arguments constructor, which takes fields in
   * declaration order.
   */
  private Party party;
  private Long partyId;
  private String partyName;
  private BigDecimal displayAmount;
  private String currencyMode;
  private String note;

  public enum Party { CLIENT, SUPPLIER }
}
