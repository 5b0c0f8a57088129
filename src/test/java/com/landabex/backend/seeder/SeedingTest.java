/*
 * Checks start-up seeding. It confirms the admin user, permissions, non-system products and
 * accounts exist. It then reruns every CommandLineRunner whose class sits in a package ending in
 * ".seeder" and requires the row counts of the listed tables to be unchanged, so seeding adds
 * nothing on a second run. A second test checks that the backfill runners left the named columns
 * filled.
 */
package com.landabex.backend.seeder;

import static org.assertj.core.api.Assertions.assertThat;

import com.landabex.backend.IntegrationTestBase;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class SeedingTest extends IntegrationTestBase {

    /**
     * The tables whose counts are compared before and after the rerun; they are concatenated into
     * SQL as fixed names.
     */
    private static final String[] TABLES = {"users", "permissions", "categories", "products",
            "clients", "suppliers", "sales", "purchases", "payments", "acc_accounts",
            "acc_journal_entries", "acc_journal_entry_lines", "subscription_plans"};

    @Autowired JdbcTemplate jdbc;
    @Autowired ApplicationContext context;

    @Test
    void freshStartSeedsAndASecondRunOfTheRunnersAddsNothing() throws Exception {
        assertThat(count("SELECT COUNT(*) FROM users WHERE username = 'master' AND role = 'ADMIN'")).isEqualTo(1);
        assertThat(count("SELECT COUNT(*) FROM permissions")).isGreaterThan(10);
        assertThat(count("SELECT COUNT(*) FROM products WHERE system = 0")).isPositive();
        assertThat(count("SELECT COUNT(*) FROM acc_accounts")).isGreaterThan(10);

        // The snapshot must be taken before any runner is rerun.
        Map<String, Long> before = counts();
        for (Map.Entry<String, CommandLineRunner> runner
                : context.getBeansOfType(CommandLineRunner.class).entrySet()) {
            String pkg = runner.getValue().getClass().getPackageName();
            // Only seeder runners are rerun; the package test picks them by the runner class's
            // package name.
            if (pkg.endsWith(".seeder")) {
                runner.getValue().run();
            }
        }
        // Map equality compares every table's count, so one extra row in any listed table fails
        // the test.
        assertThat(counts()).isEqualTo(before);
    }

    @Test
    void backfillsFillWhatTheDemoDataLeavesEmpty() {
        // the demo seeder leaves these NULL; LegacyCurrency- and ExpenseTypeBackfillRunner fill them at start
        assertThat(count("SELECT COUNT(*) FROM products WHERE deleted = 0 AND pricing_currency IS NULL")).isZero();
        assertThat(count("SELECT COUNT(*) FROM expenses WHERE expense_type IS NULL")).isZero();
        // Without at least one expense row, the zero count above would pass with nothing to check.
        assertThat(count("SELECT COUNT(*) FROM expenses")).isPositive();
    }

    private Map<String, Long> counts() {
        Map<String, Long> counts = new LinkedHashMap<>();
        for (String table : TABLES) {
            counts.put(table, count("SELECT COUNT(*) FROM " + table));
        }
        return counts;
    }

    private long count(String sql) {
        return jdbc.queryForObject(sql, Long.class);
    }
}
