/*
 * Manages worker cards and works out each worker's commission ledger on demand. Commission lines
 * come from the repository as positional Object[] rows. line() turns one row into a signed amount
 * and commission, and totalsByWorker folds those rows and the active WorkerPay expenses into one
 * Totals per worker. summary and statement call totalsByWorker over the chosen window, an all-time
 * window, or everything before the window. Payments go through ExpenseService, so the paid side
 * needs no bookkeeping of its own. Every date window is half-open, running from midnight of the
 * first day to midnight after the last.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CreateExpenseRequest;
import com.landabex.backend.dto.ExpenseDto;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.SaleItem;
import com.landabex.backend.entity.Worker;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.SaleItemRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.repository.WorkerRepository;
import com.landabex.backend.util.DbUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Workers and their commissions.
 *
 * <p>A line's commission is its share of the sale's base amount, worked out
 * from the line price against the sale subtotal, times the worker's rate.
 *
 * <p>The ledger is derived, not stored: a worker's earned side is the sale
 * lines they're assigned to, a returned/refunded line subtracts, and the
 * paid side is the active {@code WorkerPay} expenses tagged to them.
 */
@Service
@RequiredArgsConstructor
public class WorkerService {

    /**
     * Formats the window bounds as the text that findCommissionLines receives, and parses text
     * datetimes in toDateTime, so both depend on this exact pattern.
     */
    private static final DateTimeFormatter DT_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Lower bound for the all-time and opening-balance windows; rows dated before it are never
     * counted.
     */
    private static final LocalDateTime BEGINNING = LocalDateTime.of(1970, 1, 1, 0, 0);
    /**
     * Divisor that turns a percent rate into a fraction, and the upper limit that rates are
     * checked against.
     */
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private final WorkerRepository workerRepository;
    private final ExpenseRepository expenseRepository;
    private final SaleItemRepository saleItemRepository;
    private final UserRepository userRepository;
    /** Reused to record a payment as a {@code WorkerPay} expense. */
    private final ExpenseService expenseService;

    // ===================================================================
    // Workers CRUD
    // ===================================================================

    @Transactional(readOnly = true)
    public List<WorkerDto> list() {
        // Usernames are loaded once, so each toDto is a map lookup rather than a query per worker.
        Map<Long, String> usernames = usernames();
        return workerRepository.findAllByOrderByActiveDescNameAsc().stream()
                .map(w -> toDto(w, usernames))
                .toList();
    }

    /**
     * The lightweight list for the worker picker: active workers only.
     *
     * <p>{@link PickerWorkerDto#mine} marks the card linked to the caller's
     * own login.
     */
    @Transactional(readOnly = true)
    public List<PickerWorkerDto> picker(String username) {
        // null when the caller has no username; then no card is marked mine.
        Long myUserId = username == null ? null
                : userRepository.findByUsername(username).map(u -> u.getId()).orElse(null);
        // Inactive workers are filtered after the query, so the repository's name order is kept.
        return workerRepository.findAllByOrderByActiveDescNameAsc().stream()
                .filter(Worker::isActive)
                .map(w -> new PickerWorkerDto(w.getId(), w.getName(),
                        myUserId != null && myUserId.equals(w.getUserId())))
                .toList();
    }

