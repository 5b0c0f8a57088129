/*
 * Spring application event naming a cancelled expense by its id; the id is final, and EventObject
 * rejects a null source.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when an expense is cancelled.
 */
public class ExpenseCancelledEvent extends ApplicationEvent {

    private final Long expenseId;

    public ExpenseCancelledEvent(Object source, Long expenseId) {
        super(source);
        this.expenseId = expenseId;
    }

    public Long getExpenseId() {
        return expenseId;
    }
}
