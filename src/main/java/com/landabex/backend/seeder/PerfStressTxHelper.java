/*
 * Wraps each seeding write in a Spring transaction that saves one entity through its repository
 * and then posts its journal entry through AccountingService, so the row and its entry commit or
 * roll back together. The four methods share no state beyond the injected beans, and the
 * transaction takes effect only when they are called through the Spring proxy from another bean.
 */
package com.landabex.backend.seeder;

import com.landabex.accounting.service.AccountingService;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persists each seeded record together with its journal entry in its own transaction,
 * so that a later failure doesn't roll back rows that were already committed.
 */
@Component
@RequiredArgsConstructor
public class PerfStressTxHelper {

    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final ExpenseRepository expenseRepository;
    private final PaymentRepository paymentRepository;
    private final AccountingService accountingService;

    @Transactional
    public void saveAndJournaliseSale(Sale sale) {
        // Saving comes first so the entity has its id before the journal call looks it up; an
        // exception from journalising rolls this save back too.
        saleRepository.save(sale);
        accountingService.journaliseSale(sale.getId());
    }

    @Transactional
    public void saveAndJournalisePurchase(Purchase purchase) {
        purchaseRepository.save(purchase);
        accountingService.journalisePurchase(purchase.getId());
    }

    @Transactional
    public void saveAndJournaliseExpense(Expense expense) {
        expenseRepository.save(expense);
        accountingService.journaliseExpense(expense.getId());
    }

    @Transactional
    public void saveAndJournaliseDeposit(Payment payment) {
        // Deposits are journalised through the general payment entry.
        paymentRepository.save(payment);
        accountingService.journalisePayment(payment.getId());
    }
}
