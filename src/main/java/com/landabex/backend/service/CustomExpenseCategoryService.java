/*
 * Lists, creates, renames and deletes shop-defined expense types, each a name with an optional
 * short icon. Both create and update pass the name through validName, which collapses whitespace,
 * enforces the length limit, and rejects reserved or already used names with coded HTTP errors. A
 * rename also rewrites the category name on existing expenses in the same transaction, so past
 * records stay attached to it.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CustomExpenseCategoryDto;
import com.landabex.backend.entity.CustomExpenseCategory;
import com.landabex.backend.repository.CustomExpenseCategoryRepository;
import com.landabex.backend.repository.ExpenseRepository;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

// Shop-managed expense types. A name is rejected if it collides — case-insensitively — with a
// reserved built-in type or an existing custom type.
@Service
@RequiredArgsConstructor
public class CustomExpenseCategoryService {

    /**
     * Checked after trimming and collapsing whitespace, counting Java chars.
     */
    public static final int MAX_NAME_LENGTH = 50;

    /** Reserved names (lowercased, spaces removed) that custom types may not take. */
    static final Set<String> RESERVED = Set.of(
            "rent", "salaries", "transportation", "marketing", "taxes", "hospitality",
            "utilities", "maintenance", "other",
            "personal", "personalloan", "personaldebit", "familysupport", "personalmedical",
            "ownerwithdrawal",
            "purchasecost", "workerpay");

    private final CustomExpenseCategoryRepository repository;
    private final ExpenseRepository expenseRepository;

    @Transactional(readOnly = true)
    public List<CustomExpenseCategoryDto> list() {
        return repository.findAllByOrderByIdAsc().stream().map(this::toDto).toList();
    }

    @Transactional
    public CustomExpenseCategoryDto create(CustomExpenseCategoryDto request) {
        // A null request becomes an empty name and fails with a 400 before request is dereferenced
        // on the following lines.
        String name = validName(request != null ? request.getName() : null, null);
        CustomExpenseCategory c = new CustomExpenseCategory();
        c.setName(name);
        // An icon longer than 16 characters is dropped silently rather than rejected.
        c.setIcon(cleanIcon(request.getIcon()));
        return toDto(repository.save(c));
    }

    @Transactional
    public CustomExpenseCategoryDto update(Long id, CustomExpenseCategoryDto request) {
        CustomExpenseCategory c = repository.findById(id)
                .orElseThrow(() -> new ResponseStatusException(HttpStatus.NOT_FOUND, "Expense type not found"));
        // Passing the row's own id lets an unchanged name, or a case-only change, skip the clash
        // with itself.
        String name = validName(request != null ? request.getName() : null, id);
        // The comparison is exact, so a case-only change such as "Fuel" to "fuel" still renames
        // the expenses.
        if (!name.equals(c.getName())) {
            // Repoint existing expenses so the rename doesn't orphan history.
            expenseRepository.renameCategory(c.getName(), name);
            c.setName(name);
        }
        c.setIcon(cleanIcon(request.getIcon()));
        return toDto(repository.save(c));
    }

    @Transactional
    public void delete(Long id) {
        // Expenses are not touched here and keep the deleted type's name.
        if (!repository.existsById(id)) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "Expense type not found");
        }
        repository.deleteById(id);
    }

    /** Normalizes + validates a custom type name; throws a coded 400/409 on violation. */
    private String validName(String raw, Long selfId) {
        // Collapses inner runs of whitespace, so "  Office   Supplies " becomes "Office Supplies".
        String name = raw == null ? "" : raw.trim().replaceAll("\\s+", " ");
        if (name.isEmpty()) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "EXPENSE_TYPE_NAME_REQUIRED");
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "EXPENSE_TYPE_NAME_TOO_LONG");
        }
        String key = name.toLowerCase(Locale.ROOT);
        // Reserved check with spaces removed, so "Personal Loan" matches "personalloan".
        if (RESERVED.contains(key.replace(" ", ""))) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "EXPENSE_TYPE_NAME_TAKEN");
        }
        // Uniqueness against other customs (stored casing, different id).
        boolean clash = repository.findAll().stream()
                .anyMatch(o -> !o.getId().equals(selfId) && o.getName().toLowerCase(Locale.ROOT).equals(key));
        if (clash) {
            throw new ResponseStatusException(HttpStatus.CONFLICT, "EXPENSE_TYPE_NAME_TAKEN");
        }
        return name;
    }

    /** Trimmed icon, or null when blank or longer than 16 characters. */
    private static String cleanIcon(String icon) {
        if (icon == null || icon.isBlank()) return null;
        String t = icon.trim();
        return t.length() > 16 ? null : t;
    }

    private CustomExpenseCategoryDto toDto(CustomExpenseCategory c) {
        return new CustomExpenseCategoryDto(c.getId(), c.getName(), c.getIcon());
    }
}
