/*
 * Holds two nullable Integer hour settings for the CashBook, with Lombok generating accessors,
 * equality and both constructors.
 */
package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** CashBook hour settings. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CashBookSettingsDto {
  private Integer businessDayStartHour;
  private Integer openHour;
}
