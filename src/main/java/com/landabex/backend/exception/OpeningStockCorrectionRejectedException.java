package com.landabex.backend.exception;

import java.math.BigDecimal;

import lombok.Getter;

/**
 * Thrown when an opening-stock correction cannot be made, carrying <b>which</b>
 * rule was refused so the client can label it.
 */
public class OpeningStockCorrectionRejectedException extends RuntimeException {

    public enum Reason {
        /** The product never recorded opening stock — there is no figure to correct. */
        NO_OPENING_STOCK,
        /** Counted quantity already equals what is on hand. */
        NO_CHANGE,
        /** The correction implies a negative starting count. */
        NEGATIVE_IMPLIED_OPENING,
        /** The product has no cost price, so the opening-equity amount cannot be computed. */
        NO_COST_BASIS
    }

    @Getter private final Reason      reason;
    @Getter private final String      productName;
    /** On-hand stock, populated for {@link Reason#NO_CHANGE}. */
    @Getter private final BigDecimal  onHand;
    /** The recorded opening quantity, populated for {@link Reason#NEGATIVE_IMPLIED_OPENING}. */
    @Getter private final BigDecimal  openingQuantity;
    /** The count this correction implies the shop began with, populated for {@link Reason#NEGATIVE_IMPLIED_OPENING}. */
    @Getter private final BigDecimal  impliedOpening;

    public OpeningStockCorrectionRejectedException(Reason reason, String productName, String message,
                                                   BigDecimal onHand, BigDecimal openingQuantity, BigDecimal impliedOpening) {
        super(message);
        this.reason           = reason;
        this.productName      = productName;
        this.onHand           = onHand;
        this.openingQuantity  = openingQuantity;
        this.impliedOpening   = impliedOpening;
    }

    public static OpeningStockCorrectionRejectedException noOpeningStock(String productName) {
        return new OpeningStockCorrectionRejectedException(
                Reason.NO_OPENING_STOCK, productName,
                "'" + productName + "' has no opening stock recorded, so there is no opening figure to correct. "
              + "Its stock came from purchases — if some of it is missing, record that as a loss or a damaged-goods adjustment instead.",
                null, null, null);
    }

    public static OpeningStockCorrectionRejectedException noChange(String productName, BigDecimal onHand) {
        return new OpeningStockCorrectionRejectedException(
                Reason.NO_CHANGE, productName,
                "The counted quantity already matches what is on hand (" + onHand + ") — there is nothing to correct.",
                onHand, null, null);
    }

    public static OpeningStockCorrectionRejectedException negativeImpliedOpening(
            String productName, BigDecimal openingQuantity, BigDecimal impliedOpening) {
        return new OpeningStockCorrectionRejectedException(
                Reason.NEGATIVE_IMPLIED_OPENING, productName,
                "This would mean '" + productName + "' started with " + impliedOpening
              + " units, which cannot be right — more has been sold than this correction allows for. "
              + "Its opening stock was " + openingQuantity + ". "
              + "Record the difference as a loss or a damaged-goods adjustment instead.",
                null, openingQuantity, impliedOpening);
    }

    public static OpeningStockCorrectionRejectedException noCostBasis(String productName) {
        return new OpeningStockCorrectionRejectedException(
                Reason.NO_COST_BASIS, productName,
                "'" + productName + "' has no cost price recorded, so there is no amount to take back out of opening equity. "
              + "Set its cost first, then correct the count.",
                null, null, null);
    }
}
