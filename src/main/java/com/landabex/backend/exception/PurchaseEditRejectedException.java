/*
 * Unchecked exception for a refused purchase edit, holding a message and the list of issue DTOs;
 * the list is kept as passed, not copied.
 */
package com.landabex.backend.exception;

import com.landabex.backend.dto.PurchaseEditIssueDto;

import java.util.List;

public class PurchaseEditRejectedException extends RuntimeException {

    private final List<PurchaseEditIssueDto> issues;

    public PurchaseEditRejectedException(String message, List<PurchaseEditIssueDto> issues) {
        super(message);
        this.issues = issues;
    }

    public List<PurchaseEditIssueDto> getIssues() {
        return issues;
    }
}
