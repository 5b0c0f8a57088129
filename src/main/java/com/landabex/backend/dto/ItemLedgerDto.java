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
 * The complete opening → movements → closing ledger of a single item.
 *
 * openingQuantity:
 *   the stock held IMMEDIATELY BEFORE startDate
 *
 * movements:
 *   every transaction between [startDate, endDate].
 *   Each row holds: date, reason, qty change, stockBefore, stockAfter, note.
 *
 * closingQuantity:
 *   the stock held at the END of endDate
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
    private BigDecimal openingQuantity;   // stock before startDate
    private BigDecimal totalIn;           // total IN in this period
    private BigDecimal totalOut;          // total OUT in this period
    private BigDecimal closingQuantity;   // stock after endDate
    private BigDecimal currentStock;      // current stock (reference)

    // ── Value Baseline ────────────────────────────────────────────────────────
    /** Value of the stock before startDate. */
    private BigDecimal openingValue;
    /** Total IN value in the period. */
    private BigDecimal totalValueIn;
    /** Total OUT value in the period. */
    private BigDecimal totalValueOut;
    /** Value of the stock after endDate. */
    private BigDecimal closingValue;
    /** Current cost price (informational). */
    private BigDecimal currentCostPrice;

    // ── Category Breakdowns ───────────────────────────────────────────────────
    /** IN movements grouped by reason */
    private Map<String, BigDecimal> inByReason;

    /** OUT movements grouped by reason */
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
        private String        reason;           // reason of the movement
        /** Signed qty: IN = +, OUT = - */
        private BigDecimal    quantityChange;
        /** System stock BEFORE the transaction */
        private BigDecimal    stockBefore;
        /** System stock AFTER the transaction */
        private BigDecimal    stockAfter;
        private String        note;
        private Long          referenceId;      // linked document id

        private BigDecimal    unitCost;         // Per-unit cost
        /** Change in value from this movement */
        private BigDecimal    valueChange;
    }
}
