/*
 * One row of the shareholder roster as posted by the Shareholders page: a new row has no id.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;

import lombok.Data;

@Data
public class ShareholderRosterItemDto {
    private Long id;
    private String name;
    private BigDecimal ownershipPercentage;
    private boolean active;
}
