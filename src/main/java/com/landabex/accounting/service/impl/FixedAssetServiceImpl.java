package com.landabex.accounting.service.impl;

import com.landabex.accounting.dto.DepreciationScheduleEntryDto;
import com.landabex.accounting.dto.DisposeFixedAssetRequest;
import com.landabex.accounting.dto.FixedAssetDetailDto;
import com.landabex.accounting.dto.FixedAssetDto;
import com.landabex.accounting.dto.FixedAssetRequest;
import com.landabex.accounting.dto.RunDepreciationSummaryDto;
import com.landabex.accounting.entity.FixedAsset;
import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.entity.JournalEntryLine;
import com.landabex.accounting.enums.ReferenceType;
import com.landabex.accounting.repository.FixedAssetRepository;
import com.landabex.accounting.repository.JournalEntryLineRepository;
import com.landabex.accounting.repository.JournalEntryRepository;
import com.landabex.accounting.service.AccountingService;
import com.landabex.accounting.service.FixedAssetService;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.service.MoneyConversionService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Fixed assets &amp; monthly depreciation.
 *
 * <ul>
 *   <li>{@link #create(FixedAssetRequest)} records a fixed asset and posts its purchase
 *       via {@link AccountingService#journaliseFixedAssetPurchase}.</li>
 *   <li>{@link #runDepreciation(LocalDate)} is the on-demand runner: for each ACTIVE asset it
 *       works out which monthly steps are due up to {@code asOf} from
 *       {@code base_purchase_cost − residual_value} over {@code useful_life_months} and posts one
 *       {@code DEPRECIATION} journal entry per missing month via
 *       {@link AccountingService#journaliseDepreciationMonth} (formula: (cost − residual) / months).
 *       It walks month-by-month rather than amortising pro-rata over elapsed days. The engine is
 *       <em>incremental</em>: it always starts from the <em>latest</em> posted
 *       {@code DEPRECIATION} month for the asset, so it charges only the periods after every
 *       previous run.</li>
 *   <li>{@link #dispose(Long, DisposeFixedAssetRequest)} books depreciation up to the month
 *       before the disposal month, marks the asset {@code DISPOSED} and then posts the disposal
 *       journal ({@code accountingService.journaliseFixedAssetDisposal}). Depreciation is not
 *       run again afterwards, so a disposed asset never posts new depreciation.</li>
 *   <li>{@link #getById(Long)} returns a fixed asset's full list-row fields together with its
 *       complete depreciation <em>schedule</em> — one entry per {@code DEPRECIATION} journal
 *       entry posted against the asset, in chronological period order.</li>
 * </ul>
 */
@Service
@RequiredArgsConstructor
public class FixedAssetServiceImpl implements FixedAssetService {

    private final FixedAssetRepository fixedAssetRepository;
    private final JournalEntryRepository journalEntryRepository;
    private final JournalEntryLineRepository journalEntryLineRepository;
    private final MoneyConversionService moneyConversionService;
    private final AccountingService accountingService;

    @Override
    @Transactional
    public FixedAssetDto create(FixedAssetRequest request) {
        if (request.getAmount() == null || request.getAmount().signum() <= 0) {
            throw new IllegalArgumentException("Amount must be positive");
        }
        if (request.getUsefulLifeMonths() <= 0) {
            throw new IllegalArgumentException("Useful life (months) must be positive");
        }

        // Convert the asset amount to base with the resolved rate, so the asset cost (and the
        // residual value used in the depreciation maths below) is stored in base.
        java.math.BigDecimal baseAmount = moneyConversionService.toBaseAmount(
                request.getAmount(), request.getCurrencyMode(), request.getCurrencyRate());

        // A missing residual value defaults to zero; a negative or above-cost one is rejected.
        java.math.BigDecimal residualEntered = request.getResidualValue() != null
                ? request.getResidualValue() : java.math.BigDecimal.ZERO
    ;
        if (residualEntered.signum() < 0) {
            throw new IllegalArgumentException("Residual value cannot be negative");
        }
        java.math.BigDecimal baseResidualValue = residualEntered.signum() == 0
                ? java.math.BigDecimal.ZERO
                : moneyConversionService.toBaseAmount(residualEntered, request.getCurrencyMode(), request.getCurrencyRate());
        if (baseResidualValue.compareTo(baseAmount) > 0) {
            throw new IllegalArgumentException(
                    "Residual value cannot exceed the purchase cost — a residual value above cost "
                    + "makes the depreciable base negative and would post negative depreciation.");
        }

        FixedAsset asset = new FixedAsset();
        asset.setName(request.getName());
        asset.setCategory(request.getCategory());
        asset.setPurchaseDate(request.getPurchaseDate() != null
                ? request.getPurchaseDate() : LocalDate.now());
        asset.setBasePurchaseCost(baseAmount);
        asset.setCurrencyMode(request.getCurrencyMode());
        asset.setCurrencyRate(request.getCurrencyRate());
        asset.setPurchaseCost(request.getAmount());
        asset.setUsefulLifeMonths(request.getUsefulLifeMonths());
        asset.setResidualValue(baseResidualValue);
        asset.setOpeningBalance(Boolean.TRUE.equals(request.getOpeningBalance()));
        FixedAsset saved = fixedAssetRepository.save(asset);

        // Books the fixed-asset purchase journal. See AccountingService#journaliseFixedAssetPurchase.
        accountingService.journaliseFixedAssetPurchase(saved.getId());

        return toDto(saved);
    }

    @Override
    @Transactional(readOnly = true)
    public List<FixedAssetDto> getAll() {
        return fixedAssetRepository.findAll().stream()
                .sorted(Comparator.comparing(FixedAsset::getId))
                .map(this::toDto)
                .collect(Collectors.toList());
    }

    /**
     * Returns one fixed asset's list-row fields plus its full depreciation schedule — one entry
     * per posted {@code DEPRECIATION} journal entry (reference type {@code DEPRECIATION},
     * reference id = the asset id), in chronological period order. Throws
     * {@link ResourceNotFoundException} for an unknown id.
     */
    @Override
    @Transactional(readOnly = true)
    public FixedAssetDetailDto getById(Long id) {
        FixedAsset asset = fixedAssetRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Fixed asset not found: " + id));
        List<DepreciationScheduleEntryDto> schedule = journalEntryRepository
                .findByReferenceTypeAndReferenceId(ReferenceType.DEPRECIATION, id).stream()
                .sorted(Comparator.comparing(JournalEntry::getEntryDate)
                        .thenComparing(JournalEntry::getId))
                .map(this::toScheduleEntry)
                .collect(Collectors.toList());
        return new FixedAssetDetailDto(toDto(asset), schedule);
    }

    /**
     * Maps one {@code DEPRECIATION} journal entry to a schedule entry. The amount is the period
     * charge, taken from the first line carrying a debit amount.
     */
    private DepreciationScheduleEntryDto toScheduleEntry(JournalEntry entry) {
        BigDecimal amount = entry.getLines().stream()
                .filter(l -> l.getDebitAmount() != null)
                .map(JournalEntryLine::getDebitAmount)
                .findFirst()
                .orElse(BigDecimal.ZERO);
        String month = entry.getEntryDate().getYear() + "-"
                + String.format("%02d", entry.getEntryDate().getMonthValue());
        return new DepreciationScheduleEntryDto(entry.getId(), entry.getEntryDate(), month, amount);
    }

    private FixedAssetDto toDto(FixedAsset asset) {
        // accumulated_depreciation and net_book_value are derived on the fly:
        //   accumulated = accumulated depreciation summed for this asset
        //   nbv         = base_purchase_cost − accumulated_depreciation
        BigDecimal accumulated = orZero(journalEntryLineRepository
                .sumAccumulatedDepreciationForAsset(asset.getId()));
        BigDecimal nbv = orZero(asset.getBasePurchaseCost()).subtract(accumulated);
        return new FixedAssetDto(
                asset.getId(), asset.getName(), asset.getCategory(),
                asset.getPurchaseDate(), asset.getBasePurchaseCost(), asset.getCurrencyMode(), asset.getCurrencyRate(), asset.getPurchaseCost(),
                asset.getUsefulLifeMonths(), asset.getResidualValue(),
                asset.getStatus().name(),
                asset.getDisposalDate(), asset.getDisposalProceeds(),
                accumulated, nbv, asset.isOpeningBalance());
    }

    private static BigDecimal orZero(BigDecimal v) {
        return v != null ? v : BigDecimal.ZERO;
    }

    /**
     * Runs the monthly depreciation engine. For every ACTIVE asset it computes the monthly
     * straight-line charge {@code (base_purchase_cost − residual_value) / useful_life_months} and
     * posts one {@code DEPRECIATION} journal entry per missing monthly step up to {@code asOf}
     * (see {@link AccountingService#journaliseDepreciationMonth}).
     *
     * <p><b>Amortisation in base currency.</b> The due steps are derived from the <b>base</b>
     * amounts using {@link BigDecimal} arithmetic on a fixed step (scale 4,
     * {@code RoundingMode.HALF_UP}) keyed by <b>month</b> rather than amortising pro-rata over
     * elapsed days. The <b>final</b> month is the exception: rather than the raw step it posts
     * the <i>remainder</i> {@code base_depreciable_amount − ((useful_life_months − 1) × step)},
     * so the per-asset total is exactly the depreciable amount regardless of divide-by-N
     * precision.</p>
     *
     * <p>Effective-month rule: the first depreciation occurs in the <b>month after</b> the
     * purchase month and accrues over {@code useful_life_months} months (bought in May, life 12
     * → June … May of the following year).</p>
     *
     * <p>Always charges only the <i>new</i> periods after every posted run.</p>
     */
    @Override
    @Transactional
    public RunDepreciationSummaryDto runDepreciation(LocalDate asOf) {
        int assetsCharged = 0;
        BigDecimal totalPosted = BigDecimal.ZERO;

        for (FixedAsset asset : fixedAssetRepository.findAll()) {
            // Only ACTIVE assets depreciate. A DISPOSED asset had its depreciation booked up to
            // the month before disposal, so the engine must not post any further depreciation.
            if (asset.getStatus() != FixedAsset.Status.ACTIVE) {
                continue;
            }
            BigDecimal posted = postDueDepreciation(asset, YearMonth.from(asOf));
            if (posted.signum() > 0) {
                assetsCharged++;
                totalPosted = totalPosted.add(posted);
            }
        }

        return new RunDepreciationSummaryDto(asOf, assetsCharged, totalPosted);
    }

    /**
     * Posts one {@code DEPRECIATION} journal entry per missing monthly step for a single fixed
     * asset, up to and including {@code throughMonthInclusive}. This single step is shared by
     * both:
     * <ul>
     *   <li>the on-demand {@link #runDepreciation(LocalDate)} runner, and</li>
     *   <li>{@link #dispose(Long, DisposeFixedAssetRequest)}, which books depreciation up to the
     *       month before the disposal month before the asset is removed.</li>
     * </ul>
     * The effective-month rule (a 12-month life bought in May accrues Jun … May), the remainder
     * on the final month, skipping closed-period months, and resuming from the last posted
     * {@code DEPRECIATION} month all apply. The asset need not be ACTIVE here — the caller
     * decides that.
     *
     * @param asset               the fixed asset to charge
     * @param throughMonthInclusive the last month to include
     * @return the total base amount posted by this call (zero if nothing was due)
     */
    private BigDecimal postDueDepreciation(FixedAsset asset, YearMonth throughMonthInclusive) {
        // The asset accrues over `useful_life_months` months, starting Month-1 = the month after
        // the purchase month. firstEligibleMonth = Month-1; the final eligible month is
        // Month-N where N = useful_life_months. (A 12-month life bought in May → Jun … May.)
        YearMonth firstEligibleMonth = YearMonth.from(asset.getPurchaseDate()).plusMonths(1);
        YearMonth lastMonthOfUsefulLife = firstEligibleMonth.plusMonths(asset.getUsefulLifeMonths() - 1L);

        // The engine is incremental — it always starts from the LAST posted DEPRECIATION month
        // for this asset, so it charges only periods after the previous run. With no prior
        // charge, start from Month-1.
        List<JournalEntry> alreadyCharged = journalEntryRepository
                .findByReferenceTypeAndReferenceId(ReferenceType.DEPRECIATION, asset.getId());
        // A fully-run asset (every useful-life month already charged) has nothing left to post.
        if (alreadyCharged.size() >= asset.getUsefulLifeMonths()) {
            return BigDecimal.ZERO;
        }
        YearMonth resumeFrom = alreadyCharged.stream()
                .map(e -> YearMonth.from(e.getEntryDate()))
                .max(Comparator.naturalOrder())
                .map(m -> m.plusMonths(1))
                .orElse(firstEligibleMonth);
        YearMonth startMonth = resumeFrom.isBefore(firstEligibleMonth) ? firstEligibleMonth : resumeFrom;
        // No charge beyond the asset's final useful-life month, and none past throughMonthInclusive.
        YearMonth endMonth = throughMonthInclusive.isBefore(lastMonthOfUsefulLife)
                ? throughMonthInclusive : lastMonthOfUsefulLife;

        // Base amounts: fixed step keyed by month, with the final month carrying the remainder
        // so the per-asset total equals the depreciable amount (no per-month rounding drift).
        BigDecimal totalDepreciable = asset.getBasePurchaseCost().subtract(asset.getResidualValue());
        BigDecimal monthlyCharge = totalDepreciable
                .divide(BigDecimal.valueOf(asset.getUsefulLifeMonths()), 4, RoundingMode.HALF_UP);

        BigDecimal posted = BigDecimal.ZERO;
        for (YearMonth month = startMonth; !month.isAfter(endMonth); month = month.plusMonths(1)) {
            // Depreciation cannot post into a CLOSED period. A month that has since been closed
            // is skipped and not charged; any OPEN month still posts.
            if (accountingService.isPeriodClosed(month.atEndOfMonth())) {
                continue;
            }
            // Every month posts the fixed step, except the final useful-life month which posts
            // the remainder.
            BigDecimal amount = month.equals(lastMonthOfUsefulLife)
                    ? totalDepreciable.subtract(monthlyCharge.multiply(BigDecimal.valueOf(asset.getUsefulLifeMonths() - 1L)))
                    : monthlyCharge;
            accountingService.journaliseDepreciationMonth(asset.getId(), asset.getName(), month, amount);
            posted = posted.add(amount);
        }
        return posted;
    }

    /**
     * Disposes (sells/writes off) a fixed asset. Order of operations:
     * <ol>
     *   <li>Validate proceeds are non-negative.</li>
     *   <li>Load the asset; reject a missing id or an already-DISPOSED asset.</li>
     *   <li>Book depreciation up to the month <b>before</b> the disposal month, so the
     *       accumulated depreciation on the books is current before the asset is removed. No
     *       partial charge is posted for the disposal month itself; the shared
     *       {@link #postDueDepreciation} engine skips any month whose period is closed.</li>
     *   <li>Mark the asset {@code DISPOSED} with the disposal date and proceeds and save it.</li>
     *   <li>Post the disposal journal through the central posting method
     *       {@link AccountingService#journaliseFixedAssetDisposal}, then return the asset's DTO.
     *       A disposed asset is not picked up by {@link #runDepreciation} again, so no further
     *       depreciation can post against it.</li>
     * </ol>
     * The whole thing is transactional so a posting failure never leaves a half-disposed asset.
     */
    @Override
    @Transactional
    public FixedAssetDto dispose(Long id, DisposeFixedAssetRequest request) {
        BigDecimal proceeds = request.getDisposalProceeds() != null
                ? request.getDisposalProceeds() : BigDecimal.ZERO;
        if (proceeds.signum() < 0) {
            throw new IllegalArgumentException("Disposal proceeds cannot be negative");
        }

        FixedAsset asset = fixedAssetRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Fixed asset not found: " + id));
        if (asset.getStatus() != FixedAsset.Status.ACTIVE) {
            throw new IllegalStateException(
                    "Fixed asset " + id + " is already disposed.");
        }

        LocalDate disposalDate = request.getDisposalDate() != null
                ? request.getDisposalDate() : LocalDate.now();

        // 1. Book the LAST FULL month's depreciation before disposing — strictly BEFORE the
        //    disposal month. An asset disposed during month N books depreciation only up to
        //    month N-1 and posts NO partial disposal-month charge. Re-running is a safe no-op
        //    because already-posted months are never re-charged (incremental resume).
        YearMonth lastFullMonthBeforeDisposal = YearMonth.from(disposalDate).minusMonths(1);
        postDueDepreciation(asset, lastFullMonthBeforeDisposal);

        // 2. Mark DISPOSED with the disposal date and proceeds, then post the disposal journal
        //    through the central journaliseFixedAssetDisposal rather than building it here.
        asset.setStatus(FixedAsset.Status.DISPOSED);
        asset.setDisposalDate(disposalDate);
        asset.setDisposalProceeds(proceeds);
        FixedAsset saved = fixedAssetRepository.save(asset);
        accountingService.journaliseFixedAssetDisposal(saved.getId());

        return toDto(saved);
    }
}
