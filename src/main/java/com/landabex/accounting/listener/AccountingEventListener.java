package com.landabex.accounting.listener;

import com.landabex.accounting.event.BalanceAdjustmentPostedEvent;
import com.landabex.accounting.event.CostAdjustmentPostedEvent;
import com.landabex.accounting.event.CurrencyExchangePostedEvent;
import com.landabex.accounting.event.ExpenseCancelledEvent;
import com.landabex.accounting.event.ExpenseEditedEvent;
import com.landabex.accounting.event.ExpensePostedEvent;
import com.landabex.accounting.event.ManufacturingOrderPostedEvent;
import com.landabex.accounting.event.PaymentCancelledEvent;
import com.landabex.accounting.event.PaymentPostedEvent;
import com.landabex.accounting.event.PaymentSupplierChangedEvent;
import com.landabex.accounting.event.PurchaseCancelledEvent;
import com.landabex.accounting.event.PurchaseEditedEvent;
import com.landabex.accounting.event.PurchasePostedEvent;
import com.landabex.accounting.event.SaleCancelledEvent;
import com.landabex.accounting.event.SaleEditedEvent;
import com.landabex.accounting.event.SalePostedEvent;
import com.landabex.accounting.event.ShareholderTransactionPostedEvent;
import com.landabex.accounting.event.StockAdjustmentPostedEvent;
import com.landabex.accounting.event.SupplierBalanceAdjustmentPostedEvent;
import com.landabex.accounting.service.AccountingService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.event.TransactionPhase;
import org.springframework.transaction.event.TransactionalEventListener;

