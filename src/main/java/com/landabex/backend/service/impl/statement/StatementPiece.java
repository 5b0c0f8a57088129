package com.landabex.backend.service.impl.statement;

import java.math.BigDecimal;

/**
 * A piece of a document event: its label, amount, original amount and printed
 * receipt number.
 */
public record StatementPiece(String label, BigDecimal amount, BigDecimal originalAmount, String receiptNumber) {
}
