/*
 * Manages clients: create, read, search, update and soft delete, with uniqueness checks on name
 * and phone before any write. Balances in the returned DTOs come from repository aggregate
 * queries, not from stored entity fields. A native-currency breakdown is worked out from the base
 * currency and the effective rate, then collapsed into one amount or a mixed flag. List methods
 * run each aggregate query once for all clients and look results up by id. Creating a client saves
 * it first and then records any opening balance through the lazily injected adjustment service.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.BalanceSplitDto;
import com.landabex.backend.dto.ClientBalanceAdjustmentRequest;
import com.landabex.backend.dto.ClientDto;
import com.landabex.backend.dto.ClientRequest;
import com.landabex.backend.dto.CurrencyAmountDto;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.ClientBalanceAdjustment;
import com.landabex.backend.entity.PriceList;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.mapper.ClientMapper;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.PriceListRepository;
import com.landabex.backend.service.ClientService;
import com.landabex.backend.service.EffectiveRateService;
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

@Service
public class ClientServiceImpl implements ClientService {

    private final ClientRepository clientRepository;
    private final PriceListRepository priceListRepository;
    private final ClientBalanceAdjustmentServiceImpl adjustmentService;
    private final PackagedClientFeatures clientFeatures;
    private final EffectiveRateService effectiveRateService;

    public ClientServiceImpl(ClientRepository clientRepository, PriceListRepository priceListRepository,
                             @Lazy ClientBalanceAdjustmentServiceImpl adjustmentService,
                             PackagedClientFeatures clientFeatures,
                             EffectiveRateService effectiveRateService) {
        this.clientRepository = clientRepository;
        this.priceListRepository = priceListRepository;
        this.adjustmentService = adjustmentService;
        this.clientFeatures = clientFeatures;
        this.effectiveRateService = effectiveRateService;
    }

    @Override
    @Transactional
    public ClientDto createClient(ClientRequest request) {
        // Both checks run before anything is saved, so a duplicate throws with nothing written; a
        // null excludeId compares against every non-deleted client.
        validateNameUniqueness(request.getName(), null);
        validatePhoneUniqueness(request.getPhoneNumber(), null);
        // Default a new client's currency preference to the packaged base currency
        // when the caller didn't specify one.
        if (request.getPreferredCurrency() == null || request.getPreferredCurrency().isBlank()) {
            request.setPreferredCurrency(clientFeatures.getBaseCurrency());
        }
        // The mapper fills the entity from the request, including the price list looked up by id;
        // an unknown price list id throws ResourceNotFoundException before the save.
        Client client = new Client();
        ClientMapper.updateEntityFromRequest(client, request, resolvePriceList(request.getPriceListId()));
        // Saving first gives the client a generated id, which the opening-balance adjustment and
        // the balance queries below need.
        Client saved = clientRepository.save(client);

        // A non-zero opening balance is recorded as an adjustment tagged OPENING_BALANCE:
        // positive = DEBIT adjustment (the client owes us); negative = CREDIT adjustment.
        if (request.getOpeningBalance() != null && request.getOpeningBalance().compareTo(BigDecimal.ZERO) != 0) {
            // Example: an opening balance of -150 gives isCredit true, amount 150 and direction
            // CREDIT; +150 gives amount 150 and DEBIT; null or zero records no adjustment.
            boolean isCredit = request.getOpeningBalance().compareTo(BigDecimal.ZERO) < 0;
            ClientBalanceAdjustmentRequest adj = new ClientBalanceAdjustmentRequest();
            adj.setAmount(isCredit ? request.getOpeningBalance().abs() : request.getOpeningBalance());
            adj.setDirection(isCredit ? ClientBalanceAdjustment.Direction.CREDIT : ClientBalanceAdjustment.Direction.DEBIT);
            adj.setType(ClientBalanceAdjustment.AdjustmentType.OPENING_BALANCE);
            adj.setNote(isCredit ? "Opening balance (credit)" : "Opening balance");
            adj.setEffectiveDate(LocalDate.now());
            // The currency mode and rate are passed through from the request as given; this method
            // does not check them.
            adj.setCurrencyMode(request.getOpeningBalanceCurrency());
            adj.setCurrencyRate(request.getOpeningBalanceRate());
            adjustmentService.create(saved.getId(), adj);
        }

        ClientDto dto = ClientMapper.toDto(saved);
        // Balance is computed live rather than read from the stored column.
        dto.setBalance(DbUtil.toDecimalOrZero(clientRepository.computeLiveBalanceForClient(saved.getId())));
        applyNativeBalance(dto, resolveNativeBalance(saved.getId()));
        return dto;
    }

    @Override
    @Transactional(readOnly = true)
    public ClientDto getClientById(Long id) {
        // findOrThrow only finds non-deleted clients, so a soft-deleted id yields
        // ResourceNotFoundException.
        ClientDto dto = ClientMapper.toDto(findOrThrow(id));
        dto.setBalance(DbUtil.toDecimalOrZero(clientRepository.computeLiveBalanceForClient(id)));
        applyNativeBalance(dto, resolveNativeBalance(id));
        dto.setUnpaidCount(clientRepository.computeUnpaidSaleCountForClient(id));
        return dto;
    }

    @Override
    @Transactional(readOnly = true)
    public List<ClientDto> getAllClients() {
        // Each client's balance is computed live, not read from the stored column.
        List<Client> clients = clientRepository.findAllByDeletedFalse();
        // The three aggregate queries run once, however many clients there are; a client absent
        // from a map falls back to zero balance, NativeBalance.NONE or 0 unpaid sales.
        Map<Long, BigDecimal> liveBalances = liveBalanceMap();
        Map<Long, NativeBalance> nativeBalances = nativeBalanceMap();
        Map<Long, Long> unpaidCounts = unpaidCountMap();
        return clients.stream().map(c -> {
            ClientDto dto = ClientMapper.toDto(c);
            dto.setBalance(liveBalances.getOrDefault(c.getId(), BigDecimal.ZERO));
            applyNativeBalance(dto, nativeBalances.getOrDefault(c.getId(), NativeBalance.NONE));
            dto.setUnpaidCount(unpaidCounts.getOrDefault(c.getId(), 0L));
            return dto;
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional(readOnly = true)
    public List<ClientDto> searchClients(String query) {
        // A null, empty or whitespace-only query returns the full list; otherwise the untrimmed
        // query is matched as a case-insensitive substring of the name.
        if (query == null || query.trim().isEmpty()) {
            return getAllClients();
        }
        List<Client> clients = clientRepository.findByNameContainingIgnoreCaseAndDeletedFalse(query);
        // The aggregates still cover all clients, not only the matches, and are filtered by the id
        // lookups below.
        Map<Long, BigDecimal> liveBalances = liveBalanceMap();
        Map<Long, NativeBalance> nativeBalances = nativeBalanceMap();
        Map<Long, Long> unpaidCounts = unpaidCountMap();
        return clients.stream().map(c -> {
            ClientDto dto = ClientMapper.toDto(c);
            dto.setBalance(liveBalances.getOrDefault(c.getId(), BigDecimal.ZERO));
            applyNativeBalance(dto, nativeBalances.getOrDefault(c.getId(), NativeBalance.NONE));
            dto.setUnpaidCount(unpaidCounts.getOrDefault(c.getId(), 0L));
            return dto;
        }).collect(Collectors.toList());
    }

    @Override
    @Transactional
    public ClientDto updateClient(Long id, ClientRequest request) {
        // The existence check comes first, so a missing or deleted client is reported as not found
        // rather than as a uniqueness conflict.
        Client client = findOrThrow(id);
        // Passing the client's own id as excludeId lets an update keep its current name and phone.
        validateNameUniqueness(request.getName(), id);
        validatePhoneUniqueness(request.getPhoneNumber(), id);
        ClientMapper.updateEntityFromRequest(client, request, resolvePriceList(request.getPriceListId()));
        clientRepository.save(client);
        ClientDto dto = ClientMapper.toDto(client);
        dto.setBalance(DbUtil.toDecimalOrZero(clientRepository.computeLiveBalanceForClient(id)));
        applyNativeBalance(dto, resolveNativeBalance(id));
        dto.setUnpaidCount(clientRepository.computeUnpaidSaleCountForClient(id));
        return dto;
    }

    @Override
    @Transactional
    public void deleteClient(Long id) {
        Client client = findOrThrow(id);
        // Guard by the live balance, not the stored column.
        BigDecimal balance = DbUtil.toDecimalOrZero(clientRepository.computeLiveBalanceForClient(id));
        // Deletion proceeds only when MoneyTolerance.isUnchanged treats the live balance as equal
        // to zero; otherwise a RuntimeException aborts it.
        if (!MoneyTolerance.isUnchanged(balance, BigDecimal.ZERO)) {
            throw new RuntimeException("Cannot delete a client with an outstanding balance. Settle or write off the balance first.");
        }
        // This is a soft delete: the row stays, and every DeletedFalse lookup in this class skips
        // it afterwards.
        client.setDeleted(true);
        clientRepository.save(client);
    }

    private Client findOrThrow(Long id) {
        return clientRepository.findByIdAndDeletedFalse(id)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found with id: " + id));
    }

    /**
     * Look up the PriceList a client should default to. Null id → no default.
     */
    private PriceList resolvePriceList(Long priceListId) {
        if (priceListId == null) return null;
        return priceListRepository.findById(priceListId)
                .orElseThrow(() -> new ResourceNotFoundException("Price list not found: " + priceListId));
    }

    private void validatePhoneUniqueness(String phoneNumber, Long excludeId) {
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            return; // allow empty/null phones
        }
        // The phone is trimmed for the lookup only; the request value is not changed here.
        boolean exists = (excludeId == null)
                ? clientRepository.existsByPhoneNumberAndDeletedFalse(phoneNumber.trim())
                : clientRepository.existsByPhoneNumberAndIdNotAndDeletedFalse(phoneNumber.trim(), excludeId);
        if (exists) {
            throw new RuntimeException("A client with this phone number already exists");
        }
    }

    /**
     * Client names must be unique (case-insensitive). {@code excludeId} lets an update
     * keep its own name.
     */
    private void validateNameUniqueness(String name, Long excludeId) {
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        // The name is trimmed for the lookup, and the ignore-case query means "ACME" and "acme"
        // conflict.
        boolean exists = (excludeId == null)
                ? clientRepository.existsByNameIgnoreCaseAndDeletedFalse(name.trim())
                : clientRepository.existsByNameIgnoreCaseAndIdNotAndDeletedFalse(name.trim(), excludeId);
        if (exists) {
            throw new RuntimeException("A client with this name already exists");
        }
    }

    /** Rounds a native-amount sum to 2 decimals for display. */
    private static BigDecimal roundNative(BigDecimal amount) {
        // A null amount passes through as null; otherwise 12.345 becomes 12.35.
        return amount != null ? amount.setScale(2, RoundingMode.HALF_UP) : null;
    }

    /**
     * Live balance for every client from one aggregate query, rounded to 4 decimals.
     */
    private Map<Long, BigDecimal> liveBalanceMap() {
        // Each row is [clientId, balance]; Collectors.toMap throws IllegalStateException if the
        // query ever returns the same client id twice.
        return clientRepository.computeLiveBalancesForAllClients().stream()
                .collect(Collectors.toMap(
                        r -> ((Number) r[0]).longValue(),
                        r -> roundBase(DbUtil.toDecimalOrZero(r[1]))));
    }

    private static BigDecimal roundBase(BigDecimal amount) {
        // Example: 10.12345 becomes 10.1235; null stays null.
        return amount != null ? amount.setScale(4, RoundingMode.HALF_UP) : null;
    }

    private Map<Long, NativeBalance> nativeBalanceMap() {
        // Rows are [clientId, currencyMode, amount]; grouping by id gives each client its list of
        // per-currency rows.
        Map<Long, java.util.List<Object[]>> byClient = clientRepository
                .computeNativeBalanceBreakdownForAllClients(
                        clientFeatures.getBaseCurrency(), effectiveRateService.getEffectiveRate())
                .stream()
                .collect(Collectors.groupingBy(r -> ((Number) r[0]).longValue()));
        Map<Long, NativeBalance> result = new HashMap<>();
        for (Map.Entry<Long, java.util.List<Object[]>> entry : byClient.entrySet()) {
            // Amounts are rounded to 2 decimals before the zero filter, so 0.004 rounds to 0.00
            // and is dropped from the breakdown.
            List<CurrencyAmountDto> breakdown = entry.getValue().stream()
                    .map(row -> new CurrencyAmountDto((String) row[1], roundNative(DbUtil.toDecimal(row[2]))))
                    .filter(c -> c.getAmount() != null && c.getAmount().signum() != 0)
                    .collect(Collectors.toList());
            // Example: USD 50 and EUR 0.00 leave one entry, so amount is 50 in USD and mixed is
            // false; USD 50 and EUR 20 give mixed true with a null amount. A client whose rows all
            // filter out gets no map entry, and callers default it to NONE.
            if (breakdown.size() == 1) {
                CurrencyAmountDto only = breakdown.get(0);
                result.put(entry.getKey(), new NativeBalance(only.getAmount(), only.getCurrencyMode(), false, breakdown));
            } else if (breakdown.size() > 1) {
                result.put(entry.getKey(), new NativeBalance(null, null, true, breakdown));
            }
        }
        return result;
    }

    /**
     * Unpaid sale count per client, from one aggregate query.
     */
    private Map<Long, Long> unpaidCountMap() {
        // Each row is [clientId, count]; both columns are read as Number so any numeric type the
        // query returns works.
        return clientRepository.computeUnpaidSaleCountsForAllClients().stream()
                .collect(Collectors.toMap(
                        r -> ((Number) r[0]).longValue(),
                        r -> ((Number) r[1]).longValue()));
    }

    private NativeBalance resolveNativeBalance(Long clientId) {
        // The per-client query has no id column, so the currency is at index 0 and the amount at
        // index 1, unlike the all-clients rows.
        java.util.List<Object[]> rows = clientRepository.computeNativeBalanceBreakdownForClient(
                clientId, clientFeatures.getBaseCurrency(), effectiveRateService.getEffectiveRate());
        List<CurrencyAmountDto> breakdown = rows.stream()
                .map(row -> new CurrencyAmountDto((String) row[0], roundNative(DbUtil.toDecimal(row[1]))))
                .filter(c -> c.getAmount() != null && c.getAmount().signum() != 0)
                .collect(Collectors.toList());
        // This applies the same collapse rules as nativeBalanceMap, but returns NONE explicitly
        // when nothing non-zero remains.
        if (breakdown.isEmpty()) {
            return NativeBalance.NONE;
        }
        if (breakdown.size() == 1) {
            CurrencyAmountDto only = breakdown.get(0);
            return new NativeBalance(only.getAmount(), only.getCurrencyMode(), false, breakdown);
        }
        return new NativeBalance(null, null, true, breakdown);
    }

    private void applyNativeBalance(ClientDto dto, NativeBalance nb) {
        // All four DTO fields are always written, so NONE sets the amount and currency to null,
        // mixed to false and the breakdown to an empty list.
        dto.setNativeBalanceAmount(nb.amount());
        dto.setNativeBalanceCurrency(nb.currencyMode());
        dto.setBalanceMixed(nb.mixed());
        dto.setBalanceByCurrency(nb.breakdown());
    }

    /**
     * Internal carrier for the derived native balance. Exactly one currency → {@code amount} set.
     * Two or more currencies → no total, {@code mixed} true, and the per-currency {@code breakdown} set.
     */
    private record NativeBalance(BigDecimal amount, String currencyMode, boolean mixed,
                                 List<CurrencyAmountDto> breakdown) {
        /**
         * The shared NONE value uses List.of(), an immutable empty list that is handed straight to
         * DTOs.
         */
        static final NativeBalance NONE = new NativeBalance(null, null, false, List.of());
    }

    @Override
    @Transactional(readOnly = true)
    public BalanceSplitDto getReceivablesByCurrency() {
        BigDecimal totalDebt = BigDecimal.ZERO;
        BigDecimal totalCredit = BigDecimal.ZERO;

        // Classify every client by its live balance rounded half-up to 2 decimals.
        for (Object[] row : clientRepository.computeLiveBalancesForAllClients()) {
            // This rounds to 2 decimals, not the 4 used by liveBalanceMap, before classifying:
            // 0.004 counts as zero, while 0.005 counts as 0.01 of debt.
            BigDecimal balance = DbUtil.toDecimalOrZero(row[1]).setScale(2, RoundingMode.HALF_UP);
            if (balance.signum() > 0) {
                totalDebt = totalDebt.add(balance); // amount owed to us
            } else if (balance.signum() < 0) {
                totalCredit = totalCredit.add(balance.negate()); // client's credit on file
            }
        }

        // The net is debt minus credit; for example, debt 300 and credit 120 give net 180. The
        // fourth constructor argument is left null.
        return new BalanceSplitDto(totalDebt, totalCredit, totalDebt.subtract(totalCredit), null);
    }
}
