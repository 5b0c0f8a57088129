package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Single item ke opening → movements → closing ledger ka complete package.
 *
 * openingQuantity:
 *   startDate ke TURANT PEHLE stock kitna tha
 *
 * movements:
 *   [startDate, endDate] ke beech har transaction.
 *   Har row mein: date, reason, qty change, stockBefore, stockAfter, note.
 *
 * closingQuantity:
 *   endDate ke END thak stock kitna tha
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ItemLedgerDto {

    // ── Identity ──────────────────────────────────────────────────────────────
    private Long   productId;
    private String productName;
    private String barcode;
    private String baseUnit;

    // ── Date Range ────────────────────────────────────────────────────────────
    private LocalDate startDate;
    private LocalDate endDate;

    // ── Quantity Baseline ─────────────────────────────────────────────────────
    private BigDecimal openingQuantity;   // startDate ke pehle ka stock
    private BigDecimal totalIn;           // is period mein total IN
    private BigDecimal totalOut;          // is period mein total OUT
    private BigDecimal closingQuantity;   // endDate ke baad ka stock
    private BigDecimal currentStock;      // current stock (reference)

    // ── Value Baseline ────────────────────────────────────────────────────────
    /** startDate ke pehle ke stock ki value. */
    private BigDecimal openingValue;
    /** Period mein total IN value. */
    private BigDecimal totalValueIn;
    /** Period mein total OUT value. */
    private BigDecimal totalValueOut;
    /** endDate ke baad ke stock ki value. */
    private BigDecimal closingValue;
    /** Current cost price (informational). */
    private BigDecimal currentCostPrice;

    // ── Category Breakdowns ───────────────────────────────────────────────────
    /** IN movements ko reason ke hisaab se group */
    private Map<String, BigDecimal> inByReason;

    /** OUT movements ko reason ke hisaab se group */
    private Map<String, BigDecimal> outByReason;

    // ── Day-wise Rows ─────────────────────────────────────────────────────────
    private List<MovementRow> movements;

    // ── Nested row ────────────────────────────────────────────────────────────
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MovementRow {
        private Long          id;
        private LocalDateTime date;
        private String        reason;           // movement ka reason
        /** Signed qty: IN = +, OUT = - */
        private BigDecimal    quantityChange;
        /** Transaction se PEHLE system stock mein kitna tha */
        private BigDecimal    stockBefore;
        /** Transaction ke BAAD system stock mein kitna tha */
        private BigDecimal    stockAfter;
        private String        note;
        private Long          referenceId;      // linked document id

        private BigDecimal    unitCost;         // Per-unit cost
        /** Is movement se value mein change */
        private BigDecimal    valueChange;
    }
}
