/*
 * Carries commission type, commission value and notes for a consignment lot update.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class UpdateConsignmentLotRequest {
      private String commissionType;
      private BigDecimal commissionValue;
      private String notes;
}
