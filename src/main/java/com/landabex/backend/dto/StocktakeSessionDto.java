/*
 * Carries a stocktake session's header fields together with lists of per-product item lines and
 * stock adjustments, each item holding its own packaging options. Lombok's @Data generates
 * getters, setters, equals, hashCode and toString for the outer class and for every nested class,
 * so these classes hold state but no logic.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import lombok.Data;

@Data
public class StocktakeSessionDto {

    private Long id;
    private String status;
    private String note;
    private String openedBy;
    private String approvedBy;
    private LocalDateTime openedAt;
    private LocalDateTime closedAt;
    private BigDecimal currencyRate;

    /**
     * These lists have no initialiser, so they stay null until a setter fills them.
     */
    private List<SessionItemDto> items;
    private List<SessionAdjustmentDto> adjustments;

    @Data
    public static class SessionItemDto {
        private Long productId;
        private String productName;
        private Long categoryId;
        private String categoryName;
        private String baseUnit;
        private BigDecimal costPrice;
        private String pricingCurrency;
        private BigDecimal expectedQty;
        private BigDecimal actualQty;
        private BigDecimal liveQtyAtApproval;
        /**
         * The generated equals and hashCode include this list, so comparing two items also
         * compares their packaging options.
         */
        private List<PackagingOptionDto> packagingOptions;
    }

    @Data
    public static class SessionAdjustmentDto {
        private Long id;
        private Long productId;
        private String productName;
        private BigDecimal quantityChange;
        private BigDecimal stockBefore;
        private BigDecimal stockAfter;
        private BigDecimal unitCostBase;
        private String pricingCurrency;
        private LocalDateTime createdAt;
    }

    @Data
    public static class PackagingOptionDto {
        private Long packagingId;
        private String name;
        private BigDecimal conversionFactor;
    }
}
