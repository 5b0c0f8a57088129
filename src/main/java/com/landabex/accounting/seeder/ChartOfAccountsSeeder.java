/*
 * Builds the default chart of accounts at application startup and then keeps it up to date on
 * later startups. run() checks a stored revision marker and returns at once if it matches.
 * Otherwise it creates the full hierarchy when root code 1000 is missing, then calls ensure() for
 * each later account and fixes a few account types and one Arabic name in place. It saves the
 * marker last. ensure() and save() share the account repository: ensure() looks an account up by
 * code and calls save() only when the code is missing.
 */
package com.landabex.accounting.seeder;

import com.landabex.accounting.entity.Account;
import com.landabex.accounting.enums.AccountType;
import com.landabex.accounting.repository.AccountRepository;
import com.landabex.backend.repository.AppSettingRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Seeds the standard Chart of Accounts on first run (code 1000 absent).
 * Uses a MARKER pattern so incremental additions are applied to existing installs
 * without re-seeding from scratch.
 *
 * Increment REVISION and add an ensure() call in run() to add new accounts in future.
 */
@Slf4j
@Component
@Order(50)
@RequiredArgsConstructor
public class ChartOfAccountsSeeder implements CommandLineRunner {

    private static final String MARKER_KEY = "seeder.chartOfAccounts.rev";
    /**
     * run() compares this value with the stored setting under MARKER_KEY, so changing it makes
     * every startup run the seeding once more.
     */
    private static final String REVISION   = "1";

    private final AccountRepository   accountRepository;
    private final AppSettingRepository appSettingRepository;

    @Override
    public void run(String... args) {
        // Short-circuit if this revision has already been applied.
        String applied = appSettingRepository.findById(MARKER_KEY)
                .map(com.landabex.backend.entity.AppSetting::getValue).orElse(null);
        // applied is null when no marker row exists; calling equals on the constant handles that
        // without a null check.
        if (REVISION.equals(applied)) {
            log.debug("ChartOfAccountsSeeder: marker at revision {} — chart already complete, skipping.", REVISION);
            return;
        }

        // Only code 1000 is checked, so an install that has 1000 skips this whole block and gets
        // new accounts only through the ensure() calls below.
        if (accountRepository.findByCode("1000").isEmpty()) {
            log.info("Seeding chart of accounts...");

            // Level 1 — root accounts
            Account assets  = save(null, "1000", "الأصول",               "Assets",      AccountType.ASSET);
            // Root accounts are saved first because save() returns the persisted entity, and the
            // level-2 calls need it as their parent.
            Account liab    = save(null, "2000", "الخصوم",               "Liabilities", AccountType.LIABILITY);
            Account equity  = save(null, "3000", "حقوق الملكية",         "Equity",      AccountType.EQUITY);
            Account revenue = save(null, "4000", "الإيرادات",             "Revenue",     AccountType.REVENUE);
            Account expense = save(null, "5000", "المصروفات",             "Expenses",    AccountType.EXPENSE);

            // Level 2 — sub-accounts
            // Assets
            save(assets,  "1100", "النقد وما يعادله",    "Cash and Cash Equivalents", AccountType.ASSET);
            save(assets,  "1200", "الذمم المدينة",        "Accounts Receivable",       AccountType.ASSET);
            save(assets,  "1300", "المخزون",              "Inventory",                 AccountType.ASSET);

            // Liabilities
            save(liab,    "2100", "الذمم الدائنة",        "Accounts Payable",          AccountType.LIABILITY);

            // Equity
            save(equity,  "3100", "رأس المال",            "Opening Balance Equity",    AccountType.EQUITY);
            save(equity,  "3200", "الأرباح المحتجزة",     "Retained Earnings",         AccountType.EQUITY);

            // Revenue
            save(revenue, "4100", "إيرادات المبيعات",     "Sales Revenue",             AccountType.REVENUE);
            save(revenue, "4200", "مردودات المبيعات",     "Sales Returns & Allowances",AccountType.CONTRA_REVENUE);

            // Expenses
            save(expense, "5100", "تكلفة البضاعة المباعة","Cost of Goods Sold",        AccountType.EXPENSE);
            save(expense, "5200", "مصروفات عامة وإدارية","General & Administrative Expenses", AccountType.EXPENSE);
            // 5600 is also passed to ensure() below; on a fresh seed that call finds it with the
            // same type and does nothing.
            save(expense, "5600", "فروق الجرد",           "Inventory Discrepancy",     AccountType.EXPENSE);

            // The count is 5 roots plus 11 sub-accounts created in this block.
            log.info("Chart of accounts seeded: 16 accounts.");
        }

        // Incremental additions — safe to run on every startup; ensure() is idempotent.
        // Inventory Revaluation, Sales Discounts, FX Gain/Loss
        ensure("1000", "1400", "تسوية قيمة المخزون",    "Inventory Revaluation",   AccountType.ASSET);
        ensure("4000", "4150", "خصومات المبيعات",        "Sales Discounts",          AccountType.CONTRA_REVENUE);
        ensure("5000", "5300", "فروق أسعار الصرف غير المحققة", "Unrealized FX Gain/Loss", AccountType.EXPENSE);
        ensure("5000", "5350", "فروق أسعار الصرف المحققة",     "Realized FX Gain/Loss",   AccountType.EXPENSE);
        // Bad Debt Expense
        ensure("5000", "5400", "مصروف الديون المعدومة", "Bad Debt Expense",        AccountType.EXPENSE);
        // Inventory shrinkage / adjustments
        ensure("5000", "5500", "نقص المخزون وتسوياته", "Inventory Shrinkage & Adjustments", AccountType.EXPENSE);
        // On installs that had 1000 but not 5600, this call creates the account; otherwise it
        // changes nothing.
        ensure("5000", "5600", "فروق الجرد",               "Inventory Discrepancy",        AccountType.EXPENSE);
        // Consignment sales
        ensure("2000", "2200", "الذمم الدائنة للمودعين", "Consignment Payable to Suppliers",   AccountType.LIABILITY);
        ensure("4000", "4300", "إيرادات عمولة الكمسيون", "Consignment Commission Revenue", AccountType.REVENUE);
        // Partnership capital
        ensure("3000", "3150", "رأس مال الشركاء", "Shareholder Capital", AccountType.EQUITY);
        // Fixed Assets
        ensure("1000", "1500", "الأصول الثابتة",            "Fixed Assets",             AccountType.ASSET);
        ensure("1000", "1550", "مجمع الإهلاك",              "Accumulated Depreciation", AccountType.CONTRA_ASSET);
        ensure("5000", "5250", "مصروف الإهلاك",             "Depreciation Expense",     AccountType.EXPENSE);
        ensure("5000", "5260", "أرباح وخسائر استبعاد الأصول", "Gain/Loss on Asset Disposal", AccountType.EXPENSE);
        ensure("4000", "4900", "إيرادات أخرى",              "Other Income",             AccountType.REVENUE);

        // Corrections — verify existing accounts have the correct type
        accountRepository.findByCode("4150").ifPresent(a -> {
            if (a.getType() != AccountType.CONTRA_REVENUE) {
                a.setType(AccountType.CONTRA_REVENUE);
                accountRepository.save(a);
                log.info("ChartOfAccountsSeeder: updated 4150 type to CONTRA_REVENUE");
            }
        });
        // 4200 is not passed to ensure(), so this block is the only place its type is corrected on
        // existing installs.
        accountRepository.findByCode("4200").ifPresent(a -> {
            if (a.getType() != AccountType.CONTRA_REVENUE) {
                a.setType(AccountType.CONTRA_REVENUE);
                accountRepository.save(a);
                log.info("ChartOfAccountsSeeder: updated 4200 type to CONTRA_REVENUE");
            }
        });
        // Make sure the 5300 Arabic name explicitly says unrealized
        accountRepository.findByCode("5300").ifPresent(a -> {
            // ensure() never changes names, so the Arabic name is rewritten here. The literal must
            // match the one passed for 5300 above, or every unmarked run would save it again.
            if (!"فروق أسعار الصرف غير المحققة".equals(a.getNameAr())) {
                a.setNameAr("فروق أسعار الصرف غير المحققة");
                accountRepository.save(a);
                log.info("ChartOfAccountsSeeder: updated 5300 Arabic name to clarify unrealized FX");
            }
        });

        // Persist marker so this run is skipped on future startups.
        appSettingRepository.save(new com.landabex.backend.entity.AppSetting(MARKER_KEY, REVISION));
    }

