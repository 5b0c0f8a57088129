/*
 * Immutable payload pairing an as-of date with a list of account rows, each carrying an account's
 * code, names, type, parent code, flags and balance. Both classes take every value through their
 * constructor and expose only getters, with no validation or defaults.
 */
package com.landabex.accounting.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

/**
 * Chart of Accounts payload: accounts with their balances as of a date.
 */
public class ChartOfAccountsDto {
    private final LocalDate asOf;
    private final List<AccountRow> accounts;

    public ChartOfAccountsDto(LocalDate asOf, List<AccountRow> accounts) {
        this.asOf = asOf;
        // The list reference is stored as given and handed out by getAccounts.
        this.accounts = accounts;
    }

    public LocalDate getAsOf() { return asOf; }
    public List<AccountRow> getAccounts() { return accounts; }

    public static class AccountRow {
        private final String code;
        private final String nameEn;
        private final String nameAr;
        /**
         * Kept as plain text rather than an enum, so any string the caller passes is stored
         * unchecked.
         */
        private final String type;
        private final String parentCode;
        private final boolean system;
        private final boolean active;
        private final BigDecimal balance;
        private final boolean synthetic;

        /**
         * Arguments map to fields in declaration order; system and active are adjacent booleans,
         * so swapping them at a call site still compiles.
         */
        public AccountRow(String code, String nameEn, String nameAr, String type,
                          String parentCode, boolean system, boolean active,
                          BigDecimal balance, boolean synthetic) {
            this.code = code;
            this.nameEn = nameEn;
            this.nameAr = nameAr;
            this.type = type;
            this.parentCode = parentCode;
            this.system = system;
            this.active = active;
            this.balance = balance;
            this.synthetic = synthetic;
        }

        public String getCode() { return code; }
        public String getNameEn() { return nameEn; }
        public String getNameAr() { return nameAr; }
        public String getType() { return type; }
        public String getParentCode() { return parentCode; }
        public boolean isSystem() { return system; }
        public boolean isActive() { return active; }
        public BigDecimal getBalance() { return balance; }
        public boolean isSynthetic() { return synthetic; }
    }
}
