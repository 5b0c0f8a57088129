/*
 * A posted client balance adjustment as returned by the API. amount is in base currency;
 * displayAmount is in currencyMode. balanceAfter is only filled right after posting.
 */
package com.landabex.backend.dto;

import com.landabex.backend.entity.ClientBalanceAdjustment;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ClientBalanceAdjustmentDto {
    private Long id;
    private Long clientId;
    private String clientName;
    private BigDecimal amount;
    private ClientBalanceAdjustment.Direction direction;
    private ClientBalanceAdjustment.AdjustmentType type;
    private String note;
    private LocalDate effectiveDate;
    private LocalDateTime createdAt;
    private String currencyMode;
    private BigDecimal currencyRate;
    private BigDecimal displayAmount;
    private BigDecimal balanceAfter;
    private Long saleId;
}
