package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.util.List;

import lombok.Data;

@Data
public class OwnerWithdrawalRequest {

    private Long shareholderId;

    private String note;

    /**
     * USD/SYP conversion rate at the time of entry. Optional.
     */
    private BigDecimal currencyRate;

    private List<Item> items;

    @Data
    public static class Item {

        private Long productId;

        /**
         * Signed delta applied to the product's current stock.
         */
        private BigDecimal quantityChange;

        /** Unit of measure used for this withdrawal. */
        private Long packagingId;
    }
}
