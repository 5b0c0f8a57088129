/*
 * Manages business partners (shareholders), their ownership percentages and their capital
 * transactions, and works out how much profit is still available to withdraw. Ownership is stored
 * as dated periods, and the period with no end date is the current one; currentPercentage reads
 * it, and the roster check, the sole-owner check, the split order and every DTO all depend on it.
 * A newly recorded transaction is saved and then announced by publishing a
 * ShareholderTransactionPostedEvent carrying its ID. Cancelling or editing a transaction calls
 * AccountingService directly to reverse, or reverse and re-post, its entries. updateRoster
 * validates the full projected roster before it saves anything, and then applyOwnershipPercentage
 * writes the period rows.
 */
package com.landabex.accounting.service.impl;

import com.landabex.accounting.dto.AvailableToWithdrawBreakdown;
import com.landabex.accounting.dto.ShareholderDto;
import com.landabex.accounting.dto.ShareholderOwnershipPeriodDto;
import com.landabex.accounting.dto.ShareholderRosterItemDto;
import com.landabex.accounting.dto.ShareholderTransactionDto;
import com.landabex.accounting.dto.ShareholderTransactionRequest;
import com.landabex.accounting.dto.UpdateShareholderTransactionRequest;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.entity.ShareholderOwnershipPeriod;
import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.event.ShareholderTransactionPostedEvent;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.ShareholderOwnershipPeriodRepository;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.accounting.service.AccountingService;
import com.landabex.accounting.service.ShareholderService;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.entity.Shift;
import com.landabex.backend.entity.User;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.ShiftRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.service.DashboardService;
import com.landabex.backend.service.MoneyConversionService;
import com.landabex.backend.util.DbUtil;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ShareholderServiceImpl implements ShareholderService {

    private final ShareholderRepository shareholderRepository;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    /**
     * Read only in toDto, to sum a shareholder's journal lines into a base-currency capital
     * balance.
     */
    private final JournalEntryLineRepository lineRepository;
    private final MoneyConversionService moneyConversionService;
    private final AccountingService accountingService;
    /**
     * Receives a posted event for each newly saved transaction; cancel and edit go through
     * accountingService instead.
     */
    private final org.springframework.context.ApplicationEventPublisher eventPublisher;
    private final UserRepository userRepository;
    private final ShiftRepository shiftRepository;
    /**
     * Decides whether transactions are linked to shifts, and supplies the base currency passed to
     * the native-balance query.
     */
    private final PackagedClientFeatures clientFeatures;
    /**
     * Holds the dated ownership periods; the row whose validTo is null is the shareholder's
     * current percentage.
     */
    private final ShareholderOwnershipPeriodRepository ownershipPeriodRepository;
    private final DashboardService dashboardService;
    /**
     * Together with stockAdjustmentRepository, used only by getAvailableToWithdrawBreakdown;
     * auditService is used only by editTransaction.
     */
    private final com.landabex.backend.repository.ExpenseRepository expenseRepository;
    private final com.landabex.backend.service.AuditService auditService;
    private final com.landabex.backend.repository.StockAdjustmentRepository stockAdjustmentRepository;

    @Override
    @Transactional(readOnly = true)
    public List<ShareholderDto> getAll() {
        // Each toDto call makes three repository reads for one shareholder (journal sum, native
        // breakdown, current period), so the cost grows with the roster size.
        return shareholderRepository.findAllByOrderByName().stream()
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    /**
     * Precondition: there is at most one active shareholder, and if there is one it holds exactly
     * 100%. Inactive shareholders are ignored when counting.
     */
    @Override
    @Transactional
    public ShareholderDto getOrCreateDefaultOwner() {
        // Reuse the sole active shareholder, provided it owns 100%.
        List<Shareholder> active = shareholderRepository.findAllByOrderByName().stream()
                .filter(Shareholder::isActive)
                .toList();
        // Two or more active partners make a single default owner meaningless, so the call fails
        // instead of choosing one.
        if (active.size() > 1) {
            throw new IllegalStateException("This business has " + active.size()
                    + " active partners on record — use the Shareholders page to manage withdrawals, not Withdraw Profit.");
        }
        if (active.size() == 1) {
            Shareholder sole = active.get(0);
            BigDecimal pct = currentPercentage(sole.getId());
            // compareTo ignores scale, so 100.00 passes while 99.5 fails; a sole partner with no
            // open period reads as 0 and is also rejected.
            if (pct.compareTo(BigDecimal.valueOf(100)) != 0) {
                throw new IllegalStateException("This business's sole active partner owns " + pct
                        + "%, not 100% — use the Shareholders page instead.");
            }
            return toDto(sole);
        }

        // No active shareholders: seed a default owner holding 100%.
        ShareholderRosterItemDto seed = new ShareholderRosterItemDto();
        // The seed row has no ID, so updateRoster creates a new shareholder for it.
        seed.setName("المالك");
        seed.setOwnershipPercentage(BigDecimal.valueOf(100));
        seed.setActive(true);
        // Every existing shareholder is inactive here, so none adds to the active total. The
        // seed's 100 makes the projected total exactly 100, the check passes, and the single
        // returned DTO is the new owner with its generated ID.
        return updateRoster(List.of(seed)).get(0);
    }

    @Override
    @Transactional(readOnly = true)
    public java.math.BigDecimal getAvailableToWithdraw() {
        // Returns only the final figure of the breakdown.
        return getAvailableToWithdrawBreakdown().available();
    }

    /**
     * Example: net profit 10,000, WITHDRAWAL total 3,000, legacy 500, goods 200 gives available =
     * 10,000 − 3,700 = 6,300. The result is not clamped, so it is negative when more has been
     * taken out than earned.
     */
    @Override
    public AvailableToWithdrawBreakdown getAvailableToWithdrawBreakdown() {
        //   Available = Net Profit (all time)
        //             − Partner Drawings (WITHDRAWAL transactions)
        //             − Legacy personal-withdrawal expenses
        //             − Owner goods withdrawals
        BigDecimal netProfit = dashboardService.getNetProfitAllTimeBase();

        // Only the WITHDRAWAL type is summed here; contributions and retained-earnings allocations
        // do not reduce the figure.
        BigDecimal totalWithdrawn = shareholderTransactionRepository.sumBaseAmountByType(ShareholderTransaction.Type.WITHDRAWAL);
        BigDecimal legacyPersonalWithdrawals = expenseRepository.sumAllPersonalWithdrawals();
        BigDecimal goodsWithdrawals = stockAdjustmentRepository.calculateOwnerGoodsWithdrawalsAllTime();

        // Any of the three sums may come back null, for example when there is nothing to sum, so
        // each is treated as zero; netProfit is used as returned.
        BigDecimal withdrawals = totalWithdrawn != null ? totalWithdrawn : BigDecimal.ZERO;
        BigDecimal legacy = legacyPersonalWithdrawals != null ? legacyPersonalWithdrawals : BigDecimal.ZERO;
        BigDecimal goods = goodsWithdrawals != null ? goodsWithdrawals : BigDecimal.ZERO;

        BigDecimal totalTakenOut = withdrawals.add(legacy).add(goods);
        return new AvailableToWithdrawBreakdown(netProfit, withdrawals, legacy, goods, netProfit.subtract(totalTakenOut));
    }

    @Override
    @Transactional
    public List<ShareholderDto> updateRoster(List<ShareholderRosterItemDto> roster) {
        // The payload may cover only part of the roster. Validate against the projected
        // full-roster total: rows in the payload take their posted percentage, untouched
        // rows keep their current one.
        Set<Long> payloadIds = roster.stream()
                .map(ShareholderRosterItemDto::getId)
                .filter(java.util.Objects::nonNull)
                .collect(Collectors.toSet());

        // Loads every shareholder, inactive ones included. New payload rows have a null ID and
        // never match, so every existing row not named in the payload counts as untouched.
        List<Shareholder> untouched = shareholderRepository.findAll().stream()
                .filter(s -> !payloadIds.contains(s.getId()))
                .toList();
        // Only active rows count toward the 100% check.
        BigDecimal untouchedActiveTotal = untouched.stream()
                .filter(Shareholder::isActive)
                .map(s -> currentPercentage(s.getId()))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Inactive payload rows and rows with a null percentage add nothing here; a null
        // percentage is rejected later by applyOwnershipPercentage.
        BigDecimal payloadActiveTotal = roster.stream()
                .filter(ShareholderRosterItemDto::isActive)
                .map(ShareholderRosterItemDto::getOwnershipPercentage)
                .filter(java.util.Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Example: A (active, 60) and B (active, 40) exist; the payload updates B to 30 and adds C
        // at 10. Untouched A gives 60, the payload gives 40, the projection is 100, and the call
        // is accepted.
        BigDecimal projectedActiveTotal = untouchedActiveTotal.add(payloadActiveTotal);
        // The check is skipped only when no shareholder exists and the payload is empty. An empty
        // payload over an existing roster still requires the current active total to be 100.
        boolean projectedRosterNonEmpty = !untouched.isEmpty() || !roster.isEmpty();
        // compareTo ignores scale, so a total of 100.00 counts as 100.
        if (projectedRosterNonEmpty && projectedActiveTotal.compareTo(BigDecimal.valueOf(100)) != 0) {
            throw new IllegalArgumentException("Active shareholders' ownership percentages must sum to exactly 100 across the full roster (got "
                    + projectedActiveTotal + ")");
        }

        List<Shareholder> saved = new java.util.ArrayList<>();
        // Rows are handled in payload order. An unknown ID stops the loop part-way, and the
        // IllegalArgumentException for a missing percentage is unchecked, so Spring rolls back the
        // saves already made in this call.
        for (ShareholderRosterItemDto item : roster) {
            Shareholder sh = item.getId() != null
                    ? shareholderRepository.findById(item.getId())
                    .orElseThrow(() -> new ResourceNotFoundException("Shareholder not found: " + item.getId()))
                    : new Shareholder();
            sh.setName(item.getName());
            sh.setActive(item.isActive());
            // The save comes first so a new shareholder has an ID before its ownership period is
            // looked up and linked to it.
            Shareholder savedShareholder = shareholderRepository.save(sh);
            applyOwnershipPercentage(savedShareholder, item.getOwnershipPercentage());
            saved.add(savedShareholder);
        }
        // Only the payload rows are returned, in payload order; untouched shareholders are not
        // included.
        return saved.stream().map(this::toDto).collect(Collectors.toList());
    }

    /**
     * Compares the newly-submitted percentage against the open ownership period's
     * current value:
     * <ul>
     *   <li>No open period yet → create one starting today.</li>
     *   <li>Percentage unchanged → leave the open period untouched.</li>
     *   <li>Percentage changed, open period started <em>earlier than today</em> →
     *       close it and open a fresh one dated today, so the prior rate stays
     *       effective for past dates.</li>
     *   <li>Percentage changed, open period was <em>also dated today</em> → just
     *       update it in place instead of stacking several periods on one day.</li>
     * </ul>
     */
    private void applyOwnershipPercentage(Shareholder shareholder, BigDecimal newPercentage) {
        // Inactive rows also pass through here, so they keep an open period with their submitted
        // percentage.
        if (newPercentage == null) {
            throw new IllegalArgumentException("Ownership percentage is required for shareholder " + shareholder.getId());
        }
        // LocalDate.now() uses the JVM's default time zone, so "today" follows the server's clock.
        LocalDate today = LocalDate.now();
        // At most one open period is expected per shareholder; it is the row that
        // currentPercentage also reads.
        Optional<ShareholderOwnershipPeriod> current = ownershipPeriodRepository.findByShareholder_IdAndValidToIsNull(shareholder.getId());
        if (current.isEmpty()) {
            ShareholderOwnershipPeriod period = new ShareholderOwnershipPeriod();
            period.setShareholder(shareholder);
            period.setOwnershipPercentage(newPercentage);
            period.setValidFrom(today);
            ownershipPeriodRepository.save(period);
            return;
        }
        ShareholderOwnershipPeriod open = current.get();
        // compareTo ignores scale, so resubmitting 50.00 over an open 50 writes nothing.
        if (open.getOwnershipPercentage().compareTo(newPercentage) == 0) {
            return; // unchanged — not a real ownership change
        }
        if (open.getValidFrom().isEqual(today)) {
            // Already represents "today" — overwrite in place instead of stacking a
            // second period for the same effective date.
            open.setOwnershipPercentage(newPercentage);
            ownershipPeriodRepository.save(open);
            return;
        }
        // Example: an open period of 40 began on an earlier date and 45 arrives. The old row gets
        // validTo = today and a new row of 45 starts today, so both rows carry today's date at the
        // boundary.
        open.setValidTo(today);
        ownershipPeriodRepository.save(open);

        ShareholderOwnershipPeriod next = new ShareholderOwnershipPeriod();
        next.setShareholder(shareholder);
        next.setOwnershipPercentage(newPercentage);
        next.setValidFrom(today);
        ownershipPeriodRepository.save(next);
    }

    /**
     * Zero when there is no open period. Such a shareholder adds nothing to roster totals, fails
     * the sole-owner check and sorts last in a split.
     */
    private BigDecimal currentPercentage(Long shareholderId) {
        return ownershipPeriodRepository.findByShareholder_IdAndValidToIsNull(shareholderId)
                .map(ShareholderOwnershipPeriod::getOwnershipPercentage)
                .orElse(BigDecimal.ZERO);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ShareholderOwnershipPeriodDto> getOwnershipHistory(Long shareholderId) {
        // Closed periods are included, newest validFrom first.
        return ownershipPeriodRepository.findAllByShareholder_IdOrderByValidFromDesc(shareholderId).stream()
                .map(p -> new ShareholderOwnershipPeriodDto(p.getId(), p.getOwnershipPercentage(), p.getValidFrom(), p.getValidTo()))
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ShareholderTransactionDto> findCashMovingTransactionsInRange(LocalDate from, LocalDate to, boolean includeCancelled) {
        // The flag only chooses between the two repository queries; which rows count as
        // cash-moving is decided inside those queries.
        List<ShareholderTransaction> rows = includeCancelled
                ? shareholderTransactionRepository.findCashMovingInRangeIncludingCancelled(from, to)
                : shareholderTransactionRepository.findCashMovingInRange(from, to);
        return rows.stream().map(this::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public ShareholderTransactionDto recordContribution(
            Long shareholderId, ShareholderTransactionRequest request, String username) {
        // Same path as recordWithdrawal; only the stored type differs.
        return record(shareholderId, request, ShareholderTransaction.Type.CONTRIBUTION, username);
    }

    @Override
    @Transactional
    public ShareholderTransactionDto recordWithdrawal(
            Long shareholderId, ShareholderTransactionRequest request, String username) {
        // Each recorded WITHDRAWAL feeds the withdrawn total in getAvailableToWithdrawBreakdown.
        return record(shareholderId, request, ShareholderTransaction.Type.WITHDRAWAL, username);
    }

    @Override
    @Transactional
    public List<ShareholderTransactionDto> recordSplitWithdrawal(ShareholderTransactionRequest request, String username) {
        // Validated before any lookup, so a bad amount fails without touching the database.
        if (request.getAmount() == null || request.getAmount().signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        // Only active shareholders share a split. Their percentages are not checked against 100
        // here; any gap or excess ends up in the leftover given to the first share.
        List<Shareholder> active = shareholderRepository.findAllByActiveTrueOrderByName();
        if (active.isEmpty()) {
            throw new IllegalStateException("There are no active partners to split a withdrawal across.");
        }
        // The user is needed only to find the user's open shift in linkActiveShift.
        User user = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));

        // Split by each partner's current percentage, highest percentage first, then by ID.
        List<Shareholder> ordered = active.stream()
                .sorted(Comparator.comparing((Shareholder s) -> currentPercentage(s.getId())).reversed()
                        .thenComparing(Shareholder::getId))
                .toList();
        // Percentages are re-read in the sorted order so that index i matches ordered.get(i) in
        // both split lists.
        List<BigDecimal> percentages = ordered.stream()
                .map(s -> currentPercentage(s.getId()))
                .toList();

        BigDecimal totalNative = request.getAmount();
        // The total is converted to base once and that figure is split, so the base shares add up
        // exactly to the converted total rather than to a sum of separately converted shares.
        BigDecimal totalBase = moneyConversionService.toBaseAmount(totalNative,
                request.getCurrencyMode(), request.getCurrencyRate());

        // Native and base amounts are split independently; each list sums back to its total.
        List<BigDecimal> nativeSplits = splitByPercentage(totalNative, percentages);
        List<BigDecimal> baseSplits = splitByPercentage(totalBase, percentages);

        LocalDate transactionDate = request.getTransactionDate() != null
                ? request.getTransactionDate() : LocalDate.now();

        List<ShareholderTransactionDto> results = new java.util.ArrayList<>();
        for (int i = 0; i < ordered.size(); i++) {
            BigDecimal nativeShare = nativeSplits.get(i);
            // Shares are rounded down, so a partner with 0% or a very small percentage can get
            // zero and is skipped. The returned list can then be shorter than the active roster.
            // The skip is decided on the native share only.
            if (nativeShare.signum() <= 0) {
                // No row is recorded for a zero or negative share.
                continue;
            }
            ShareholderTransaction tx = new ShareholderTransaction();
            tx.setShareholder(ordered.get(i));
            tx.setType(ShareholderTransaction.Type.WITHDRAWAL);
            tx.setTotalAmount(nativeShare);
            tx.setBaseAmount(baseSplits.get(i));
            tx.setCurrencyMode(request.getCurrencyMode());
            tx.setCurrencyRate(request.getCurrencyRate());
            tx.setTransactionDate(transactionDate);
            tx.setNotes(request.getNotes());
            // Every row is linked by the same rules, so all of them end up on the same shift, or
            // all on none.
            linkActiveShift(tx, request.getShiftId(), user.getId(), transactionDate);
            ShareholderTransaction saved = shareholderTransactionRepository.save(tx);
            // One event per saved row, each carrying that row's own ID.
            eventPublisher.publishEvent(new ShareholderTransactionPostedEvent(this, saved.getId()));
            results.add(toDto(saved));
        }
        return results;
    }

    /**
     * Splits {@code total} across {@code percentages}: every share is rounded DOWN
     * to 4 decimal places, then the signed leftover is added to the first share
     * (the highest-percentage partner, since callers sort highest-first), so the
     * returned list always sums back to exactly {@code total}.
     */
    private List<BigDecimal> splitByPercentage(BigDecimal total, List<BigDecimal> percentages) {
        List<BigDecimal> shares = new java.util.ArrayList<>();
        BigDecimal runningSum = BigDecimal.ZERO;
        for (BigDecimal pct : percentages) {
            // Example: a total of 10 at 33.3334, 33.3333 and 33.3333 gives 3.3333 three times
            // (each 3.33334 or 3.33333 cut down). They sum to 9.9999, so the 0.0001 remainder
            // makes the first share 3.3334.
            BigDecimal share = total.multiply(pct).divide(BigDecimal.valueOf(100), 4, java.math.RoundingMode.DOWN);
            shares.add(share);
            runningSum = runningSum.add(share);
        }
        // The remainder can be of either sign.
        BigDecimal remainder = total.subtract(runningSum);
        // With full 100% coverage, rounding down makes the remainder non-negative. It turns
        // negative only when the percentages sum to more than 100. An empty percentage list
        // returns an empty list and the total is not placed anywhere.
        if (remainder.signum() != 0 && !shares.isEmpty()) {
            shares.set(0, shares.get(0).add(remainder));
        }
        return shares;
    }

    @Override
    @Transactional
    public ShareholderTransactionDto recordRetainedEarningsAllocation(
            Long shareholderId, ShareholderTransactionRequest request, String username) {
        // Unlike record, no user is looked up and no shift is linked; the row stores only
        // shareholder, amounts, currency, date and notes.
        if (request.getAmount() == null || request.getAmount().signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        Shareholder shareholder = shareholderRepository.findById(shareholderId)
                .orElseThrow(() -> new ResourceNotFoundException("Shareholder not found: " + shareholderId));
        BigDecimal baseAmount = moneyConversionService.toBaseAmount(
                request.getAmount(), request.getCurrencyMode(), request.getCurrencyRate());

        ShareholderTransaction tx = new ShareholderTransaction();
        tx.setShareholder(shareholder);
        tx.setType(ShareholderTransaction.Type.RETAINED_EARNINGS_ALLOCATION);
        tx.setTotalAmount(request.getAmount());
        tx.setBaseAmount(baseAmount);
        tx.setCurrencyMode(request.getCurrencyMode());
        tx.setCurrencyRate(request.getCurrencyRate());
        tx.setTransactionDate(request.getTransactionDate() != null ? request.getTransactionDate() : LocalDate.now());
        tx.setNotes(request.getNotes());
        ShareholderTransaction saved = shareholderTransactionRepository.save(tx);
        // Like the other new transactions, this one is announced by an event rather than a direct
        // accounting call.
        eventPublisher.publishEvent(new ShareholderTransactionPostedEvent(this, saved.getId()));
        return toDto(saved);
    }

    private ShareholderTransactionDto record(
            Long shareholderId, ShareholderTransactionRequest request, ShareholderTransaction.Type type, String username) {
        // Checks run in this order: amount, then shareholder, then user; conversion to base
        // happens only after all three pass.
        if (request.getAmount() == null || request.getAmount().signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        Shareholder shareholder = shareholderRepository.findById(shareholderId)
                .orElseThrow(() -> new ResourceNotFoundException("Shareholder not found: " + shareholderId));
        User user = userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));
        BigDecimal baseAmount = moneyConversionService.toBaseAmount(
                request.getAmount(), request.getCurrencyMode(), request.getCurrencyRate());

        ShareholderTransaction tx = new ShareholderTransaction();
        tx.setShareholder(shareholder);
        tx.setType(type);
        tx.setTotalAmount(request.getAmount());
        tx.setBaseAmount(baseAmount);
        tx.setCurrencyMode(request.getCurrencyMode());
        tx.setCurrencyRate(request.getCurrencyRate());
        // A missing date defaults to today before it is passed to linkActiveShift, so an undated
        // request can still pick up the user's open shift.
        tx.setTransactionDate(request.getTransactionDate() != null ? request.getTransactionDate() : LocalDate.now());
        tx.setNotes(request.getNotes());
        linkActiveShift(tx, request.getShiftId(), user.getId(), tx.getTransactionDate());
        ShareholderTransaction saved = shareholderTransactionRepository.save(tx);
        eventPublisher.publishEvent(new ShareholderTransactionPostedEvent(this, saved.getId()));
        return toDto(saved);
    }

    /** Links the transaction to the requested shift if one is given; otherwise, for a
     *  transaction dated today, to the requesting user's own open shift. No-op when
     *  shifts are disabled. */
    private void linkActiveShift(ShareholderTransaction tx, Long requestedShiftId, Long userId, LocalDate transactionDate) {
        // When the feature is off, the shift stays unset even if a shift ID was requested.
        if (!clientFeatures.isShiftsEnabled()) return;
        if (requestedShiftId != null) {
            // A requested shift is used whatever its date, status or owner. An unknown ID leaves
            // the transaction unlinked without an error.
            shiftRepository.findById(requestedShiftId).ifPresent(tx::setShift);
            return;
        }
        // Backdated and future-dated transactions are never given the user's current shift
        // automatically.
        if (!LocalDate.now().equals(transactionDate)) return;
        shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(userId, Shift.ShiftStatus.OPEN)
                .ifPresent(tx::setShift);
    }

    @Override
    @Transactional
    public ShareholderTransactionDto cancelTransaction(Long shareholderId, Long transactionId, String reason) {
        // A blank reason is rejected before any lookup.
        if (reason == null || reason.isBlank()) {
            throw new IllegalArgumentException("A reason is required to cancel a shareholder transaction.");
        }
        ShareholderTransaction tx = shareholderTransactionRepository.findById(transactionId)
                .orElseThrow(() -> new ResourceNotFoundException("Shareholder transaction not found: " + transactionId));
        // The shareholder ID from the request must match the transaction's current owner, so a
        // transaction cannot be cancelled through another partner's ID.
        if (!tx.getShareholder().getId().equals(shareholderId)) {
            throw new IllegalArgumentException(
                    "Transaction " + transactionId + " does not belong to shareholder " + shareholderId);
        }
        // Rejecting a second cancel means this method asks for a reversal at most once per
        // transaction.
        if (tx.getStatus() == ShareholderTransaction.Status.CANCELLED) {
            throw new IllegalStateException("This transaction is already cancelled.");
        }
        // The row is marked cancelled and saved first; the reversal then uses the saved ID and
        // type.
        tx.setStatus(ShareholderTransaction.Status.CANCELLED);
        tx.setCancelReason(reason);
        tx.setCancelledAt(java.time.LocalDateTime.now());
        ShareholderTransaction saved = shareholderTransactionRepository.save(tx);
        accountingService.reverseShareholderTransaction(saved.getId(), saved.getType());
        return toDto(saved);
    }

    @Override
    @Transactional
    public ShareholderTransactionDto editTransaction(
            Long shareholderId, Long transactionId, UpdateShareholderTransactionRequest request, String username) {
        // The ownership and cancelled checks come before the request's fields are validated, so a
        // cancelled transaction fails with the cancel error even when the amount is also invalid.
        ShareholderTransaction tx = shareholderTransactionRepository.findById(transactionId)
                .orElseThrow(() -> new ResourceNotFoundException("Shareholder transaction not found: " + transactionId));
        if (!tx.getShareholder().getId().equals(shareholderId)) {
            throw new IllegalArgumentException(
                    "Transaction " + transactionId + " does not currently belong to shareholder " + shareholderId);
        }
        if (tx.getStatus() == ShareholderTransaction.Status.CANCELLED) {
            throw new IllegalStateException("Cannot edit a cancelled transaction.");
        }
        if (request.getAmount() == null || request.getAmount().signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        // The edit can move the transaction to another shareholder, so a target ID is always
        // required, even when it stays the same.
        if (request.getShareholderId() == null) {
            throw new IllegalArgumentException("shareholderId is required");
        }
        Shareholder newShareholder = shareholderRepository.findById(request.getShareholderId())
                .orElseThrow(() -> new ResourceNotFoundException("Shareholder not found: " + request.getShareholderId()));
        BigDecimal baseAmount = moneyConversionService.toBaseAmount(
                request.getAmount(), request.getCurrencyMode(), request.getCurrencyRate());

        // Updated in place; the previous values go into the audit snapshot.
        Long oldShareholderId = tx.getShareholder().getId();
        String oldShareholderName = tx.getShareholder().getName();
        BigDecimal oldAmount = tx.getTotalAmount();
        String oldCurrencyMode = tx.getCurrencyMode();
        String oldNotes = tx.getNotes();

        // Type and transaction date are never changed by an edit; only shareholder, amounts,
        // currency and notes are replaced.
        tx.setShareholder(newShareholder);
        tx.setTotalAmount(request.getAmount());
        tx.setBaseAmount(baseAmount);
        tx.setCurrencyMode(request.getCurrencyMode());
        tx.setCurrencyRate(request.getCurrencyRate());
        tx.setNotes(request.getNotes());
        ShareholderTransaction saved = shareholderTransactionRepository.save(tx);

        // The snapshot records shareholder, native amount, currency mode and notes on both sides;
        // base amount and rate are not included.
        Map<String, Object> snapshot = new HashMap<>();
        snapshot.put("oldShareholderId", oldShareholderId);
        snapshot.put("oldShareholderName", oldShareholderName);
        snapshot.put("oldAmount", oldAmount);
        snapshot.put("oldCurrencyMode", oldCurrencyMode);
        snapshot.put("oldNotes", oldNotes);
        snapshot.put("newShareholderId", newShareholder.getId());
        snapshot.put("newShareholderName", newShareholder.getName());
        snapshot.put("newAmount", saved.getTotalAmount());
        snapshot.put("newCurrencyMode", saved.getCurrencyMode());
        snapshot.put("newNotes", saved.getNotes());
        auditService.recordWithSnapshot("ShareholderTransaction", saved.getId(), "SHAREHOLDER_TX_EDIT", snapshot);

        // Reversal is called before re-journalising, and both use the saved ID after the new
        // values were written.
        accountingService.reverseShareholderTransaction(saved.getId(), saved.getType());
        accountingService.journaliseShareholderTransaction(saved.getId());
        return toDto(saved);
    }

    /**
     * Capital balance comes from journal lines in base currency, while the native balance comes
     * from the transaction rows themselves.
     */
    private ShareholderDto toDto(Shareholder s) {
        // Balance before tomorrow, so lines dated today are included.
        BigDecimal capitalBalance = lineRepository.sumShareholderNetBefore(s.getId(), java.time.LocalDate.now().plusDays(1));
        NativeCapitalBalance nativeBalance = resolveNativeCapitalBalance(s.getId());
        return new ShareholderDto(s.getId(), s.getName(), currentPercentage(s.getId()), s.isActive(),
                capitalBalance, nativeBalance.amount(), nativeBalance.currencyMode(), nativeBalance.mixed());
    }

    /** The shareholder's capital balance in its native currency mode, from
     *  {@link ShareholderTransactionRepository#computeNativeCapitalBalanceBreakdownForShareholder}.
     *  NONE when there are no rows or the single balance is zero; marked mixed when
     *  more than one currency mode is involved. */
    private NativeCapitalBalance resolveNativeCapitalBalance(Long shareholderId) {
        // Each row is read as [currency mode, amount], one row per currency mode, as the casts
        // below show.
        List<Object[]> rows = shareholderTransactionRepository
                .computeNativeCapitalBalanceBreakdownForShareholder(shareholderId, clientFeatures.getBaseCurrency());
        if (rows.isEmpty()) {
            return NativeCapitalBalance.NONE;
        }
        if (rows.size() == 1) {
            Object[] row = rows.get(0);
            // A null amount becomes zero, so a single all-zero row is reported as NONE rather than
            // as a zero balance.
            BigDecimal amount = DbUtil.toDecimalOrZero(row[1]);
            return amount.signum() == 0
                    ? NativeCapitalBalance.NONE
                    : new NativeCapitalBalance(amount, (String) row[0], false);
        }
        // Two or more rows always count as mixed, with amount and mode left null, even if some of
        // those rows are zero.
        return new NativeCapitalBalance(null, null, true);
    }

    /** Native capital balance for {@link ShareholderDto}; amount/currencyMode are null
     *  when there is nothing to show or the balance is mixed. */
    private record NativeCapitalBalance(BigDecimal amount, String currencyMode, boolean mixed) {
        /**
         * A shared instance for "nothing to show"; mixed is false, unlike the mixed case, which
         * also has null fields.
         */
        static final NativeCapitalBalance NONE = new NativeCapitalBalance(null, null, false);
    }

    private ShareholderTransactionDto toDto(ShareholderTransaction tx) {
        // Type and status are sent as enum names, and the shareholder appears only as its ID.
        return new ShareholderTransactionDto(tx.getId(), tx.getShareholder().getId(), tx.getType().name(),
                tx.getBaseAmount(), tx.getTotalAmount(), tx.getCurrencyMode(), tx.getTransactionDate(), tx.getNotes(),
                tx.getStatus().name(), tx.getCreatedAt(), tx.getCancelReason(), tx.getCancelledAt());
    }
}
