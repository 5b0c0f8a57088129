/*
 * Contract for expense records: creation, filtered paged listing, lookup, a date-range summary,
 * and deletion, cancellation and editing, each of which takes the acting user's name.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CreateExpenseRequest;
import com.landabex.backend.dto.ExpenseDto;
import com.landabex.backend.dto.ExpenseSummaryDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.UpdateExpenseRequest;

import java.time.LocalDate;

public interface ExpenseService {

    ExpenseDto create(CreateExpenseRequest request, String createdBy);

    /**
     * Search text, category and date bounds are passed alongside the page number and page size.
     */
    PaginatedResponse<ExpenseDto> getAll(int page, int size, String search, String category,
                                          LocalDate startDate, LocalDate endDate);

    ExpenseDto getById(Long id);

    ExpenseSummaryDto getSummary(LocalDate from, LocalDate to);

    void delete(Long id, String deletedBy);

    ExpenseDto cancel(Long id, String actor);

    ExpenseDto edit(Long id, UpdateExpenseRequest request, String actor);
}
