/*
 * Turns committed accounting events into audit records. Each handler reads the entity id from its
 * event and makes one call to the audit service with a fixed entity label and an action, CREATE
 * for posted events and CANCEL for cancelled ones. Sales, purchases and expenses get both actions,
 * while payments and the two kinds of balance adjustment get only CREATE. Handlers run after the
 * publishing transaction commits, so work that rolls back leaves no record. By Spring's default,
 * an event published with no active transaction does not reach these handlers at all.
 */
package com.landabex.backend.listener;

import com.landabex.accounting.event.BalanceAdjustmentPostedEvent;
import com.landabex.accounting.event.ExpenseCancelledEvent;
import com.landabex.accounting.event.ExpensePostedEvent;
import com.landabex.accounting.event.PaymentPostedEvent;
import com.landabex.accounting.event.PurchaseCancelledEvent;
import com.landabex.accounting.event.PurchasePostedEvent;
import com.landabex.accounting.event.SaleCancelledEvent;
import com.landabex.accounting.event.SalePostedEvent;
import com.landabex.accounting.event.SupplierBalanceAdjustmentPostedEvent;
import com.landabex.backend.service.AuditService;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Records an audit entry for every posted or cancelled sale, purchase,
 * payment, expense and balance adjustment.
 *
 * <p>Each handler fires {@code AFTER_COMMIT} so a rolled-back change never
 * leaves a ghost audit row.
 */
@Component
@AllArgsConstructor
public class AuditEventListener {

    /**
     * Injected through the Lombok-generated constructor and the only collaborator, so each
     * handler's whole effect is one record call.
     */
    private final AuditService auditService;

    // ── Sales ──────────────────────────────────────────────────────────────

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onSalePosted(SalePostedEvent event) {
        // The label and action strings are passed as they are, so audit rows are matched by these
        // exact values and renaming one splits the history.
        auditService.record("Sale", event.getSaleId(), "CREATE");
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onSaleCancelled(SaleCancelledEvent event) {
        auditService.record("Sale", event.getSaleId(), "CANCEL");
    }

    // ── Purchases ──────────────────────────────────────────────────────────

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onPurchasePosted(PurchasePostedEvent event) {
        auditService.record("Purchase", event.getPurchaseId(), "CREATE");
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onPurchaseCancelled(PurchaseCancelledEvent event) {
        auditService.record("Purchase", event.getPurchaseId(), "CANCEL");
    }

    // ── Payments ───────────────────────────────────────────────────────────

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onPaymentPosted(PaymentPostedEvent event) {
        // Payments are only ever recorded as CREATE because this class listens for no
        // payment-cancel event.
        auditService.record("Payment", event.getPaymentId(), "CREATE");
    }

    // ── Expenses ───────────────────────────────────────────────────────────

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onExpensePosted(ExpensePostedEvent event) {
        auditService.record("Expense", event.getExpenseId(), "CREATE");
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onExpenseCancelled(ExpenseCancelledEvent event) {
        auditService.record("Expense", event.getExpenseId(), "CANCEL");
    }

    // ── Balance adjustments ────────────────────────────────────────────────

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onBalanceAdjustmentPosted(BalanceAdjustmentPostedEvent event) {
        // Client and supplier adjustments use different entity labels, so their audit rows stay
        // apart even though both take an adjustment id.
        auditService.record("ClientBalanceAdjustment", event.getAdjustmentId(), "CREATE");
    }

    @TransactionalEventListener(phase = TransactionPhase.AFTER_COMMIT)
    public void onSupplierBalanceAdjustmentPosted(SupplierBalanceAdjustmentPostedEvent event) {
        auditService.record("SupplierBalanceAdjustment", event.getAdjustmentId(), "CREATE");
    }
}
