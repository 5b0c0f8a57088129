package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Structured balance sheet snapshot: assets, liabilities and equity as of a
 * date, with section totals and a balanced flag.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BalanceSheetDto {

    private LocalDate asOf;

    private List<BalanceSheetLine> assets;
    private List<BalanceSheetLine> liabilities;
    private List<BalanceSheetLine> equity;

    private BigDecimal totalAssets;
    private BigDecimal totalLiabilities;
    private BigDecimal totalEquity;
    private boolean balanced;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BalanceSheetLine {
        private String code;
        private String nameEn;
        private String nameAr;
        private BigDecimal balance;
        /** True for a line computed rather than read from an account. */
        private boolean computed;
    }
}
