package com.landabex.backend.seeder;

import com.landabex.backend.entity.Expense;
import com.landabex.backend.repository.ExpenseRepository;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Idempotent backfill that classifies existing {@code expenses} rows that have no
 * {@code expense_type}, deriving the type from the row's category.
 *
 * <p><b>Safety &amp; integrity:</b>
 * <ul>
 *   <li><b>Idempotent</b> — selects only rows where {@code expense_type IS NULL}, so re-running
 *       on an already-fixed database is a no-op.</li>
 *   <li><b>Does not touch {@code category}</b> — the user's chosen category is preserved.</li>
 * </ul>
 */
@Component
@Order(Ordered.LOWEST_PRECEDENCE - 3)
@Profile("desktop")
@RequiredArgsConstructor
@Slf4j
public class ExpenseTypeBackfillRunner implements CommandLineRunner {

    private final ExpenseRepository expenseRepository;

    @Override
    @Transactional
    public void run(String... args) {
        List<Expense> pending = expenseRepository.findByExpenseTypeIsNull();

        if (pending.isEmpty()) {
            log.debug("Expense type backfill: nothing to fix (all rows already classified).");
            return;
        }

        for (Expense expense : pending) {
            expense.setExpenseType(Expense.ExpenseType.fromCategory(expense.getCategory()));
        }
        expenseRepository.saveAll(pending);

        log.info("Expense type backfill: classified {} legacy expense row(s)", pending.size());
    }
}