    /** Usernames available to link a worker card to. */
    @Transactional(readOnly = true)
    public List<LoginDto> logins() {
        // The case-insensitive sort puts "alice" before "Bob" instead of ordering by letter case.
        return userRepository.findAll().stream()
                .map(u -> new LoginDto(u.getId(), u.getUsername()))
                .sorted(Comparator.comparing(LoginDto::username, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    @Transactional
    public WorkerDto create(SaveWorkerRequest req) {
        Worker w = new Worker();
        // isNew=true runs the duplicate-name check against every worker, since the new entity has
        // no id to exclude.
        apply(w, req, true);
        return toDto(workerRepository.save(w), usernames());
    }

    @Transactional
    public WorkerDto update(Long id, SaveWorkerRequest req) {
        // An unknown id throws ResourceNotFoundException before any validation runs.
        Worker w = find(id);
        apply(w, req, false);
        return toDto(workerRepository.save(w), usernames());
    }

    /**
     * Validates and copies a request onto the entity. Throws coded
     * {@link IllegalArgumentException}s for a bad rate, a missing or
     * duplicate name, or an unknown or already linked login.
     */
    private void apply(Worker w, SaveWorkerRequest req, boolean isNew) {
        if (req == null) throw new IllegalArgumentException("WORKER_NAME_REQUIRED");
        // A null name becomes empty, so it fails with the same WORKER_NAME_REQUIRED code as a
        // blank name.
        String name = req.name() == null ? "" : req.name().trim();
        if (name.isEmpty()) throw new IllegalArgumentException("WORKER_NAME_REQUIRED");
        // An over-long name is cut to 100 characters rather than rejected, and the duplicate check
        // then runs on the shortened name.
        if (name.length() > 100) name = name.substring(0, 100);

        // Case-insensitive dupe guard, excluding self on a rename.
        boolean taken = isNew
                ? workerRepository.existsByNameIgnoreCase(name)
                : workerRepository.existsByNameIgnoreCaseAndIdNot(name, w.getId());
        if (taken) throw new IllegalArgumentException("WORKER_NAME_TAKEN");
        w.setName(name);

        // A missing rate becomes zero, so an update that omits a rate resets it to 0 instead of
        // keeping the old value.
        w.setServiceRate(rate(req.serviceRate()));
        w.setGoodsRate(rate(req.goodsRate()));
        if (req.userId() != null) {
            // Must be a real login…
            if (userRepository.findById(req.userId()).isEmpty()) {
                throw new IllegalArgumentException("WORKER_USER_NOT_FOUND");
            }
            // …that isn't already attached to another ACTIVE worker.
            workerRepository.findFirstByUserIdAndActiveTrue(req.userId())
                    .filter(other -> !other.getId().equals(w.getId()))
                    .ifPresent(other -> { throw new IllegalArgumentException("WORKER_USER_TAKEN"); });
        }
        // This is assigned even when null, so an update without userId unlinks the login.
        w.setUserId(req.userId());

        // A null active leaves the flag unchanged; a new Worker keeps whatever default the entity
        // has.
        if (req.active() != null) w.setActive(req.active());
    }

    /**
     * Accepts 0 to 100 inclusive and rounds to three decimals. For example, 12.3456 becomes
     * 12.346, while -1 or 100.5 throws WORKER_RATE_RANGE.
     */
    private static BigDecimal rate(BigDecimal r) {
        if (r == null) return BigDecimal.ZERO;
        if (r.signum() < 0 || r.compareTo(HUNDRED) > 0) {
            throw new IllegalArgumentException("WORKER_RATE_RANGE");
        }
        return r.setScale(3, RoundingMode.HALF_UP);
    }

    // ===================================================================
    // Ledger — derived, never stored
    // ===================================================================

    /**
     * One row per worker: work, earned and paid over the period plus where
     * each stands right now.
     */
    @Transactional(readOnly = true)
    public List<SummaryRow> summary(LocalDate from, LocalDate to) {
        LocalDateTime start = from.atStartOfDay();
        // The end bound is midnight after `to`, so when from equals to the window covers that
        // whole day.
        LocalDateTime end = to.plusDays(1).atStartOfDay();

        Map<Long, Totals> period = totalsByWorker(start, end);
        // The balance column ignores the period: this window reaches far into the future so every
        // line and payment counts.
        Map<Long, Totals> allTime = totalsByWorker(BEGINNING, LocalDateTime.now().plusYears(100));

        List<SummaryRow> out = new ArrayList<>();
        for (Worker w : workerRepository.findAllByOrderByActiveDescNameAsc()) {
            // Defaults to empty Totals so a worker with no activity still gets a row of zeros.
            Totals p = period.getOrDefault(w.getId(), new Totals());
            Totals a = allTime.getOrDefault(w.getId(), new Totals());
            // A deactivated worker with nothing on either side is noise.
            if (!w.isActive() && p.lineCount == 0 && p.paid.signum() == 0
                    && a.balance().signum() == 0) continue;
            // lineCount is net of returns, and workTotal and earned already include negative
            // refund lines.
            out.add(new SummaryRow(
                    w.getId(), w.getName(), w.isActive(),
                    w.getServiceRate(), w.getGoodsRate(),
                    p.lineCount, money(p.workTotal), money(p.earned), money(p.paid),
                    money(a.balance())));
        }
        return out;
    }

    /**
     * One worker's statement for a date range: the work, every payment, and
     * the balance carried in from before the range.
     */
    @Transactional(readOnly = true)
    public Statement statement(Long workerId, LocalDate from, LocalDate to) {
        // The worker is fetched first, so an unknown id fails before any ledger query runs.
        Worker w = find(workerId);
        LocalDateTime start = from.atStartOfDay();
        LocalDateTime end = to.plusDays(1).atStartOfDay();

        // The opening balance is everything before the range begins.
        Totals before = totalsByWorker(BEGINNING, start)
                .getOrDefault(workerId, new Totals());

        List<StatementLine> lines = new ArrayList<>();
        BigDecimal workTotal = BigDecimal.ZERO;
        BigDecimal earned = BigDecimal.ZERO;
        // The repository returns every worker's lines in the window, and rows for other workers
        // are skipped here.
        for (Object[] row : workerRepository.findCommissionLines(
                DT_FMT.format(start), DT_FMT.format(end))) {
            // Row layout used here: 0 sale line id, 1 worker id, 2 sale id, 3 date, 5 name, 6
            // quantity. line() reads positions 4 and 7 to 10.
            Long wid = ((Number) row[1]).longValue();
            if (!wid.equals(workerId)) continue;
            Line l = line(row);
            // The sums stay unrounded, and money() rounds only the final totals, so rounding each
            // line cannot make the total drift.
            workTotal = workTotal.add(l.amount);
            earned = earned.add(l.commission);
            lines.add(new StatementLine(
                    ((Number) row[0]).longValue(),
                    ((Number) row[2]).longValue(),
                    toDateTime(row[3]),
                    l.type,
                    (String) row[5],
                    DbUtil.toDecimalOrZero(row[6]),
                    money(l.amount),
                    l.rate,
                    money(l.commission)));
        }

        List<StatementPayment> payments = new ArrayList<>();
        BigDecimal paid = BigDecimal.ZERO;
        // This reads the same payment source as totalsByWorker, so the paid figure here agrees
        // with the summary for the same window.
        for (Expense e : expenseRepository.findActiveWorkerPayments(start, end)) {
            if (!workerId.equals(e.getWorkerId())) continue;
            // Prefer the base amount; fall back to the amount when it's missing.
            BigDecimal base = e.getBaseAmount() != null ? e.getBaseAmount() : e.getAmount();
            paid = paid.add(base);
            payments.add(new StatementPayment(
                    e.getId(), e.getExpenseDate(), e.getAmount(),
                    e.getCurrencyMode(), money(base), e.getNotes()));
        }

        // Positive means commission earned before the range was not yet paid; negative means the
        // worker was paid ahead.
        BigDecimal opening = before.balance();
        // For example, an opening of 50, earned 20 and paid 30 give a closing balance of 40.
        BigDecimal closing = opening.add(earned).subtract(paid);
        return new Statement(toDto(w, usernames()), from, to,
                money(opening), money(workTotal), money(earned), money(paid), money(closing),
                lines, payments);
    }

    /**
     * Pays a worker. Recorded as a {@code WorkerPay} expense tagged to the
     * worker, which is what the ledger's paid side keys off.
     */
    @Transactional
    public ExpenseDto pay(Long workerId, PayRequest req, String username) {
        Worker w = find(workerId);
        // The amount is checked after find, so an unknown worker reports not-found even when the
        // amount is also bad.
        if (req == null || req.amount() == null || req.amount().signum() <= 0) {
            throw new IllegalArgumentException("Amount must be greater than zero.");
        }
        CreateExpenseRequest e = new CreateExpenseRequest();
        e.setCategory("WorkerPay");
        e.setWorkerId(w.getId());
        e.setAmount(req.amount());
        e.setCurrencyMode(req.currencyMode());
        e.setCurrencyRate(req.currencyRate());
        // Notes always start with the worker's name. For example, worker "Sam" with notes " tip "
        // gives "Sam — tip".
        String notes = (req.notes() == null || req.notes().isBlank())
                ? w.getName() : w.getName() + " — " + req.notes().trim();
        // The combined text is capped at 500 characters after the name is added, so a long note
        // loses its tail and keeps the name.
        e.setNotes(notes.length() > 500 ? notes.substring(0, 500) : notes);
        e.setExpenseDate(req.date());
        // Returns the created expense; the username goes to ExpenseService unchanged.
        return expenseService.create(e, username);
    }

    /**
     * Moves (or clears) one sale line's worker. The rate is re-read from the
     * worker's card: the goods rate for stock-tracked products, the service
     * rate otherwise.
     */
    @Transactional
    public void reassign(Long saleItemId, Long workerId) {
        SaleItem item = saleItemRepository.findById(saleItemId)
                .orElseThrow(() -> new ResourceNotFoundException("Sale line not found: " + saleItemId));
        // Clearing the worker also clears the rate, so an unassigned line keeps no leftover rate.
        if (workerId == null) {
            item.setWorkerId(null);
            item.setCommissionRate(null);
        } else {
            // An unknown id throws ResourceNotFoundException, while a known but inactive worker
            // gets the coded WORKER_NOT_FOUND.
            Worker w = find(workerId);
            if (!w.isActive()) throw new IllegalArgumentException("WORKER_NOT_FOUND");
            Product p = item.getProduct();
            // A line with no product counts as service work and takes the service rate.
            BigDecimal r = (p != null && p.isTrackStock()) ? w.getGoodsRate() : w.getServiceRate();
            item.setWorkerId(w.getId());
            // The rate is copied onto the line now, and a null rate on the card is stored as zero.
            item.setCommissionRate(r != null ? r : BigDecimal.ZERO);
        }
        saleItemRepository.save(item);
    }

    /**
     * One sale line with its commission worked out.
     * {@code amount} already carries the refund's sign.
     */
    static Line line(Object[] row) {
        String type = (String) row[4];
        BigDecimal linePriceQty = DbUtil.toDecimalOrZero(row[7]);
        BigDecimal subtotal = DbUtil.toDecimalOrZero(row[8]);
        BigDecimal base = DbUtil.toDecimalOrZero(row[9]);
        // A null rate column gives a zero commission rather than failing.
        BigDecimal rate = row[10] != null ? DbUtil.toDecimalOrZero(row[10]) : BigDecimal.ZERO;

        // base * (line price*qty / subtotal). With a zero subtotal fall back
        // to the line price so nothing divides by zero.
        BigDecimal amount = subtotal.signum() == 0
                ? linePriceQty
                : linePriceQty.multiply(base)
                              .divide(subtotal, 6, RoundingMode.HALF_UP);

        // A return or refund flips the sign, so the 27.000000 above becomes -27.000000 and its
        // commission turns negative too.
        if ("RETURN".equals(type) || "REFUND".equals(type)) {
            amount = amount.negate();
        }
        // With a rate of 10, an amount of 27 gives 27 × 10 / 100 = 2.700000. The result keeps six
        // decimals to match money().
        BigDecimal commission = amount.multiply(rate)
                .divide(HUNDRED, 6, RoundingMode.HALF_UP);
        return new Line(type, amount, rate, commission);
    }

    /** earned / paid / line count per worker over [start, end). */
    private Map<Long, Totals> totalsByWorker(LocalDateTime start, LocalDateTime end) {
        Map<Long, Totals> out = new LinkedHashMap<>();
        for (Object[] row : workerRepository.findCommissionLines(
                DT_FMT.format(start), DT_FMT.format(end))) {
            Long wid = ((Number) row[1]).longValue();
            Line l = line(row);
            Totals t = out.computeIfAbsent(wid, k -> new Totals());
            // A refund isn't work done — it takes a job back.
            t.lineCount += ("RETURN".equals(l.type) || "REFUND".equals(l.type)) ? -1 : 1;
            t.workTotal = t.workTotal.add(l.amount);
            t.earned = t.earned.add(l.commission);
        }
        for (Expense e : expenseRepository.findActiveWorkerPayments(start, end)) {
            // A worker who has payments but no lines in the window still gets an entry, which
            // gives a negative balance.
            Totals t = out.computeIfAbsent(e.getWorkerId(), k -> new Totals());
            t.paid = t.paid.add(e.getBaseAmount() != null ? e.getBaseAmount() : e.getAmount());
        }
        return out;
    }

    private Worker find(Long id) {
        return workerRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Worker not found: " + id));
    }

    /**
     * Loads every user on each call, and is used by list, create, update and statement.
     */
    private Map<Long, String> usernames() {
        Map<Long, String> m = new LinkedHashMap<>();
        userRepository.findAll().forEach(u -> m.put(u.getId(), u.getUsername()));
        return m;
    }

    /**
     * The username is null when the worker is unlinked or the linked id is missing from the map.
     */
    private static WorkerDto toDto(Worker w, Map<Long, String> usernames) {
        return new WorkerDto(
                w.getId(), w.getName(), w.getServiceRate(), w.getGoodsRate(),
                w.getUserId(), w.getUserId() != null ? usernames.get(w.getUserId()) : null,
                w.isActive());
    }

    private static BigDecimal money(BigDecimal v) {
        // Rounds to six decimals, the precision line() divides to, and turns null into zero.
        return v == null ? BigDecimal.ZERO : v.setScale(6, RoundingMode.HALF_UP);
    }

    /**
     * A DATETIME column can come back as a {@link Timestamp}, a
     * {@link LocalDateTime}, or its string form. Normalise here so callers
     * never depend on which.
     */
    private static LocalDateTime toDateTime(Object v) {
        if (v == null) return null;
        if (v instanceof LocalDateTime ldt) return ldt;
        // Both object forms are converted directly, with no time-zone shift.
        if (v instanceof Timestamp ts) return ts.toLocalDateTime();
        // Text form: "yyyy-MM-dd HH:mm:ss[.fffffffff]" or "yyyy-MM-ddTHH:mm:ss[.f]".
        String s = v.toString().replace('T', ' ');
        // Cutting to 19 characters drops fractional seconds and anything after them.
        if (s.length() > 19) s = s.substring(0, 19);
        // "yyyy-MM-dd HH:mm" is 16 characters long, so seconds are added to fit DT_FMT.
        if (s.length() == 16) s = s + ":00"; // minute precision
        try { return LocalDateTime.parse(s, DT_FMT); } catch (Exception ignored) { }
        // Reached only when the text parse fails; an all-digit value is read as epoch milliseconds
        // in the server's default zone.
        try { // epoch millis
            return LocalDateTime.ofInstant(
                    Instant.ofEpochMilli(Long.parseLong(v.toString())),
                    ZoneId.systemDefault());
        } catch (Exception ignored) { }
        // A value that cannot be parsed gives a statement line with a null date instead of an
        // error.
        return null;
    }

    // ===================================================================
    // DTOs
    // ===================================================================

    public record WorkerDto(Long id, String name, BigDecimal serviceRate,
                            BigDecimal goodsRate, Long userId, String username,
                            boolean active) {}

    /** The picker view of a worker: no rates, and the caller's own card marked. */
    public record PickerWorkerDto(Long id, String name, boolean mine) {}

    /**
     * Built by logins() from every user, sorted by username.
     */
    public record LoginDto(Long id, String username) {}

    public record SaveWorkerRequest(String name, BigDecimal serviceRate, BigDecimal goodsRate,
                                     Long userId, Boolean active) {}

    public record PayRequest(BigDecimal amount, String currencyMode,
                             BigDecimal currencyRate, String notes, LocalDateTime date) {}

    /**
     * A null workerId tells reassign to clear the line's worker.
     */
    public record ReassignRequest(Long workerId) {}

    /**
     * lineCount, workTotal, earned and paid cover the requested period, while balance covers all
     * time.
     */
    public record SummaryRow(Long workerId, String name, boolean active,
                             BigDecimal serviceRate, BigDecimal goodsRate,
                             int lineCount, BigDecimal workTotal, BigDecimal earned,
                             BigDecimal paid, BigDecimal balance) {}

    /**
     * amount and commission are negative for return and refund lines.
     */
    public record StatementLine(Long saleItemId, Long saleId, LocalDateTime date, String type,
                                 String name, BigDecimal quantity, BigDecimal amount,
                                 BigDecimal rate, BigDecimal commission) {}

    /**
     * amount and currencyMode are stored as entered, and baseAmount is the value counted toward
     * paid.
     */
    public record StatementPayment(Long expenseId, LocalDateTime date, BigDecimal amount,
                                    String currencyMode, BigDecimal baseAmount, String notes) {}

    /**
     * closingBalance equals openingBalance plus earned minus paid, each rounded to six decimals.
     */
    public record Statement(WorkerDto worker, LocalDate from, LocalDate to,
                             BigDecimal openingBalance, BigDecimal workTotal, BigDecimal earned,
                             BigDecimal paid, BigDecimal closingBalance,
                             List<StatementLine> lines, List<StatementPayment> payments) {}

    /** Mutable accumulator — records are immutable, this one has to fill up. */
    private static final class Totals {
        /**
         * Net count that can fall below zero when returns outnumber sales in a window.
         */
        int lineCount;
        BigDecimal workTotal = BigDecimal.ZERO;
        BigDecimal earned = BigDecimal.ZERO;
        BigDecimal paid = BigDecimal.ZERO;
        /**
         * Positive means commission is still owed to the worker; negative means they have been
         * paid ahead.
         */
        BigDecimal balance() { return earned.subtract(paid); }
    }

    /**
     * amount and commission carry six decimals unrounded, and rate is the raw stored percent.
     */
    record Line(String type, BigDecimal amount, BigDecimal rate, BigDecimal commission) {}
}
