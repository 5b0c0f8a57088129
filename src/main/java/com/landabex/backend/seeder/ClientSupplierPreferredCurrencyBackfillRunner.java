package com.landabex.backend.seeder;

import com.landabex.backend.config.PackagedClientFeatures;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * One-shot data migration that populates the client and supplier preferred-currency fields.
 *
 * <p>For each client and supplier whose preferredCurrency is NULL, we pick the currency from this
 * priority order:
 *
 * <ol>
 *   <li>The most recent OPENING_BALANCE adjustment for that account with a non-NULL currency_mode.
 *   <li>The most recent transaction — sale/payment for a client; purchase/payment for a supplier
 *       (cancelled payments excluded) — with a non-NULL currency_mode, by transaction date.
 *   <li>Fall back to the installation base currency.
 * </ol>
 *
 * <p>This runner is idempotent. The WHERE clauses only touch rows where preferredCurrency IS NULL,
 * so values already set are never overwritten.
 */
@Component
@Slf4j
@Order(Ordered.LOWEST_PRECEDENCE - 10)
@RequiredArgsConstructor
public class ClientSupplierPreferredCurrencyBackfillRunner implements CommandLineRunner {

    private final JdbcTemplate jdbcTemplate;
    private final PackagedClientFeatures clientFeatures;

    @Override
    @Transactional
    public void run(String... args) {
        String baseCcy = clientFeatures.getBaseCurrency();

        int clientsBackfilled = backfillClients(baseCcy);
        int suppliersBackfilled = backfillSuppliers(baseCcy);

        if (clientsBackfilled > 0 || suppliersBackfilled > 0) {
            log.info(
                    "Preferred-currency backfill: clients={}, suppliers={} (baseCurrency={})",
                    clientsBackfilled,
                    suppliersBackfilled,
                    baseCcy);
        } else {
            log.debug("Preferred-currency backfill: nothing to fix.");
        }
    }

    private int backfillClients(String baseCurrency) {
        // Priority: opening-balance currency → most recent sale/payment currency → base currency.
        // A single UPDATE with COALESCE covers all three fallbacks.
        String sql =
                "UPDATE clients SET preferred_currency = COALESCE("
                        + "  (SELECT currency_mode FROM client_balance_adjustments "
                        + "   WHERE client_id = clients.id AND type = 'OPENING_BALANCE' AND currency_mode IS NOT NULL "
                        + "   ORDER BY created_at DESC LIMIT 1),"
                        + "  (SELECT currency_mode FROM ("
                        + "     SELECT currency_mode, sale_date AS txn_date FROM sales "
                        + "       WHERE client_id = clients.id AND currency_mode IS NOT NULL"
                        + "     UNION ALL"
                        + "     SELECT currency_mode, payment_date AS txn_date FROM payments "
                        + "       WHERE client_id = clients.id AND currency_mode IS NOT NULL AND status <> 'CANCELLED'"
                        + "   ) recent ORDER BY txn_date DESC LIMIT 1),"
                        + "  ?) "
                        + "WHERE preferred_currency IS NULL";
        return jdbcTemplate.update(sql, baseCurrency);
    }

    private int backfillSuppliers(String baseCurrency) {
        String sql =
                "UPDATE suppliers SET preferred_currency = COALESCE("
                        + "  (SELECT currency_mode FROM supplier_balance_adjustments "
                        + "   WHERE supplier_id = suppliers.id AND type = 'OPENING_BALANCE' AND currency_mode IS NOT NULL "
                        + "   ORDER BY created_at DESC LIMIT 1),"
                        + "  (SELECT currency_mode FROM ("
                        + "     SELECT currency_mode, purchase_date AS txn_date FROM purchases "
                        + "       WHERE supplier_id = suppliers.id AND currency_mode IS NOT NULL"
                        + "     UNION ALL"
                        + "     SELECT currency_mode, payment_date AS txn_date FROM payments "
                        + "       WHERE supplier_id = suppliers.id AND currency_mode IS NOT NULL AND status <> 'CANCELLED'"
                        + "   ) recent ORDER BY txn_date DESC LIMIT 1),"
                        + "  ?) "
                        + "WHERE preferred_currency IS NULL";
        return jdbcTemplate.update(sql, baseCurrency);
    }
}
