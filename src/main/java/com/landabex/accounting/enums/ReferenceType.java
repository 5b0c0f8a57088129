package com.landabex.accounting.enums;

/**
 * Originating document type for a JournalEntry.
 */
public enum ReferenceType {
    SALE,
    RETURN,            // customer return (reverses a sale)
    PURCHASE,
    PAYMENT_IN,        // payment received from a customer
    PAYMENT_OUT,       // payment made to a supplier or expense
    EXPENSE,
    STOCK_ADJUSTMENT,
    STOCKTAKE,         // stocktake variance

    SHIFT,             // shift cash difference
    FX_REVALUATION,    // unrealized FX gain/loss on foreign-priced balances
    PERIOD_CLOSE,      // period close: Retained Earnings roll-forward
    BAD_DEBT_WRITE_OFF, // write-off of a customer's bad debt
    BALANCE_ADJUSTMENT, // adjustment of a customer's balance
    SUPPLIER_BALANCE_ADJUSTMENT, // adjustment of a supplier's balance
    COST_ADJUSTMENT,    // product cost adjustment
    MANUFACTURING_ORDER, // manufacturing order: raw materials out, finished goods in
    CURRENCY_EXCHANGE,   // currency exchange
    CONSIGNMENT_SALE,    // sale of a consignment product
    CONSIGNMENT_SETTLEMENT, // settlement of the amount owed to a consignment owner
    SHAREHOLDER_CONTRIBUTION,        // partner investing into the company
    SHAREHOLDER_WITHDRAWAL,          // partner taking money out
    SHAREHOLDER_RETAINED_EARNINGS_ALLOCATION, // allocation of retained earnings to a partner

    FIXED_ASSET_PURCHASE,    // purchase of a fixed asset
    DEPRECIATION,            // depreciation run
    FIXED_ASSET_DISPOSAL     // disposal of a fixed asset
}
