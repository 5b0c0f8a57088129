/*
 * Manages suppliers through create, read, search, update and soft delete, plus a split of payables
 * into debt and credit. Each returned DTO is enriched with figures from repository aggregates: a
 * base-currency live balance, a native-currency balance that is either one currency or a mixed
 * breakdown, and, except on create, an unpaid purchase count. The list paths fetch each aggregate
 * once for all suppliers into maps keyed by supplier id, while the single-supplier paths query by
 * id. Creation posts any non-zero opening balance as an OPENING_BALANCE adjustment through the
 * adjustment service before it reads the balance figures.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.BalanceSplitDto;
import com.landabex.backend.dto.CurrencyAmountDto;
import com.landabex.backend.dto.SupplierBalanceAdjustmentRequest;
import com.landabex.backend.dto.SupplierDto;
import com.landabex.backend.dto.SupplierRequest;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.service.EffectiveRateService;
import com.landabex.backend.service.SupplierService;
import com.landabex.backend.util.DbUtil;
import com.landabex.backend.util.MoneyTolerance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of SupplierService.
 * Handles supplier CRUD operations.
 * SupplierBalanceAdjustmentServiceImpl is injected lazily.
 */
@Service
public class SupplierServiceImpl implements SupplierService {

    private final SupplierRepository supplierRepository;
    /**
     * Injected through a lazy proxy, so the adjustment service is resolved only when
     * createSupplier first calls it.
     */
    private final SupplierBalanceAdjustmentServiceImpl adjustmentService;
    private final PackagedClientFeatures clientFeatures;

    private final EffectiveRateService effectiveRateService;

    public SupplierServiceImpl(SupplierRepository supplierRepository,
                               @Lazy SupplierBalanceAdjustmentServiceImpl adjustmentService,
                               PackagedClientFeatures clientFeatures,
                               EffectiveRateService effectiveRateService) {
        this.supplierRepository    = supplierRepository;
        this.adjustmentService      = adjustmentService;
        this.clientFeatures         = clientFeatures;
        this.effectiveRateService   = effectiveRateService;
    }

    @Override
    @Transactional
    public SupplierDto createSupplier(SupplierRequest request) {
        // Both uniqueness checks run before anything is saved; a null excludeId checks the value
        // against every active supplier.
        validateNameUniqueness(request.getName(), null);
        validatePhoneUniqueness(request.getPhoneNumber(), null);
        // Default the preferred currency to the install's base currency when none is given.
        if (request.getPreferredCurrency() == null || request.getPreferredCurrency().isBlank()) {
            request.setPreferredCurrency(clientFeatures.getBaseCurrency());
        }
        Supplier supplier = com.landabex.backend.mapper.SupplierMapper.toEntity(request);
        Supplier saved = supplierRepository.save(supplier);
        // A positive opening balance is posted as a CREDIT and a negative one as a DEBIT of its
        // absolute value marked as an advance; for example, -500 becomes DEBIT 500. Null or zero
        // posts nothing. The opening currency and rate are passed on so the adjustment service
        // converts the amount to base.
        if (request.getOpeningBalance() != null && request.getOpeningBalance().compareTo(BigDecimal.ZERO) != 0) {
            boolean isAdvance = request.getOpeningBalance().compareTo(BigDecimal.ZERO) < 0;
            SupplierBalanceAdjustmentRequest adj = new SupplierBalanceAdjustmentRequest();
            adj.setAmount(isAdvance ? request.getOpeningBalance().abs() : request.getOpeningBalance());
            adj.setDirection(isAdvance
                    ? com.landabex.backend.entity.SupplierBalanceAdjustment.Direction.DEBIT
                    : com.landabex.backend.entity.SupplierBalanceAdjustment.Direction.CREDIT);
            adj.setType(com.landabex.backend.entity.SupplierBalanceAdjustment.AdjustmentType.OPENING_BALANCE);
            adj.setNote(isAdvance ? "Opening balance (advance)" : "Opening balance");
            adj.setEffectiveDate(LocalDate.now());
            adj.setCurrencyMode(request.getOpeningBalanceCurrency());
            adj.setCurrencyRate(request.getOpeningBalanceRate());
            // The adjustment is posted inside this method's transaction, so a failure there also
            // rolls back the new supplier.
            adjustmentService.create(saved.getId(), adj);
        }
        SupplierDto dto = com.landabex.backend.mapper.SupplierMapper.toDto(saved);
        // The balance is read after the opening adjustment is posted and is not rounded here,
        // unlike the map-based reads.
        dto.setBalance(DbUtil.toDecimalOrZero(supplierRepository.computeLiveBalanceForSupplier(saved.getId())));
        applyNativeBalance(dto, resolveNativeBalance(saved.getId()));
        return dto;
    }

