/*
 * Records, lists, summarises, edits and cancels expenses, stores them through the expense
 * repository and publishes an application event after each post, edit or cancellation. Edit,
 * cancel and delete each load the expense and then the calling user, allow only the owner or an
 * ADMIN, and refuse rows tied to a purchase. Create and edit refuse the PurchaseCost category, and
 * the WorkerPay category unless a worker is involved. Both convert the amount to the base currency
 * before saving. Listing turns optional search, category and date filters into a JPA
 * Specification. The summary merges a base-currency total, a per-category breakdown and
 * per-currency totals, and every returned ExpenseDto is built by toDto.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.event.ExpenseCancelledEvent;
import com.landabex.accounting.event.ExpenseEditedEvent;
import com.landabex.accounting.event.ExpensePostedEvent;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreateExpenseRequest;
import com.landabex.backend.dto.ExpenseDto;
import com.landabex.backend.dto.ExpenseSummaryDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.UpdateExpenseRequest;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.Shift;
import com.landabex.backend.entity.User;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.ShiftRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.service.AuditService;
import com.landabex.backend.service.ExpenseService;
import com.landabex.backend.service.MoneyConversionService;
import com.landabex.backend.util.DbUtil;

import jakarta.persistence.criteria.Join;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ExpenseServiceImpl implements ExpenseService {

    private final ExpenseRepository expenseRepository;
    private final UserRepository userRepository;
    private final ShiftRepository shiftRepository;
    /**
     * Supplies the shifts on/off flag used by create and edit, and the base currency used to label
     * summary rows that have no currency mode.
     */
    private final PackagedClientFeatures clientFeatures;
    private final ApplicationEventPublisher eventPublisher;
    private final AuditService auditService;
    private final MoneyConversionService moneyConversionService;

    /* ── Create ──────────────────────────────────────────── */

    @Override
    @Transactional
    public ExpenseDto create(CreateExpenseRequest request, String username) {
        // The user is resolved before anything is written, so an unknown username fails with
        // ResourceNotFoundException and leaves no partial row.
        User user = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));

        // Conversion runs before the checks below; if a later check throws, the transaction rolls
        // back and nothing is saved.
        BigDecimal base = moneyConversionService.toBaseAmount(request.getAmount(), request.getCurrencyMode(), request.getCurrencyRate());

        // The user's open shift, looked up only when this client uses shifts.
        Shift activeShift = clientFeatures.isShiftsEnabled()
                ? shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(
                        user.getId(), Shift.ShiftStatus.OPEN).orElse(null)
                : null;

        // A missing date becomes now. The future check compares calendar days only, so an expense
        // dated later today is accepted, while one dated tomorrow at 00:00 is rejected.
        LocalDateTime date = request.getExpenseDate() != null ? request.getExpenseDate() : LocalDateTime.now();
        if (date.toLocalDate().isAfter(LocalDate.now())) {
            throw new IllegalArgumentException("Expense date cannot be in the future.");
        }

        // While a shift is open, only today's expenses can be recorded.
        if ((clientFeatures.isShiftsEnabled() || activeShift != null)
                && activeShift != null && !date.toLocalDate().equals(LocalDate.now())) {
            // Reached only when an open shift was found and the date falls on another day, for
            // example an expense dated yesterday while a shift is open.
            throw new IllegalArgumentException(
                    "Close your active shift before recording an expense for a previous date.");
        }

        // Extra costs of a purchase are added from the purchase itself.
        refusePurchaseCostCategory(request.getCategory());
        // A WorkerPay expense without a worker is refused here; worker payments go through the workers page.
        if (request.getWorkerId() == null) {
            // The match is case-insensitive, so "workerpay" is refused too; with a workerId the
            // category is forced to WorkerPay just below, so no check is needed.
            refuseWorkerPayCategory(request.getCategory());
        }

        // Status is not set here; if it stays null, toDto reports it as ACTIVE.
        Expense expense = new Expense();
        expense.setUser(user);
        // A payment to a worker is always WorkerPay; otherwise the form's category, or "Other".
        // expenseType is derived from the category.
        String category = request.getWorkerId() != null ? "WorkerPay"
                : request.getCategory() != null ? request.getCategory() : "Other";
        expense.setWorkerId(request.getWorkerId());
        expense.setCategory(category);
        expense.setExpenseType(Expense.ExpenseType.fromCategory(category));
        expense.setAmount(request.getAmount());
        expense.setBaseAmount(base);
        expense.setCurrencyMode(request.getCurrencyMode());
        expense.setCurrencyRate(request.getCurrencyRate());
        expense.setExpenseDate(date);
        expense.setNotes(request.getNotes());
        // null when shifts are off or no shift is open
        if (activeShift != null) expense.setShift(activeShift);

        // The saved entity carries the generated id that the event and the DTO use.
        Expense saved = expenseRepository.save(expense);

        // Journal the spend
        eventPublisher.publishEvent(new ExpensePostedEvent(this, saved.getId()));

        return toDto(saved);
    }

    /* ── List (paginated, date-filtered) ─────────────────── */

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<ExpenseDto> getAll(int page, int size,
                                                 String search, String category,
                                                 LocalDate startDate, LocalDate endDate) {

        // Ties on expenseDate are broken by id descending, so rows with the same timestamp keep a
        // stable order across pages; PageRequest counts pages from zero and rejects a negative
        // page or a size below one.
        PageRequest pageable = PageRequest.of(page, size, Sort.by(Sort.Direction.DESC, "expenseDate",
 "id"));

        Specification<Expense> spec = buildSpecification(search, category, startDate, endDate);
        Page<Expense> result = expenseRepository.findAll(spec, pageable);

        List<ExpenseDto> dtos = result.getContent().stream()
                .map(this::toDto)
                .collect(Collectors.toList());

        // Page and size echo the caller's arguments, while the totals and first/last flags come
        // from the query result.
        PaginatedResponse<ExpenseDto> response = new PaginatedResponse<>();
        response.setContent(dtos);
        response.setPage(page);
        response.setSize(size);
        response.setTotalElements(result.getTotalElements());
        response.setTotalPages(result.getTotalPages());
        response.setFirst(result.isFirst());
        response.setLast(result.isLast());
        return response;
    }

    /**
     * Build dynamic JPA specification for filtering expenses
     */
    private Specification<Expense> buildSpecification(String search, String category,
                                                       LocalDate startDate, LocalDate endDate) {
        // Spring Data calls this lambda for both the page query and its count query, so the
        // filters apply to totalElements as well.
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // Search in id, category, notes, and username
            if (search != null && !search.trim().isEmpty()) {
                // Both sides are lowercased, so the match is case-insensitive; for example the
                // search " Fuel " becomes "%fuel%".
                String searchLower = "%" + search.trim().toLowerCase() + "%";
                List<Predicate> searchPredicates = new ArrayList<>();

                // Search by ID
                try {
                    // A numeric search such as "42" matches expense id 42 and also any category,
                    // notes or username that contains "42".
                    Long searchId = Long.parseLong(search.trim());
                    searchPredicates.add(cb.equal(root.get("id"), searchId));
                } catch (NumberFormatException e) {
                    // Not a number, skip ID search
                }

                // Search category and notes
                searchPredicates.add(cb.like(cb.lower(root.get("category")), searchLower));
                // Rows with null notes give an unknown result for this LIKE, so they can still
                // match through the other OR terms.
                searchPredicates.add(cb.like(cb.lower(root.get("notes")), searchLower));

                // Search username via join
                Join<Expense, User> userJoin = root.join("user", JoinType.LEFT);
                // The LEFT join keeps an expense in the OR even if the join finds no user.
                searchPredicates.add(cb.like(cb.lower(userJoin.get("username")), searchLower));

                // One matching term is enough; the OR becomes a single predicate ANDed with the
                // filters below.
                predicates.add(cb.or(searchPredicates.toArray(new Predicate[0])));
            }

            // Filter by category. A selected category is matched exactly; with none selected,
            // the personal-money postings and purchase costs are left out of the list.
            if (category != null && !category.trim().isEmpty()) {
                // The selected category is compared exactly and case-sensitively, unlike the
                // lowercased exclusion list in the else branch.
                predicates.add(cb.equal(root.get("category"), category));
            } else {
                // The lowercased comparison drops "PurchaseCost" and "purchasecost" alike. A null
                // category yields NOT (unknown) in SQL, so those rows are excluded as well.
                predicates.add(cb.not(cb.lower(root.get("category")).in(
                        "ownerwithdrawal", "personal", "personalloan", "personaldebit",
                        "familysupport", "personalmedical", "purchasecost")));
            }

            // Filter by date range
            if (startDate != null) {
                // The range is inclusive at both ends; the start is midnight of startDate.
                predicates.add(cb.greaterThanOrEqualTo(root.get("expenseDate"),
                        startDate.atStartOfDay()));
            }
            if (endDate != null) {
                // LocalTime.MAX is 23:59:59.999999999, so every expense on endDate is included.
                predicates.add(cb.lessThanOrEqualTo(root.get("expenseDate"),
                        endDate.atTime(LocalTime.MAX)));
            }

            // The category branch always adds a predicate, so this AND is never empty.
            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    /* ── Summary ─────────────────────────────────────────── */

    @Override
    @Transactional(readOnly = true)
    public ExpenseSummaryDto getSummary(LocalDate startDate, LocalDate endDate) {
        // Null dates default to today. The window is half-open, from start-of-day to midnight
        // after endDate; with both dates null it covers exactly today.
        LocalDateTime start = (startDate != null ? startDate : LocalDate.now()).atStartOfDay();
        LocalDateTime end   = (endDate != null ? endDate : LocalDate.now()).plusDays(1).atStartOfDay();

        // A null sum becomes zero when the DTO is built below.
        BigDecimal total = expenseRepository.sumBaseAmountInRange(start, end);
        // Each row is read below as category at index 0, count at 1 and summed base amount at 2.
        List<Object[]> rows = expenseRepository.findCategoryBreakdownInRange(start, end);
        // Each category's totals per currency, shown next to its base-currency sum.
        Map<String, List<ExpenseSummaryDto.CurrencyTotal>> nativeByCategory = categoryCurrencyTotals(start, end);

        // Categories with no per-currency entry get an empty list instead of null.
        List<ExpenseSummaryDto.CategoryTotal> breakdown = rows.stream()
                .map(r -> new ExpenseSummaryDto.CategoryTotal(
                        (String) r[0],
                        ((Number) r[1]).longValue(),
                        DbUtil.toDecimalOrZero(r[2]),
                        nativeByCategory.getOrDefault((String) r[0], List.of())))
                .collect(Collectors.toList());

        return new ExpenseSummaryDto(total != null ? total : BigDecimal.ZERO, breakdown,
                currencyTotals(start, end));
    }

    /**
     * The per-currency queries take timestamps as strings; whole seconds are enough because start
     * and end always fall on midnight.
     */
    private static final java.time.format.DateTimeFormatter DT_FMT =
            java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static String dtStr(LocalDateTime dt) { return dt.format(DT_FMT); }

    /** Spend in the range grouped by currency, base currency first. */
    private List<ExpenseSummaryDto.CurrencyTotal> currencyTotals(LocalDateTime start, LocalDateTime end) {
        String base = clientFeatures.getBaseCurrency();
        Map<String, BigDecimal> byCurrency = new LinkedHashMap<>();
        // Rows with a null currency mode are merged into the base-currency entry, so they and
        // explicit base-currency rows produce one total.
        for (Object[] r : expenseRepository.sumDisplayedExpensesByCurrencyInRange(dtStr(start), dtStr(end))) {
            String mode = r[0] != null ? (String) r[0] : base;
            byCurrency.merge(mode, DbUtil.toDecimalOrZero(r[1]), BigDecimal::add);
        }
        return ordered(byCurrency, base);
    }

    /** Per-category by-currency spend, for explaining a cross-currency category total. */
    private Map<String, List<ExpenseSummaryDto.CurrencyTotal>> categoryCurrencyTotals(
            LocalDateTime start, LocalDateTime end) {
        String base = clientFeatures.getBaseCurrency();
        Map<String, Map<String, BigDecimal>> byCategory = new LinkedHashMap<>();
        for (Object[] r : expenseRepository.sumExpensesByCategoryAndCurrencyInRange(dtStr(start), dtStr(end))) {
            // A null category is grouped under the empty string.
            String category = r[0] != null ? (String) r[0] : "";
            String mode = r[1] != null ? (String) r[1] : base;
            byCategory.computeIfAbsent(category, k -> new LinkedHashMap<>())
                    .merge(mode, DbUtil.toDecimalOrZero(r[2]), BigDecimal::add);
        }
        Map<String, List<ExpenseSummaryDto.CurrencyTotal>> out = new LinkedHashMap<>();
        byCategory.forEach((c, m) -> out.put(c, ordered(m, base)));
        return out;
    }

    /**
     * Zero totals are dropped. The base currency sorts first because its key gives false, and
     * false orders before true; the rest sort by code. Example with base EUR: {USD:5, EUR:20,
     * GBP:0, CHF:3} gives EUR 20, CHF 3, USD 5.
     */
    private static List<ExpenseSummaryDto.CurrencyTotal> ordered(Map<String, BigDecimal> byCurrency, String base) {
        return byCurrency.entrySet().stream()
                .filter(e -> e.getValue().signum() != 0)
                .sorted(Comparator.<Map.Entry<String, BigDecimal>, Boolean>comparing(e -> !e.getKey().equals(base))
                        .thenComparing(Map.Entry::getKey))
                .map(e -> new ExpenseSummaryDto.CurrencyTotal(e.getKey(), e.getValue()))
                .collect(Collectors.toList());
    }

    /* ── Delete / Cancel ──────────────────────────────────── */

    @Override
    @Transactional
    public void delete(Long id, String username) {
        // The expense is looked up before the caller, so a missing expense is reported ahead of a
        // missing user.
        Expense expense = expenseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Expense not found: " + id));

        User caller = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));

        // The role must equal "ADMIN" exactly; anyone else may touch only rows whose owner id
        // matches their own.
        if (!"ADMIN".equals(caller.getRole())
                && !expense.getUser().getId().equals(caller.getId())) {
            throw new RuntimeException("You can only delete your own expenses.");
        }

        // Purchase-linked rows are refused even for admins; they must be changed from the
        // purchase.
        refuseLinkedToPurchase(expense);

        // Nothing is physically removed: delete marks the row cancelled and returns quietly if it
        // is already cancelled.
        if (expense.getStatus() != Expense.ExpenseStatus.CANCELLED) {
            doCancel(expense);
        }
    }

    @Override
    @Transactional
    public ExpenseDto cancel(Long id, String username) {
        Expense expense = expenseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Expense not found: " + id));

        User caller = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));

        if (!"ADMIN".equals(caller.getRole())
                && !expense.getUser().getId().equals(caller.getId())) {
            throw new RuntimeException("You can only cancel your own expenses.");
        }

        // Unlike delete, cancel fails on an expense that is already cancelled, so no second
        // cancellation event is published.
        if (expense.getStatus() == Expense.ExpenseStatus.CANCELLED) {
            throw new RuntimeException("Expense is already cancelled.");
        }

        refuseLinkedToPurchase(expense);

        doCancel(expense);
        // The same entity, now marked CANCELLED by doCancel, is mapped back.
        return toDto(expense);
    }

    private void refuseLinkedToPurchase(Expense expense) {
        // Any row with a purchaseId is refused, whatever its category or status.
        if (expense.getPurchaseId() != null) {
            throw new IllegalArgumentException("This is an extra cost of purchase #"
                    + expense.getPurchaseId() + " — change it from that purchase (edit or cancel the purchase).");
        }
    }

    /**
     * Rejects the {@code PurchaseCost} category on the generic expense routes.
     */
    private void refusePurchaseCostCategory(String category) {
        // equalsIgnoreCase returns false for a null category, so a missing category passes and
        // later becomes "Other" or WorkerPay.
        if ("PurchaseCost".equalsIgnoreCase(category)) {
            throw new IllegalArgumentException("Extra costs of a purchase are added from the purchase itself.");
        }
    }

    /**
     * Rejects the {@code WorkerPay} category on the generic expense routes.
     */
    private void refuseWorkerPayCategory(String category) {
        if ("WorkerPay".equalsIgnoreCase(category)) {
            throw new IllegalArgumentException("Payments to a worker are recorded from the workers page.");
        }
    }

    /**
     * Status is not checked here; delete and cancel check it before calling.
     */
    private void doCancel(Expense expense) {
        // Flag the expense as cancelled, save it, then announce the cancellation.
        expense.setStatus(Expense.ExpenseStatus.CANCELLED);
        expenseRepository.save(expense);
        // Spring calls plain listeners synchronously, so the row is already saved as cancelled
        // within this transaction when they run.
        eventPublisher.publishEvent(new ExpenseCancelledEvent(this, expense.getId()));
    }

    /* ── Edit ─────────────────────────────────────────────── */

    @Override
    @Transactional
    public ExpenseDto edit(Long id, UpdateExpenseRequest request, String username) {
        Expense expense = expenseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Expense not found: " + id));

        User caller = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));

        if (!"ADMIN".equals(caller.getRole())
                && !expense.getUser().getId().equals(caller.getId())) {
            throw new RuntimeException("You can only edit your own expenses.");
        }

        // Cancelled rows are final; this check runs before the purchase and category checks.
        if (expense.getStatus() == Expense.ExpenseStatus.CANCELLED) {
            throw new RuntimeException("Cannot edit a cancelled expense.");
        }

        refuseLinkedToPurchase(expense);
        // Like create(): PurchaseCost is always refused, WorkerPay only for rows without a worker.
        refusePurchaseCostCategory(request.getCategory());
        // The check uses the stored workerId, which edit never changes.
        if (expense.getWorkerId() == null) {
            refuseWorkerPayCategory(request.getCategory());
        }

        // Zero, negative or missing amounts are refused before any conversion; for example 0.00
        // fails because compareTo returns 0.
        if (request.getAmount() == null || request.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            throw new RuntimeException("Amount must be greater than zero.");
        }
        if (request.getCurrencyMode() == null || request.getCurrencyMode().isBlank()) {
            throw new RuntimeException("Currency mode is required.");
        }
        // A new date can't be in the future, nor move off today while the caller has an open shift.
        if (request.getExpenseDate() != null) {
            // Same calendar-day rule as create: a time later today passes, while any later day
            // fails.
            if (request.getExpenseDate().toLocalDate().isAfter(LocalDate.now())) {
                throw new RuntimeException("Expense date cannot be in the future.");
            }
            // The open shift is looked up for the caller, not for the expense's owner, so an admin
            // editing someone else's expense is checked against the admin's own shift.
            Shift activeShift = clientFeatures.isShiftsEnabled()
                    ? shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(
                            caller.getId(), Shift.ShiftStatus.OPEN).orElse(null)
                    : null;
            // Runs only when a new date is supplied; an edit that leaves the date unchanged skips
            // this rule.
            if (activeShift != null && !request.getExpenseDate().toLocalDate().equals(LocalDate.now())) {
                throw new RuntimeException("Close your active shift before moving an expense off today's date.");
            }
        }

        // Old values are captured before the setters below change the same entity in place.
        String oldCategory = expense.getCategory();
        BigDecimal oldAmount = expense.getAmount();
        String oldCurrencyMode = expense.getCurrencyMode();
        String oldNotes = expense.getNotes();
        LocalDateTime oldExpenseDate = expense.getExpenseDate();

        // Recompute the base amount for the new amount/currency.
        BigDecimal base = moneyConversionService.toBaseAmount(request.getAmount(),
                request.getCurrencyMode(), request.getCurrencyRate());

        // Like create(): a payment to a worker stays WorkerPay whatever the form's category says.
        String category = expense.getWorkerId() != null ? "WorkerPay"
                : request.getCategory() != null ? request.getCategory() : "Other";
        expense.setCategory(category);
        expense.setExpenseType(Expense.ExpenseType.fromCategory(category));
        expense.setAmount(request.getAmount());
        expense.setBaseAmount(base);
        expense.setCurrencyMode(request.getCurrencyMode());
        expense.setCurrencyRate(request.getCurrencyRate());
        // Notes are always overwritten, so a request with null notes clears them.
        expense.setNotes(request.getNotes());
        // An omitted date keeps the stored one.
        if (request.getExpenseDate() != null) {
            expense.setExpenseDate(request.getExpenseDate());
        }

        Expense saved = expenseRepository.save(expense);

        // Before/after snapshot for the audit trail.
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("oldCategory", oldCategory);
        snapshot.put("oldAmount", oldAmount);
        snapshot.put("oldCurrencyMode", oldCurrencyMode);
        snapshot.put("oldNotes", oldNotes);
        snapshot.put("oldExpenseDate", oldExpenseDate);
        snapshot.put("newCategory", saved.getCategory());
        snapshot.put("newAmount", saved.getAmount());
        snapshot.put("newCurrencyMode", saved.getCurrencyMode());
        snapshot.put("newNotes", saved.getNotes());
        snapshot.put("newExpenseDate", saved.getExpenseDate());
        // The audit entry is recorded after the save, so it uses the id of the saved row.
        auditService.recordWithSnapshot("Expense", saved.getId(), "EXPENSE_EDIT", snapshot);

        // Announce the edit
        eventPublisher.publishEvent(new ExpenseEditedEvent(this, saved.getId()));

        return toDto(saved);
    }

    /* ── Get By Id (Single) ──────────────────────────────── */

    @Override
    @Transactional(readOnly = true)
    public ExpenseDto getById(Long id) {
        // No ownership or status filter applies here: cancelled expenses are returned too.
        Expense expense = expenseRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Expense not found: " + id));
        return toDto(expense);
    }

    /* ── Mapper ──────────────────────────────────────────── */

    private ExpenseDto toDto(Expense e) {
        ExpenseDto dto = new ExpenseDto();
        dto.setId(e.getId());
        // shiftId stays unset for expenses recorded with no open shift.
        if (e.getShift() != null) dto.setShiftId(e.getShift().getId());
        dto.setUserId(e.getUser().getId());
        dto.setUsername(e.getUser().getUsername());
        dto.setCategory(e.getCategory());
        dto.setAmount(e.getAmount());
        dto.setBaseAmount(e.getBaseAmount());
        dto.setCurrencyMode(e.getCurrencyMode());
        dto.setCurrencyRate(e.getCurrencyRate());
        dto.setExpenseDate(e.getExpenseDate());
        dto.setNotes(e.getNotes());
        // Null status and type are shown as ACTIVE and OPERATING.
        dto.setStatus(e.getStatus() != null ? e.getStatus().name() : "ACTIVE");
        dto.setExpenseType(e.getExpenseType() != null ? e.getExpenseType().name() : "OPERATING");
        dto.setPurchaseId(e.getPurchaseId());
        dto.setWorkerId(e.getWorkerId());
        return dto;
    }
}
