/*
 * Read-only accessor view of one account's code, two names, type, and summed debit and credit
 * totals.
 */
package com.landabex.accounting.dto;

import com.landabex.accounting.enums.AccountType;

import java.math.BigDecimal;

/**
 * Per-account aggregated debit/credit totals.
 */
public interface AccountBalanceSummary {
    String getCode();
    String getNameEn();
    String getNameAr();
    AccountType getType();
    BigDecimal getTotalDebit();
    BigDecimal getTotalCredit();
}
