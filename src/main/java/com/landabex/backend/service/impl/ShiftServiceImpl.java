/*
 * Manages cash-register shifts for users. openShift allows one open shift per user and stores
 * starting cash in the base currency. closeShift works out expected cash from per-shift repository
 * sums, records the counted cash and the gap between them, and marks the shift CLOSED. The read
 * methods map shifts to DTOs. getShiftDetail loads the shift's sales, purchases and expenses and
 * computes the totals from them in memory.
 */
package com.landabex.backend.service.impl;

import com.landabex.accounting.entity.ShareholderTransaction;
import com.landabex.accounting.repository.ShareholderTransactionRepository;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CloseShiftRequest;
import com.landabex.backend.dto.ExpenseDto;
import com.landabex.backend.dto.OpenShiftRequest;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ShiftDetailDto;
import com.landabex.backend.dto.ShiftDto;
import com.landabex.backend.entity.Expense;
import com.landabex.backend.entity.Payment;
import com.landabex.backend.entity.Purchase;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.Shift;
import com.landabex.backend.entity.User;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.mapper.PurchaseMapper;
import com.landabex.backend.mapper.SaleMapper;
import com.landabex.backend.repository.ExpenseRepository;
import com.landabex.backend.repository.PaymentRepository;
import com.landabex.backend.repository.PurchaseRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.ShiftRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.service.ShiftService;
import com.landabex.backend.util.CurrencyConverter;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ShiftServiceImpl implements ShiftService {

    private final ShiftRepository shiftRepository;
    private final UserRepository userRepository;
    private final SaleRepository saleRepository;
    private final PurchaseRepository purchaseRepository;
    private final PaymentRepository paymentRepository;
    private final ExpenseRepository expenseRepository;
    private final ShareholderTransactionRepository shareholderTransactionRepository;
    /**
     * Supplies the base currency that every cash amount is converted into before it is stored on a
     * shift.
     */
    private final PackagedClientFeatures clientFeatures;

    @Override
    @Transactional
    public ShiftDto openShift(OpenShiftRequest request, String username) {
        User user = findUser(username);

        // If the user already has an OPEN shift, the call fails and names that shift's id, so each
        // new shift starts only after the previous one is closed.
        shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(user.getId(), Shift.ShiftStatus.OPEN)
                .ifPresent(s -> { throw new RuntimeException(
                        "You already have an open shift (ID: " + s.getId() + "). Close it first."); });

        // A missing starting cash counts as zero. The amount is entered in the request's currency
        // mode and rate and converted to the base currency, so all shift cash fields share one
        // unit.
        BigDecimal startingCashBase = CurrencyConverter.displayToBase(
                request.getStartingCash() != null ? request.getStartingCash() : BigDecimal.ZERO,
                clientFeatures.getBaseCurrency(),
                request.getCurrencyMode(),
                request.getCurrencyRate());

        Shift shift = new Shift();
        shift.setUser(user);
        shift.setOpenedAt(LocalDateTime.now());
        shift.setStartingCash(startingCashBase);
        shift.setStatus(Shift.ShiftStatus.OPEN);
        shift.setNotes(request.getNotes());

        return toDto(shiftRepository.save(shift));
    }

    @Override
    @Transactional
    public ShiftDto closeShift(Long shiftId, CloseShiftRequest request, String username) {
        Shift shift = shiftRepository.findById(shiftId)
                .orElseThrow(() -> new ResourceNotFoundException("Shift not found: " + shiftId));

        // Closing is one-way; a second close would overwrite the closing time and the cash
        // figures.
        if (shift.getStatus() == Shift.ShiftStatus.CLOSED) {
            throw new RuntimeException("Shift is already closed.");
        }

        User caller = findUser(username);
        // Only the exact role string "ADMIN" may close another user's shift; anyone else must own
        // the shift.
        if (!"ADMIN".equals(caller.getRole()) && !shift.getUser().getId().equals(caller.getId())) {
            throw new RuntimeException("You can only close your own shift.");
        }

        // Counted cash is converted the same way as starting cash, so the difference below
        // compares two amounts in the base currency. A missing value counts as zero.
        BigDecimal actualCashBase = CurrencyConverter.displayToBase(
                request.getActualCash() != null ? request.getActualCash() : BigDecimal.ZERO,
                clientFeatures.getBaseCurrency(),
                request.getCurrencyMode(),
                request.getCurrencyRate());

        // Expected cash is computed once, at closing time, from the records linked to the shift at
        // that moment, and then stored as a fixed value.
        BigDecimal expectedCash = calculateExpectedCash(shift);

        shift.setClosedAt(LocalDateTime.now());
        shift.setActualCash(actualCashBase);
        shift.setExpectedCash(expectedCash);
        // The difference is actual minus expected, so a negative value means cash is short.
        // Example: expected 110 and counted 95 give -15.
        shift.setDifference(actualCashBase.subtract(expectedCash));
        shift.setStatus(Shift.ShiftStatus.CLOSED);
        // Notes given at opening are kept unless the close request supplies new ones.
        if (request.getNotes() != null) shift.setNotes(request.getNotes());

        return toDto(shiftRepository.save(shift));
    }

    @Override
    @Transactional(readOnly = true)
    public ShiftDto getShiftById(Long id) {
        return toDto(shiftRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Shift not found: " + id)));
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<ShiftDto> getOpenShiftForUser(String username) {
        User user = findUser(username);
        // The query is ordered by opening time, newest first, so if several OPEN shifts exist, the
        // most recent one is returned.
        return shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(user.getId(), Shift.ShiftStatus.OPEN)
                .map(this::toDto);
    }

    @Override
    @Transactional(readOnly = true)
    public List<ShiftDto> getShiftsForUser(String username) {
        User user = findUser(username);
        return shiftRepository.findByUser_IdOrderByOpenedAtDesc(user.getId())
                .stream().map(this::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ShiftDto> getAllOpenShifts() {
        return shiftRepository.findAllByStatus(Shift.ShiftStatus.OPEN)
                .stream().map(this::toDto).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Shift> findOpenShiftEntity(Long userId) {
        // Returns the entity rather than a DTO and takes a user id instead of a username, so
        // callers can link new records to the shift.
        return shiftRepository.findFirstByUser_IdAndStatusOrderByOpenedAtDesc(userId, Shift.ShiftStatus.OPEN);
    }

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<ShiftDto> getAllShiftsPaginated(int page, int size) {
        // PageRequest.of takes a zero-based page number and rejects a negative page or a size
        // below 1 with IllegalArgumentException.
        Page<Shift> pageResult = shiftRepository.findAllByOrderByOpenedAtDesc(PageRequest.of(page, size));
        List<ShiftDto> dtos = pageResult.getContent().stream()
                .map(this::toDto).collect(Collectors.toList());
        PaginatedResponse<ShiftDto> response =
                new PaginatedResponse<>();
        response.setContent(dtos);
        // The response echoes the requested page and size, and the totals come from the
        // repository's count query.
        response.setPage(page);
        response.setSize(size);
        response.setTotalElements(pageResult.getTotalElements());
        response.setTotalPages(pageResult.getTotalPages());
        response.setFirst(pageResult.isFirst());
        response.setLast(pageResult.isLast());
        return response;
    }

    @Override
    @Transactional(readOnly = true)
    public ShiftDetailDto getShiftDetail(Long id) {
        Shift shift = shiftRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Shift not found: " + id));

        // These three lists feed both the DTO lists and the totals below. Payments and shareholder
        // transactions are not loaded for the detail view.
        List<Sale> sales = saleRepository.findByShift_IdOrderBySaleDateDescIdDesc(id);
        List<Purchase> purchases = purchaseRepository.findByShift_IdOrderByPurchaseDateDesc(id);
        List<Expense> expenses = expenseRepository.findByShift_IdOrderByExpenseDateDescIdDesc(id);

        ShiftDetailDto detail = new ShiftDetailDto();
        detail.setId(shift.getId());
        detail.setUserId(shift.getUser().getId());
        detail.setUsername(shift.getUser().getUsername());
        detail.setOpenedAt(shift.getOpenedAt());
        detail.setClosedAt(shift.getClosedAt());
        detail.setStartingCash(shift.getStartingCash());
        detail.setExpectedCash(shift.getExpectedCash());
        detail.setActualCash(shift.getActualCash());
        detail.setDifference(shift.getDifference());
        detail.setStatus(shift.getStatus() != null ? shift.getStatus().name() : null);
        detail.setNotes(shift.getNotes());

        detail.setSales(sales.stream().map(SaleMapper::toDto).collect(Collectors.toList()));
        detail.setPurchases(purchases.stream().map(PurchaseMapper::toDto).collect(Collectors.toList()));
        detail.setExpenses(expenses.stream().map(this::toExpenseDto).collect(Collectors.toList()));

        // Return rows of the shift are listed but are not counted as sales.
        detail.setSalesCount((int) sales.stream().filter(s -> s.getType() == Sale.SaleType.SALE).count());
        // Purchases are counted whatever their status, while the purchase total below counts only
        // RECEIVED purchases.
        detail.setPurchasesCount(purchases.size());

        // Only ACTIVE rows of type SALE add to the total, and a null base amount adds zero.
        // Example: active sales of 40 and 60 plus a return of 25 give 100.
        BigDecimal totalSales = sales.stream()
                .filter(s -> s.getStatus() == Sale.SaleStatus.ACTIVE && s.getType() == Sale.SaleType.SALE)
                .map(s -> s.getBaseAmount() != null ? s.getBaseAmount() : BigDecimal.ZERO)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        detail.setTotalSalesAmount(totalSales);

        // Purchases in any status other than RECEIVED are listed but add nothing to this total.
        BigDecimal totalPurchases = purchases.stream()
                .filter(p -> p.getStatus() == Purchase.PurchaseStatus.RECEIVED)
                .map(p -> p.getBaseAmount() != null ? p.getBaseAmount() : BigDecimal.ZERO)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        detail.setTotalPurchasesAmount(totalPurchases);

        // Category names must match exactly and with the same case; "personal" in lower case would
        // count as an operating expense.
        Set<String> personalCats = Set.of("Personal", "OwnerWithdrawal");
        BigDecimal totalExpenses = BigDecimal.ZERO;
        BigDecimal totalOperating = BigDecimal.ZERO;
        BigDecimal totalPersonal = BigDecimal.ZERO;
        // Only ACTIVE expenses are summed, and each goes into exactly one of the two buckets, so
        // totalExpenses always equals operating plus personal.
        for (Expense e : expenses) {
            if (e.getStatus() == Expense.ExpenseStatus.ACTIVE) {
                BigDecimal amt = e.getBaseAmount() != null ? e.getBaseAmount() : BigDecimal.ZERO;
                totalExpenses = totalExpenses.add(amt);
                if (personalCats.contains(e.getCategory())) {
                    totalPersonal = totalPersonal.add(amt);
                } else {
                    totalOperating = totalOperating.add(amt);
                }
            }
        }
        detail.setTotalExpensesAmount(totalExpenses);
        detail.setTotalOperatingExpenses(totalOperating);
        detail.setTotalPersonalWithdrawals(totalPersonal);

        return detail;
    }

    /**
     * Expected cash = starting cash + sale cash in + payments in + shareholder contributions
     * - return cash out - purchase cash out - payments out - expenses - shareholder withdrawals.
     */
    private BigDecimal calculateExpectedCash(Shift shift) {
        // Each repository sum below is read as zero when it returns null, which is how a SQL SUM
        // over no rows comes back. Example: start 100 + sales 50 + payments in 20 + contributions
        // 0 - returns 10 - purchases 30 - payments out 5 - expenses 15 - withdrawals 0 = 110.
        BigDecimal expected = shift.getStartingCash();

        BigDecimal salesIn = saleRepository.sumSaleCashInByShift(shift.getId());
        expected = expected.add(salesIn != null ? salesIn : BigDecimal.ZERO);

        BigDecimal paymentsIn = paymentRepository.sumBaseAmountByShiftAndType(shift.getId(), Payment.PaymentType.IN);
        expected = expected.add(paymentsIn != null ? paymentsIn : BigDecimal.ZERO);

        BigDecimal shareholderContributions = shareholderTransactionRepository.sumBaseAmountByShiftAndType(
                shift.getId(), ShareholderTransaction.Type.CONTRIBUTION);
        expected = expected.add(shareholderContributions != null ? shareholderContributions : BigDecimal.ZERO);

        BigDecimal returnsOut = saleRepository.sumReturnCashOutByShift(shift.getId());
        expected = expected.subtract(returnsOut != null ? returnsOut : BigDecimal.ZERO);

        BigDecimal purchasesOut = purchaseRepository.sumPurchaseCashOutByShift(shift.getId());
        expected = expected.subtract(purchasesOut != null ? purchasesOut : BigDecimal.ZERO);

        BigDecimal paymentsOut = paymentRepository.sumBaseAmountByShiftAndType(shift.getId(), Payment.PaymentType.OUT);
        expected = expected.subtract(paymentsOut != null ? paymentsOut : BigDecimal.ZERO);

        BigDecimal expensesOut = expenseRepository.sumBaseAmountByShift(shift.getId());
        expected = expected.subtract(expensesOut != null ? expensesOut : BigDecimal.ZERO);

        BigDecimal shareholderWithdrawals = shareholderTransactionRepository.sumBaseAmountByShiftAndType(
                shift.getId(), ShareholderTransaction.Type.WITHDRAWAL);
        expected = expected.subtract(shareholderWithdrawals != null ? shareholderWithdrawals : BigDecimal.ZERO);

        return expected;
    }

    /**
     * Status is sent as the enum name. The user fields stay unset when an expense has no user.
     */
    private ExpenseDto toExpenseDto(Expense e) {
        ExpenseDto dto = new ExpenseDto();
        dto.setId(e.getId());
        dto.setCategory(e.getCategory());
        dto.setAmount(e.getAmount());
        dto.setBaseAmount(e.getBaseAmount());
        dto.setCurrencyMode(e.getCurrencyMode());
        dto.setCurrencyRate(e.getCurrencyRate());
        dto.setExpenseDate(e.getExpenseDate());
        dto.setNotes(e.getNotes());
        dto.setStatus(e.getStatus() != null ? e.getStatus().name() : null);
        if (e.getUser() != null) {
            dto.setUserId(e.getUser().getId());
            dto.setUsername(e.getUser().getUsername());
        }
        return dto;
    }

    /**
     * Every username-based method goes through this lookup, so an unknown username gives
     * ResourceNotFoundException before any shift work starts.
     */
    private User findUser(String username) {
        return userRepository.findByUsername(username)
                .orElseThrow(() -> new ResourceNotFoundException("User not found: " + username));
    }

    /**
     * Reads the user's id and name directly, so this mapping relies on every shift having a user.
     * Expected cash, actual cash and difference stay null until the shift is closed.
     */
    private ShiftDto toDto(Shift s) {
        ShiftDto dto = new ShiftDto();
        dto.setId(s.getId());
        dto.setUserId(s.getUser().getId());
        dto.setUsername(s.getUser().getUsername());
        dto.setOpenedAt(s.getOpenedAt());
        dto.setClosedAt(s.getClosedAt());
        dto.setStartingCash(s.getStartingCash());
        dto.setExpectedCash(s.getExpectedCash());
        dto.setActualCash(s.getActualCash());
        dto.setDifference(s.getDifference());
        dto.setStatus(s.getStatus() != null ? s.getStatus().name() : null);
        dto.setNotes(s.getNotes());
        return dto;
    }
}
