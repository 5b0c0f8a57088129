package com.landabex.backend.service.impl.statement;

import java.math.BigDecimal;

/**
 * Per-product line carried on a {@link StatementInputs.SaleInput}: name, quantity,
 * unit price and line total.
 */
public record StatementItem(String name, BigDecimal quantity, BigDecimal unitPrice, BigDecimal lineTotal) {}
