/*
 * Lists every reason a stock quantity may change, and four switch-based checks sort them into
 * groups: manual, open to the operator, shrinkage when the change is negative, and gain when it is
 * positive. Each check looks only at the constant, so the caller must know the sign of the change
 * before asking about shrinkage or gain.
 */
package com.landabex.backend.entity;

/**
 * Why stock changed. A closed set so the audit trail stays meaningful.
 *
 * <p>Sale reversals use {@link #SALE_CANCEL}.</p>
 */
public enum AdjustmentReason {
    OPENING_STOCK,
    SALE,
    SALE_RETURN,
    SALE_CANCEL,
    PURCHASE,
    PURCHASE_CANCEL,
    PURCHASE_RETURN,
    PURCHASE_EDIT,
    SALE_EDIT,
    MANUFACTURING_PRODUCTION,
    MANUFACTURING_CONSUMPTION,
    COST_REVALUATION,
    MANUAL_CORRECTION,
    DAMAGED,
    LOSS,
    FOUND,
    OTHER,
    MONTHLY_RECONCILIATION,
    OWNER_WITHDRAWAL,
    OWNER_WITHDRAWAL_UNDO,
    OPENING_STOCK_CORRECTION;

    /** True for the manual adjustment reasons. */
    public boolean isManual() {
        return switch (this) {
            // MONTHLY_RECONCILIATION counts as manual here even though isUserSelectable rejects
            // it, so "manual" and "operator-selectable" are different sets.
            case MANUAL_CORRECTION, DAMAGED, LOSS, FOUND, OTHER, MONTHLY_RECONCILIATION -> true;
            default -> false;
        };
    }

    /** True if the operator may select this reason in the manual adjust dialog. */
    public boolean isUserSelectable() {
        return switch (this) {
            // A strict subset of isManual: MANUAL_CORRECTION, OTHER and MONTHLY_RECONCILIATION are
            // manual but return false here.
            case DAMAGED, LOSS, FOUND -> true;
            default -> false;
        };
    }

    /**
     * True if a negative adjustment of this reason counts as shrinkage
     * (damaged / lost / other write-off) rather than ordinary sales usage.
     */
    public boolean countsAsShrinkage() {
        return switch (this) {
            // FOUND is the one manual reason left out here, and it appears only in
            // countsAsInventoryGain.
            case MANUAL_CORRECTION, DAMAGED, LOSS, OTHER, MONTHLY_RECONCILIATION -> true;
            default -> false;
        };
    }

    /**
     * True if a positive adjustment of this reason counts as an inventory gain
     * (found / manual correction / other / reconciliation).
     */
    public boolean countsAsInventoryGain() {
        return switch (this) {
            case MANUAL_CORRECTION, FOUND, OTHER, MONTHLY_RECONCILIATION -> true;
            default -> false;
        };
    }
}
