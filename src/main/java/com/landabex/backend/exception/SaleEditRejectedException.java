/*
 * Unchecked exception for a refused sale edit, holding a message and the list of issue DTOs; the
 * list is kept as passed, not copied.
 */
package com.landabex.backend.exception;

import com.landabex.backend.dto.SaleEditIssueDto;

import java.util.List;

public class SaleEditRejectedException extends RuntimeException {

    private final List<SaleEditIssueDto> issues;

    public SaleEditRejectedException(String message, List<SaleEditIssueDto> issues) {
        super(message);
        this.issues = issues;
    }

    public List<SaleEditIssueDto> getIssues() {
        return issues;
    }
}
