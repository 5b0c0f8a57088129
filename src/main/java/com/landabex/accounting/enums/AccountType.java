package com.landabex.accounting.enums;

/**
 * Account classes. Normal balance: ASSET/EXPENSE have debit normal; the rest
 * have credit normal.
 */
public enum AccountType {
    ASSET,
    LIABILITY,
    EQUITY,
    REVENUE,
    CONTRA_REVENUE,   // e.g. Sales Returns — debit normal, reduces revenue
    EXPENSE,
    CONTRA_ASSET      // e.g. Allowance for Bad Debts — credit normal, reduces asset
}