    @Override
    @Transactional(readOnly = true)
    public SupplierDto getSupplierById(Long id) {
        Supplier supplier = findActive(id);
        // The base balance comes from the all-supplier map rounded to four places, and is zero
        // when the supplier has no balance row.
        Map<Long, BigDecimal> liveBalances = liveBalanceMap();
        SupplierDto dto = com.landabex.backend.mapper.SupplierMapper.toDto(supplier);
        dto.setBalance(liveBalances.getOrDefault(supplier.getId(), BigDecimal.ZERO));
        applyNativeBalance(dto, resolveNativeBalance(id));
        dto.setUnpaidCount(supplierRepository.computeUnpaidPurchaseCountForSupplier(id));
        return dto;
    }

    @Override
    @Transactional(readOnly = true)
    public List<SupplierDto> getAllSuppliers() {
        // Each aggregate is fetched once and joined in memory; a supplier missing from a map gets
        // a zero balance, NativeBalance.NONE and an unpaid count of zero.
        List<Supplier> suppliers = supplierRepository.findAllByDeletedFalse();
        Map<Long, BigDecimal> liveBalances = liveBalanceMap();
        Map<Long, NativeBalance> nativeBalances = nativeBalanceMap();
        Map<Long, Long> unpaidCounts = unpaidCountMap();
        return suppliers.stream()
                .map(s -> {
                    SupplierDto dto = com.landabex.backend.mapper.SupplierMapper.toDto(s);
                    dto.setBalance(liveBalances.getOrDefault(s.getId(), BigDecimal.ZERO));
                    applyNativeBalance(dto, nativeBalances.getOrDefault(s.getId(), NativeBalance.NONE));
                    dto.setUnpaidCount(unpaidCounts.getOrDefault(s.getId(), 0L));
                    return dto;
                })
                .collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<SupplierDto> searchSuppliers(String query) {
        // A null or blank query falls back to the full list; otherwise the query is passed
        // untrimmed to the name search.
        if (query == null || query.trim().isEmpty()) {
            return getAllSuppliers();
        }
        List<Supplier> suppliers =
                supplierRepository.findByNameContainingIgnoreCaseAndDeletedFalse(query);
        Map<Long, BigDecimal> liveBalances = liveBalanceMap();
        Map<Long, NativeBalance> nativeBalances = nativeBalanceMap();
        Map<Long, Long> unpaidCounts = unpaidCountMap();
        return suppliers.stream()
                .map(s -> {
                    SupplierDto dto = com.landabex.backend.mapper.SupplierMapper.toDto(s);
                    dto.setBalance(liveBalances.getOrDefault(s.getId(), BigDecimal.ZERO));
                    applyNativeBalance(dto, nativeBalances.getOrDefault(s.getId(), NativeBalance.NONE));
                    dto.setUnpaidCount(unpaidCounts.getOrDefault(s.getId(), 0L));
                    return dto;
                })
                .collect(Collectors.toList());
    }

    @Override
    @Transactional
    public SupplierDto updateSupplier(Long id, SupplierRequest request) {
        Supplier supplier = findActive(id);
        validateNameUniqueness(request.getName(), id);
        validatePhoneUniqueness(request.getPhoneNumber(), id);
        com.landabex.backend.mapper.SupplierMapper.updateEntityFromRequest(supplier, request);
        supplierRepository.save(supplier);
        SupplierDto dto = com.landabex.backend.mapper.SupplierMapper.toDto(supplier);
        // The balance and counts are read after the save so they reflect the updated entity.
        dto.setBalance(liveBalanceMap().getOrDefault(id, BigDecimal.ZERO));
        applyNativeBalance(dto, resolveNativeBalance(id));
        dto.setUnpaidCount(supplierRepository.computeUnpaidPurchaseCountForSupplier(id));
        return dto;
    }

    @Override
    @Transactional
    public void deleteSupplier(Long id) {
        Supplier supplier = findActive(id);
        // A balance within MoneyTolerance of zero counts as settled; deletion only sets the
        // deleted flag, so the row and its ledger remain.
        BigDecimal balance = DbUtil.toDecimalOrZero(supplierRepository.computeLiveBalanceForSupplier(id));
        if (!MoneyTolerance.isUnchanged(balance, BigDecimal.ZERO)) {
            throw new RuntimeException("Cannot delete a supplier with an outstanding balance. "
                    + "Settle or write off the balance first.");
        }
        supplier.setDeleted(true);
        supplierRepository.save(supplier);
    }

    private Supplier findActive(Long id) {
        return supplierRepository.findByIdAndDeletedFalse(id)
                .orElseThrow(() -> new ResourceNotFoundException("Supplier not found: " + id));
    }

    /**
     * Rows are [supplierId, balance] pairs; Collectors.toMap throws IllegalStateException if a
     * supplier id appears twice.
     */
    private Map<Long, BigDecimal> liveBalanceMap() {
        return supplierRepository.computeLiveBalancesForAllSuppliers().stream()
                .collect(Collectors.toMap(
                        r -> ((Number) r[0]).longValue(),
                        r -> roundBase(DbUtil.toDecimalOrZero(r[1]))));
    }

    private static BigDecimal roundBase(BigDecimal amount) {
        // Rounds HALF_UP to four places, for example 12.34565 to 12.3457; null passes through as
        // null.
        return amount != null ? amount.setScale(4, RoundingMode.HALF_UP) : null;
    }

    /**
     * A blank name skips the check; a non-null excludeId lets an update ignore the supplier's own
     * row, and the comparison uses the trimmed name case-insensitively among active suppliers.
     */
    private void validateNameUniqueness(String name, Long excludeId) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        boolean exists = excludeId == null
                ? supplierRepository.existsByNameIgnoreCaseAndDeletedFalse(name.trim())
                : supplierRepository.existsByNameIgnoreCaseAndIdNotAndDeletedFalse(name.trim(), excludeId);
        if (exists) {
            throw new RuntimeException("A supplier with this name already exists");
        }
    }