/**
 * Listens for domain events and delegates journal entry creation to
 * {@link AccountingService}.
 *
 * <p><strong>{@code @TransactionalEventListener(phase = BEFORE_COMMIT)}:</strong>
 * each listener fires inside the same transaction as the originating service method,
 * before that transaction commits. If the journal entry throws a
 * {@code RuntimeException}, the originating transaction rolls back.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class AccountingEventListener {

    private final AccountingService accountingService;

    // ── Sales ─────────────────────────────────────────────────────────────────

    /**
     * Reacts to a posted sale by creating the corresponding journal entry.
     *
     * <p>Runs {@code BEFORE_COMMIT} — fires inside the sale transaction before it
     * commits. If {@link AccountingService#journaliseSale} throws, the exception
     * propagates and the sale rolls back.
     *
     * @param event carries the saleId of the persisted sale
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onSalePosted(SalePostedEvent event) {
        try {
            accountingService.journaliseSale(event.getSaleId());
        } catch (Exception e) {
            log.error("Accounting failed for sale {}: {}", event.getSaleId(), e.getMessage(), e);
            throw e; // rethrow to trigger originating transaction rollback
        }
    }

    // ── Purchases ─────────────────────────────────────────────────────────────

    /**
     * Reacts to a posted purchase by creating the corresponding journal entry.
     *
     * <p>Runs {@code BEFORE_COMMIT} — fires inside the purchase transaction before it
     * commits. If {@link AccountingService#journalisePurchase} throws, the exception
     * propagates and the purchase rolls back.
     *
     * @param event carries the purchaseId of the persisted purchase
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onPurchasePosted(PurchasePostedEvent event) {
        try {
            accountingService.journalisePurchase(event.getPurchaseId());
        } catch (Exception e) {
            log.error("Accounting failed for purchase {}: {}", event.getPurchaseId(), e.getMessage(), e);
            throw e; // rethrow to trigger originating transaction rollback
        }
    }

    // ── Payments ──────────────────────────────────────────────────────────────

    /**
     * Reacts to a posted payment by creating the corresponding journal entry.
     *
     * @param event carries the paymentId of the persisted payment
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onPaymentPosted(PaymentPostedEvent event) {
        try {
            accountingService.journalisePayment(event.getPaymentId());
        } catch (Exception e) {
            log.error("Accounting failed for payment {}: {}", event.getPaymentId(), e.getMessage(), e);
            throw e; // rethrow to trigger originating transaction rollback
        }
    }

    // ── Payment supplier changed — reverse then repost ───────────────────────

    /**
     * Reacts when a payment is reassigned to a different supplier.
     *
     * <p>Reverses the existing journal entry, then immediately reposts it. Both calls
     * run BEFORE_COMMIT inside the originating transaction — if either throws,
     * everything rolls back.
     *
     * @param event carries the paymentId of the re-assigned payment
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onPaymentSupplierChanged(PaymentSupplierChangedEvent event) {
        try {
            accountingService.reversePayment(event.getPaymentId());
            accountingService.journalisePayment(event.getPaymentId());
        } catch (Exception e) {
            log.error("Accounting reverse+repost failed for payment {}: {}",
                event.getPaymentId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Shareholder transactions ──────────────────────────────────────────────

    /**
     * Reacts to a posted shareholder transaction by creating the corresponding journal entry.
     *
     * @param event carries the transactionId of the persisted transaction
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onShareholderTransactionPosted(ShareholderTransactionPostedEvent event) {
        try {
            accountingService.journaliseShareholderTransaction(event.getTransactionId());
        } catch (Exception e) {
            log.error("Accounting failed for shareholder transaction {}: {}", event.getTransactionId(), e.getMessage(), e);
            throw e; // rethrow to trigger originating transaction rollback
        }
    }

    // ── Stock adjustments ─────────────────────────────────────────────────────

    /**
     * Reacts to a posted stock adjustment by creating the corresponding journal entry.
     *
     * @param event carries the adjustmentId of the persisted adjustment
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onStockAdjustmentPosted(StockAdjustmentPostedEvent event) {
        try {
            accountingService.journaliseStockAdjustment(event.getAdjustmentId());
        } catch (Exception e) {
            log.error("Accounting failed for stock adjustment {}: {}", event.getAdjustmentId(), e.getMessage(), e);
            throw e; // rethrow to trigger originating transaction rollback
        }
    }

    // ── Expenses ──────────────────────────────────────────────────────────────

    /**
     * Reacts to a posted expense by creating the corresponding journal entry.
     *
     * @param event carries the expenseId of the persisted expense
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onExpensePosted(ExpensePostedEvent event) {
        try {
            accountingService.journaliseExpense(event.getExpenseId());
        } catch (Exception e) {
            log.error("Accounting failed for expense {}: {}", event.getExpenseId(), e.getMessage(), e);
            throw e; // rethrow to trigger originating transaction rollback
        }
    }

    // ── Sale amended ──────────────────────────────────────────────────────────

    /**
     * Reacts to a sale being cancelled.
     *
     * <p>Delegates to {@link AccountingService#handleSaleAmended} inside the same
     * {@code BEFORE_COMMIT} transaction. If it throws, the exception propagates and
     * rolls back the originating transaction.
     *
     * @param event carries the saleId of the cancelled sale
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onSaleCancelled(SaleCancelledEvent event) {
        try {
            accountingService.handleSaleAmended(event.getSaleId());
        } catch (Exception e) {
            log.error("Accounting reversal failed for sale {}: {}", event.getSaleId(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Reacts to a sale being edited.
     *
     * <p>Delegates to {@link AccountingService#handleSaleAmended} inside the same
     * {@code BEFORE_COMMIT} transaction. If it throws, the exception propagates and
     * rolls back the originating transaction.
     *
     * @param event carries the saleId of the sale being re-saved
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onSaleEdited(SaleEditedEvent event) {
        try {
            accountingService.handleSaleAmended(event.getSaleId());
        } catch (Exception e) {
            log.error("Accounting reverse+repost failed for sale {}: {}",
                event.getSaleId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Purchase cancelled / edited ───────────────────────────────────────────

    /**
     * Reacts to a posted purchase being cancelled.
     *
     * <p>Delegates to {@link AccountingService#reversePurchase} in the same transaction.
     *
     * @param event carries the purchaseId of the cancelled purchase
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onPurchaseCancelled(PurchaseCancelledEvent event) {
        try {
            accountingService.reversePurchase(event.getPurchaseId());
        } catch (Exception e) {
            log.error("Accounting reversal failed for purchase {}: {}",
                event.getPurchaseId(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Reacts to a posted purchase being edited.
     *
     * <p>Calls {@link AccountingService#reversePurchase} then immediately
     * {@link AccountingService#journalisePurchase} inside the same transaction.
     *
     * @param event carries the purchaseId of the purchase being re-saved
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onPurchaseEdited(PurchaseEditedEvent event) {
        try {
            accountingService.reversePurchase(event.getPurchaseId());
            accountingService.journalisePurchase(event.getPurchaseId());
        } catch (Exception e) {
            log.error("Accounting reverse+repost failed for purchase {}: {}",
                event.getPurchaseId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Balance Adjustments ───────────────────────────────────────────────────

    /**
     * Reacts to a balance adjustment being posted by creating its journal entry.
     *
     * @param event carries the adjustmentId of the posted adjustment
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onBalanceAdjustmentPosted(BalanceAdjustmentPostedEvent event) {
        try {
            accountingService.journaliseBalanceAdjustment(event.getAdjustmentId());
        } catch (Exception e) {
            log.error("Accounting failed for balance adjustment {}: {}",
                event.getAdjustmentId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Supplier Balance Adjustments ──────────────────────────────────────────

    /**
     * Reacts to a supplier balance adjustment being posted by creating its journal entry.
     *
     * @param event carries the adjustmentId of the posted supplier adjustment
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onSupplierBalanceAdjustmentPosted(SupplierBalanceAdjustmentPostedEvent event) {
        try {
            accountingService.journaliseSupplierBalanceAdjustment(event.getAdjustmentId());
        } catch (Exception e) {
            log.error("Accounting failed for supplier balance adjustment {}: {}",
                event.getAdjustmentId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Currency Exchanges ────────────────────────────────────────────────────

    /**
     * Reacts to a currency exchange being posted by creating its journal entry.
     *
     * @param event carries the exchangeId of the posted exchange
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onCurrencyExchangePosted(CurrencyExchangePostedEvent event) {
        try {
            accountingService.journaliseCurrencyExchange(event.getExchangeId());
        } catch (Exception e) {
            log.error("Accounting failed for currency exchange {}: {}",
                event.getExchangeId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Expense amended ───────────────────────────────────────────────────────

    /**
     * Reacts to a posted expense being cancelled (mirrors {@link #onPurchaseCancelled}).
     *
     * <p>Reverses the original entry in the same {@code BEFORE_COMMIT} transaction.
     * If the reversal throws, the originating transaction rolls back.
     *
     * @param event carries the expenseId of the cancelled expense
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onExpenseCancelled(ExpenseCancelledEvent event) {
        try {
            accountingService.reverseExpense(event.getExpenseId());
        } catch (Exception e) {
            log.error("Accounting reversal failed for expense {}: {}",
                event.getExpenseId(), e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Reacts to a posted expense being edited (reverse + repost, mirrors {@link #onPurchaseEdited}).
     *
     * <p>Reverses the original entry then immediately posts a fresh entry against the
     * updated expense in the same {@code BEFORE_COMMIT} transaction. If either step
     * throws, the exception propagates and the originating transaction rolls back.
     *
     * @param event carries the expenseId of the edited expense
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onExpenseEdited(ExpenseEditedEvent event) {
        try {
            accountingService.reverseExpense(event.getExpenseId());
            accountingService.journaliseExpense(event.getExpenseId());
        } catch (Exception e) {
            log.error("Accounting reverse+repost failed for expense {}: {}",
                event.getExpenseId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Payment cancelled ─────────────────────────────────────────────────────

    /**
     * Reacts to a payment being cancelled by reversing its journal entry.
     *
     * @param event carries the paymentId of the cancelled payment
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onPaymentCancelled(PaymentCancelledEvent event) {
        try {
            accountingService.reversePayment(event.getPaymentId());
        } catch (Exception e) {
            log.error("Accounting reversal failed for payment {}: {}",
                event.getPaymentId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Cost Adjustments ──────────────────────────────────────────────────────

    /**
     * Reacts to a cost adjustment being posted by creating its journal entry.
     *
     * @param event passed whole to the accounting service
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onCostAdjustmentPosted(CostAdjustmentPostedEvent event) {
        try {
            accountingService.journaliseCostAdjustment(event);
        } catch (Exception e) {
            log.error("Accounting failed for cost adjustment on product {}: {}",
                event.getProductId(), e.getMessage(), e);
            throw e;
        }
    }

    // ── Manufacturing ─────────────────────────────────────────────────────────

    /**
     * Reacts to a manufacturing order being posted by creating its journal entry.
     *
     * @param event carries the manufacturingOrderId of the posted order
     */
    @TransactionalEventListener(phase = TransactionPhase.BEFORE_COMMIT)
    public void onManufacturingOrderPosted(ManufacturingOrderPostedEvent event) {
        try {
            accountingService.journaliseManufacturingOrder(event.getManufacturingOrderId());
        } catch (Exception e) {
            log.error("Accounting failed for manufacturing order {}: {}",
                event.getManufacturingOrderId(), e.getMessage(), e);
            throw e;
        }
    }
}
