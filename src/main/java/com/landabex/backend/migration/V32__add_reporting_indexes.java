/*
 * Ensures a fixed set of single- and two-column indexes on the sales, sale_items, purchases,
 * payments, expenses, stock_adjustments and products tables. The statements run in array order on
 * one Statement, and each is a no-op where its index already exists.
 */
package com.landabex.backend.migration;

import java.sql.Connection;
import java.sql.Statement;

import lombok.extern.slf4j.Slf4j;

import org.flywaydb.core.api.migration.BaseJavaMigration;
import org.flywaydb.core.api.migration.Context;
import org.springframework.stereotype.Component;

/**
 * Has no existence checks of its own; repeat runs rely entirely on the IF NOT EXISTS clause in
 * each statement.
 */
@Slf4j
@Component
public class V32__add_reporting_indexes extends BaseJavaMigration {

    // "CREATE INDEX IF NOT EXISTS" keeps this migration safe to re-run — plain CREATE INDEX would fail where the
    // index already exists.
    private static final String[] INDEXES = {
        "CREATE INDEX IF NOT EXISTS idx_sales_status_date ON sales(status, sale_date)",
        "CREATE INDEX IF NOT EXISTS idx_sales_type ON sales(type)",
        "CREATE INDEX IF NOT EXISTS idx_sale_items_sale_id ON sale_items(sale_id)",
        "CREATE INDEX IF NOT EXISTS idx_sale_items_product_id ON sale_items(product_id)",
        "CREATE INDEX IF NOT EXISTS idx_purchases_status_date ON purchases(status, purchase_date)",
        "CREATE INDEX IF NOT EXISTS idx_payments_sale_id ON payments(sale_id)",
        "CREATE INDEX IF NOT EXISTS idx_payments_type ON payments(type)",
        "CREATE INDEX IF NOT EXISTS idx_payments_status ON payments(status)",
        "CREATE INDEX IF NOT EXISTS idx_expenses_expense_date ON expenses(expense_date)",
        "CREATE INDEX IF NOT EXISTS idx_expenses_status ON expenses(status)",
        "CREATE INDEX IF NOT EXISTS idx_stock_adjustments_product_id ON stock_adjustments(product_id)",
        "CREATE INDEX IF NOT EXISTS idx_stock_adjustments_reason ON stock_adjustments(reason)",
        "CREATE INDEX IF NOT EXISTS idx_stock_adjustments_created_at ON stock_adjustments(created_at)",
        "CREATE INDEX IF NOT EXISTS idx_products_category_id ON products(category_id)",
    };

    /**
     * An exception from any statement propagates out of migrate, so the indexes later in the array
     * are not created in that run.
     */
    @Override
    public void migrate(Context context) throws Exception {
        Connection conn = context.getConnection();
        try (Statement stmt = conn.createStatement()) {
            for (String sql : INDEXES) {
                stmt.execute(sql);
            }
        }
        // The logged number is the array length, 14, which counts statements run rather than
        // indexes newly created.
        log.info("v32: ensured {} reporting indexes exist", INDEXES.length);
    }
}
