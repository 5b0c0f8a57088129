/*
 * Spring application event naming an edited expense by its id; the id is final, and EventObject
 * rejects a null source.
 */
package com.landabex.accounting.event;

import org.springframework.context.ApplicationEvent;

/**
 * Published when an expense is edited.
 */
public class ExpenseEditedEvent extends ApplicationEvent {

    private final Long expenseId;

    public ExpenseEditedEvent(Object source, Long expenseId) {
        super(source);
        this.expenseId = expenseId;
    }

    public Long getExpenseId() {
        return expenseId;
    }
}
