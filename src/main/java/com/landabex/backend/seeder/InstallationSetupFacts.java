/*
 * Answers two startup questions: whether any of nine financial activity tables already holds a
 * row, and which base currency applies. hasFinancialActivity first probes each table with a raw
 * EXISTS query through JdbcTemplate. Only when a probe fails or yields null does it fall back to
 * the JPA count() of each repository, so the two paths never mix their results.
 * effectiveBaseCurrency consults LicenseService first and uses PackagedClientFeatures as the
 * default. The class keeps no mutable state, and every call queries again.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.CurrencyExchangeRepository;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.StockAdjustmentRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.service.LicenseService;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Read-only facts about the installation: whether any financial activity has
 * been recorded, and which base currency is in effect.
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class InstallationSetupFacts {

    /**
     * Every table that records operational financial activity.
     */
    private static final List<String> ACTIVITY_TABLES = List.of(
            "sales", "purchases", "stock_adjustments", "expenses", "payments",
            "client_balance_adjustments", "supplier_balance_adjustments",
            "currency_exchanges", "shareholder_transactions");

    /**
     * The repositories are held as ObjectProviders and resolved with getObject() only on the
     * fallback path, so the SQL path never touches them.
     */
    private final ObjectProvider<SaleRepository> saleRepository;
    private final ObjectProvider<PurchaseRepository> purchaseRepository;
    private final ObjectProvider<StockAdjustmentRepository> stockAdjustmentRepository;
    private final ObjectProvider<ExpenseRepository> expenseRepository;
    private final ObjectProvider<PaymentRepository> paymentRepository;
    private final ObjectProvider<ClientBalanceAdjustmentRepository> clientBalanceAdjustmentRepository;
    private final ObjectProvider<SupplierBalanceAdjustmentRepository> supplierBalanceAdjustmentRepository;
    private final ObjectProvider<CurrencyExchangeRepository> currencyExchangeRepository;
    private final ObjectProvider<ShareholderTransactionRepository> shareholderTransactionRepository;
    private final PackagedClientFeatures clientFeatures;
    private final LicenseService licenseService;
    /**
     * Runs the per-table EXISTS probes. Table names come only from ACTIVITY_TABLES, so the SQL
     * text is built from fixed strings.
     */
    private final JdbcTemplate jdbcTemplate;

    /**
     * {@code true} once any activity table holds a row.
     * <p>
     * Checks every activity table with a cheap {@code EXISTS} query; if any of
     * those queries cannot be read, falls back to the JPA {@code count()} calls.
     */
    public boolean hasFinancialActivity() {
        // A null result means at least one probe gave no answer. A confirmed true or false from
        // SQL is returned as is, without touching the repositories.
        Boolean fromSql = hasAnyRowViaSql();
        return fromSql != null ? fromSql : hasFinancialActivityViaRepositories();
    }

    /**
     * {@code Boolean} (vs primitive {@code boolean}) so {@code null} can be a
     * THIRD state: "could not read the database" — distinct from the
     * {@code false} confirmed-empty outcome.
     */
    private Boolean hasAnyRowViaSql() {
        // Tables are probed in list order, and the loop stops at the first one with a row. For
        // example, if sales is empty and purchases has a row, two queries run and true is
        // returned.
        for (String table : ACTIVITY_TABLES) {
            Boolean present;
            try {
                present = jdbcTemplate.queryForObject(
                        "SELECT EXISTS (SELECT 1 FROM " + table + ")", Boolean.class);
            } catch (DataAccessException e) {
                log.debug("InstallationSetupFacts: cannot read '{}' ({}) — falling back to the repository check",
                        table, e.getMessage());
                // A failure on any table also discards the earlier false results. The caller then
                // recounts all nine tables through the repositories rather than resuming where SQL
                // stopped.
                return null;
            }
            // A null from queryForObject is treated like a failed query, not like an empty table.
            if (present == null) {
                return null;
            }
            if (present) {
                return true;
            }
        }
        return false;
    }

    /** Repository-based fallback for databases the plain queries cannot read. */
    private boolean hasFinancialActivityViaRepositories() {
        // The || chain short-circuits, so counting stops at the first repository with count()
        // above zero. The order matches ACTIVITY_TABLES.
        return saleRepository.getObject().count() > 0
                || purchaseRepository.getObject().count() > 0
                || stockAdjustmentRepository.getObject().count() > 0
                || expenseRepository.getObject().count() > 0
                || paymentRepository.getObject().count() > 0
                || clientBalanceAdjustmentRepository.getObject().count() > 0
                || supplierBalanceAdjustmentRepository.getObject().count() > 0
                || currencyExchangeRepository.getObject().count() > 0
                || shareholderTransactionRepository.getObject().count() > 0;
    }

    /**
     * The installation's effective base currency: the license's base currency
     * (normalised via {@link PackagedClientFeatures#normaliseBaseCurrency(String)})
     * on a licensed generic build with license version 2 or later, otherwise
     * {@link PackagedClientFeatures#getBaseCurrency()}.
     */
    public String effectiveBaseCurrency() {
        // All three conditions must hold and are checked left to right. For example, a licensed
        // generic build with license version 1 still gets the packaged currency.
        if (licenseService.isGenericBuild()
                && licenseService.isLicensed()
                && licenseService.getLicenseVersion() >= 2) {
            String lic = licenseService.getLicenseBaseCurrency();
            // A null or blank license currency is not an override; it falls through to the
            // packaged value instead of being normalised.
            if (lic != null && !lic.isBlank()) {
                return PackagedClientFeatures.normaliseBaseCurrency(lic);
            }
        }
        // Default for non-generic builds, unlicensed installs, license versions below 2, and
        // licenses without a base currency.
        return clientFeatures.getBaseCurrency();
    }
}