    /**
     * Same pattern as the name check, but the trimmed phone number is matched without case
     * folding.
     */
    private void validatePhoneUniqueness(String phone, Long excludeId) {
        if (phone == null || phone.trim().isEmpty()) {
            return;
        }
        boolean exists = excludeId == null
                ? supplierRepository.existsByPhoneNumberAndDeletedFalse(phone.trim())
                : supplierRepository.existsByPhoneNumberAndIdNotAndDeletedFalse(phone.trim(), excludeId);
        if (exists) {
            throw new RuntimeException("A supplier with this phone number already exists");
        }
    }

    // ── Native-currency balance ──────────────────

    private record NativeBalance(BigDecimal amount, String currencyMode, boolean mixed, List<CurrencyAmountDto> breakdown) {
        /**
         * Used when a supplier has no non-zero native balance: no amount, no currency, not mixed
         * and an empty breakdown.
         */
        static final NativeBalance NONE = new NativeBalance(null, null, false, List.of());
    }

    /**
     * Rounds HALF_UP to two places, for example 10.005 to 10.01; the callers round before
     * filtering out zeros, so a residue like 0.004 becomes 0.00 and is dropped.
     */
    private static BigDecimal roundNative(BigDecimal amount) {
        return amount != null ? amount.setScale(2, RoundingMode.HALF_UP) : null;
    }

