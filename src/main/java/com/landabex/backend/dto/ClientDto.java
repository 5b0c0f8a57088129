/*
 * Holds a client's contact details, balance figures and preferred price list as a plain data
 * object, with Lombok @Data generating its getters, setters, equals, hashCode and toString.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class ClientDto {

    private Long id;
    private String name;
    private String phoneNumber;
    private String address;
    private BigDecimal balance;
    private BigDecimal nativeBalanceAmount;
    /** Currency of nativeBalanceAmount. */
    private String nativeBalanceCurrency;
    private boolean balanceMixed;
    /** Per-currency breakdown of the balance. */
    private List<CurrencyAmountDto> balanceByCurrency;
    /**
     * Primitive long, so an unset count reads as zero rather than null.
     */
    private long unpaidCount;
    private Long preferredPriceListId;
    private String preferredPriceListNameEn;
    private String preferredPriceListNameAr;
    private String preferredCurrency;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
}
