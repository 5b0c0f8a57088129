/*
 * Immutable statement line holding a row's amounts, labels, document details, running balance and
 * optional per-document pieces. MovementBuilder creates rows with a null balance and fills it in
 * with withRunningBalance only after sorting, because the balance depends on final row order.
 */
package com.landabex.backend.service.impl.statement;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

public record MovementRow(LocalDateTime dateTime, Kind kind, Long documentId,
                           String label, String labelKey, String description,
                           BigDecimal debit, BigDecimal credit,
                           BigDecimal runningBalance, boolean cancelled,
                           Integer itemCount, List<StatementItem> itemsPreview,
                           String documentStatus, String receiptNumber,
                           String settledDocumentLabel, String currencyMode,
                           BigDecimal originalAmount, List<StatementPiece> pieces) {

        /**
         * Shorter form used for ordinary rows: labelKey is derived as "statementKind_" plus the
         * kind name, e.g. statementKind_REFUND, and pieces is null.
         */
        MovementRow(LocalDateTime dateTime, Kind kind, Long documentId, String label,
                        String description, BigDecimal debit, BigDecimal credit,
                        BigDecimal runningBalance, boolean cancelled, Integer itemCount,
                        List<StatementItem> itemsPreview, String documentStatus,
                        String receiptNumber, String settledDocumentLabel,
                        String currencyMode, BigDecimal originalAmount) {
                this(dateTime, kind, documentId, label, "statementKind_" + kind.name(),
                                description, debit, credit, runningBalance, cancelled, itemCount,
                                itemsPreview, documentStatus, receiptNumber, settledDocumentLabel,
                                currencyMode, originalAmount, null);
        }

    /**
     * Copies every component with only runningBalance replaced, so labelKey and pieces set on
     * merged receipt rows survive.
     */
    MovementRow withRunningBalance(BigDecimal running) {
        return new MovementRow(dateTime, kind, documentId, label, labelKey, description,
                debit, credit, running, cancelled, itemCount, itemsPreview, documentStatus,
                receiptNumber, settledDocumentLabel, currencyMode, originalAmount, pieces);
    }
}