    /** Creates the account if it doesn't exist yet, otherwise corrects its type. Safe to call on existing installs. */
    private void ensure(String parentCode, String code, String nameAr, String nameEn, AccountType type) {
        // Accounts are matched only by code; a row with the same code but a different parent or
        // names counts as present.
        Optional<Account> existing = accountRepository.findByCode(code);
        if (existing.isPresent()) {
            Account a = existing.get();
            // Correct the account type if it differs (names are left untouched).
            if (a.getType() != type) {
                a.setType(type);
                accountRepository.save(a);
                log.info("ChartOfAccountsSeeder: updated {} type to {}", code, type.name());
            }
            return;
        }
        // The parent is looked up only when the child is missing, so an existing child never needs
        // its parent to be present.
        Account parent = accountRepository.findByCode(parentCode)
                .orElseThrow(() -> new IllegalStateException("Parent account " + parentCode + " not found"));
        save(parent, code, nameAr, nameEn, type);
        log.info("ChartOfAccountsSeeder: added new account {} — {}", code, nameEn);
    }

    /**
     * Always builds and saves a new row without checking for duplicates. Callers guard it: run()
     * first checks that 1000 is missing, and ensure() first checks the code. Every account it
     * creates is marked system and active, and a null parent makes a root account.
     */
    private Account save(Account parent, String code, String nameAr, String nameEn,AccountType type) {
        Account a = new Account();
        a.setCode(code);
        a.setNameAr(nameAr);
        a.setNameEn(nameEn);
        a.setType(type);
        a.setParent(parent);
        a.setSystem(true);
        a.setActive(true);
        return accountRepository.save(a);
    }
}