    /** Native balances for every supplier, grouped by supplier id. */
    private Map<Long, NativeBalance> nativeBalanceMap() {
        // Rows are [supplierId, currency, amount]; the base currency and current effective rate
        // are passed to the query, and the rows are grouped by supplier id.
        Map<Long, List<Object[]>> bySupplier = supplierRepository
                .computeNativeBalanceBreakdownForAllSuppliers(clientFeatures.getBaseCurrency(), effectiveRateService.getEffectiveRate()).stream()
                .collect(Collectors.groupingBy(r -> ((Number) r[0]).longValue()));
        Map<Long, NativeBalance> result = new HashMap<>();
        for (Map.Entry<Long, List<Object[]>> entry : bySupplier.entrySet()) {
            List<CurrencyAmountDto> breakdown = entry.getValue().stream()
                    .map(row -> new CurrencyAmountDto(
                            (String) row[1],
                            roundNative(DbUtil.toDecimal(row[2]))))
                    .filter(c -> c.getAmount() != null && c.getAmount().signum() != 0)
                    .collect(Collectors.toList());
            // A supplier whose amounts all round to zero gets no entry here, so callers fall back
            // to NativeBalance.NONE through getOrDefault.
            if (breakdown.size() == 1) {
                CurrencyAmountDto only = breakdown.get(0);
                result.put(entry.getKey(), new NativeBalance(only.getAmount(), only.getCurrencyMode(), false, breakdown));
            } else if (breakdown.size() > 1) {
                // Several currencies — no single native figure; the breakdown carries the
                // amounts and the balance is flagged as mixed.
                result.put(entry.getKey(), new NativeBalance(null, null, true, breakdown));
            }
        }
        return result;
    }

    private Map<Long, Long> unpaidCountMap() {
        return supplierRepository.computeUnpaidPurchaseCountsForAllSuppliers().stream()
                .collect(Collectors.toMap(
                        r -> ((Number) r[0]).longValue(),
                        r -> ((Number) r[1]).longValue()));
    }

    /** Single-supplier variant. */
    private NativeBalance resolveNativeBalance(Long supplierId) {
        // Rows here carry no supplier id column, so currency is at index 0 and amount at index 1.
        List<Object[]> rows = supplierRepository
                .computeNativeBalanceBreakdownForSupplier(supplierId, clientFeatures.getBaseCurrency(), effectiveRateService.getEffectiveRate());
        List<CurrencyAmountDto> breakdown = rows.stream()
                .map(row -> new CurrencyAmountDto(
                        (String) row[0],
                        roundNative(DbUtil.toDecimal(row[1]))))
                .filter(c -> c.getAmount() != null && c.getAmount().signum() != 0)
                .collect(Collectors.toList());
        if (breakdown.isEmpty()) {
            return NativeBalance.NONE;
        }
        // One non-zero currency gives a single native figure, while two or more leave the amount
        // and currency null and set the mixed flag.
        if (breakdown.size() == 1) {
            CurrencyAmountDto only = breakdown.get(0);
            return new NativeBalance(only.getAmount(), only.getCurrencyMode(), false, breakdown);
        }
        return new NativeBalance(null, null, true, breakdown);
    }

    /**
     * All four DTO fields are overwritten, so NativeBalance.NONE clears any native figures to
     * null, false and an empty list.
     */
    private void applyNativeBalance(SupplierDto dto, NativeBalance nb) {
        dto.setNativeBalanceAmount(nb.amount());
        dto.setNativeBalanceCurrency(nb.currencyMode());
        dto.setBalanceMixed(nb.mixed());
        dto.setBalanceByCurrency(nb.breakdown());
    }

    // ── Accounts payable split by debt/credit direction ──────────

    /**
     * Base-currency totals of the supplier live balances split into money owed out (debt)
     * and money owed back (credit), plus their net.
     */
    @Override
    @Transactional(readOnly = true)
    public BalanceSplitDto getPayablesByCurrency() {
        // Each live balance is rounded to two places before it is summed; positive balances add to
        // debt, and the magnitudes of negative balances add to credit. For example, 100.004, -40.5
        // and 0.002 give debt 100.00, credit 40.50 and net 59.50, with 0.002 rounding to zero and
        // being skipped.
        BigDecimal totalDebt = BigDecimal.ZERO;
        BigDecimal totalCredit = BigDecimal.ZERO;
        for (Object[] row : supplierRepository.computeLiveBalancesForAllSuppliers()) {
            BigDecimal balance = DbUtil.toDecimalOrZero(row[1]).setScale(2, RoundingMode.HALF_UP);
            if (balance.signum() > 0) {
                totalDebt = totalDebt.add(balance);
            } else if (balance.signum() < 0) {
                totalCredit = totalCredit.add(balance.negate());
            }
        }
        // The net is debt minus credit; the fourth constructor argument is passed as null.
        return new BalanceSplitDto(totalDebt, totalCredit, totalDebt.subtract(totalCredit), null);
    }
}
