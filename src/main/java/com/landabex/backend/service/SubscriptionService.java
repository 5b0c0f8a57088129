/*
 * Membership logic behind SubscriptionController: plans, subscriptions sold to clients, freezes,
 * cancellations, the member directory and profile, door check-ins and the gym dashboard. A
 * subscription copies its plan's name, price, visit limit and freeze/grace allowances when it is
 * created, so later plan edits never change one already sold; its end date is the start date plus
 * the plan's duration, less one day. A priced subscription is sold through SaleService as one
 * line (the plan's product, or the system "General Sale" product named after the plan), and the
 * sale's unpaid part is what the member owes. A freeze stops the clock; unfreezing pushes the end
 * date on by the days frozen, up to the remaining freeze allowance unless the freeze was
 * overridden. Every change to a subscription writes a subscription_events row. Check-ins are
 * logged whether or not the member got in.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.CreateSaleDto;
import com.landabex.backend.dto.CreateSaleItemDto;
import com.landabex.backend.dto.SaleDto;
import com.landabex.backend.dto.SubscriptionDtos;
import com.landabex.backend.entity.CheckIn;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.MemberProfile;
import com.landabex.backend.entity.Product;
import com.landabex.backend.entity.Sale;
import com.landabex.backend.entity.Subscription;
import com.landabex.backend.entity.SubscriptionEvent;
import com.landabex.backend.entity.SubscriptionFreeze;
import com.landabex.backend.entity.SubscriptionPlan;
import com.landabex.backend.exception.ResourceNotFoundException;
import com.landabex.backend.repository.CheckInRepository;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.MemberProfileRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SaleRepository;
import com.landabex.backend.repository.SubscriptionEventRepository;
import com.landabex.backend.repository.SubscriptionFreezeRepository;
import com.landabex.backend.repository.SubscriptionPlanRepository;
import com.landabex.backend.repository.SubscriptionRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.server.ResponseStatusException;

/**
 * Subscriptions, freezes, check-ins and the member directory for the gym module.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class SubscriptionService {

    /** Status strings carried by SubscriptionDto.status and accepted by the members filter. */
    public static final String STATUS_ACTIVE = "ACTIVE";
    public static final String STATUS_UPCOMING = "UPCOMING";
    public static final String STATUS_FROZEN = "FROZEN";
    public static final String STATUS_EXHAUSTED = "EXHAUSTED";
    public static final String STATUS_EXPIRED = "EXPIRED";
    public static final String STATUS_CANCELLED = "CANCELLED";
    /** Members filter only: a member with no subscription at all. */
    public static final String STATUS_NONE = "NONE";

    /** Event types written to subscription_events. */
    static final String EVENT_CREATE = "CREATE";
    static final String EVENT_RENEW = "RENEW";
    static final String EVENT_FREEZE = "FREEZE";
    static final String EVENT_UNFREEZE = "UNFREEZE";
    static final String EVENT_CANCEL = "CANCEL";

    /** A subscription ending within this many days counts as expiring soon. */
    static final int EXPIRING_SOON_DAYS = 7;
    /** Expired subscriptions not renewed are listed for this many days after their end. */
    static final int EXPIRED_LOOKBACK_DAYS = 30;
    /**
     * Cap on the dashboard's list of today's check-ins, taken in the order findSince returns them.
     */
    private static final int RECENT_CHECK_INS = 20;
    /**
     * Page size for the check-in history on a member's detail screen; the last check-in shown
     * there is the first row of that page.
     */
    private static final int MEMBER_CHECK_INS = 50;
    /** Earlier than any subscription, so findLiveSince returns every uncancelled one. */
    private static final LocalDate EPOCH = LocalDate.of(1970, 1, 1);
    /**
     * Amounts owed up to and including 0.01 count as settled, both for ALLOWED_DEBT at the door
     * and for the dashboard debt list: 0.01 due is not debt, 0.02 is.
     */
    private static final BigDecimal DUE_TOLERANCE = new BigDecimal("0.01");

    private final SubscriptionRepository subscriptionRepository;
    private final SubscriptionPlanRepository planRepository;
    private final SubscriptionFreezeRepository freezeRepository;
    private final SubscriptionEventRepository eventRepository;
    private final MemberProfileRepository memberProfileRepository;
    private final CheckInRepository checkInRepository;
    private final ClientRepository clientRepository;
    private final ProductRepository productRepository;
    private final SaleRepository saleRepository;
    /**
     * Called only when a priced subscription is sold; zero-price plans never create a sale.
     */
    private final SaleService saleService;

    // ── Plans ──

    @Transactional(readOnly = true)
    public List<SubscriptionDtos.PlanDto> listPlans() {
        // Active plans first, then by name ascending, as the derived query name spells out.
        return planRepository.findAllByOrderByActiveDescNameAsc().stream().map(this::toPlanDto).toList();
    }

    @Transactional
    public SubscriptionDtos.PlanDto createPlan(SubscriptionDtos.SavePlanRequest req) {
        SubscriptionPlan plan = new SubscriptionPlan();
        applyPlan(plan, req);
        // On create, a missing active flag means active; updatePlan instead keeps the current flag
        // when it is omitted.
        plan.setActive(req.active() == null || req.active());
        return toPlanDto(planRepository.save(plan));
    }

    /** Subscriptions already sold keep the values copied from the plan when they were created. */
    @Transactional
    public SubscriptionDtos.PlanDto updatePlan(Long id, SubscriptionDtos.SavePlanRequest req) {
        SubscriptionPlan plan = planRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Subscription plan not found: " + id));
        applyPlan(plan, req);
        if (req.active() != null) {
            plan.setActive(req.active());
        }
        return toPlanDto(planRepository.save(plan));
    }

    private void applyPlan(SubscriptionPlan plan, SubscriptionDtos.SavePlanRequest req) {
        // Checks run in order, and the first failure ends the request with 400; the 128-character
        // limit is measured on the trimmed name.
        if (req == null) throw badRequest("Plan details are required");
        if (req.name() == null || req.name().isBlank()) throw badRequest("Plan name is required");
        if (req.name().trim().length() > 128) throw badRequest("Plan name is longer than 128 characters");
        if (req.durationValue() == null || req.durationValue() < 1) throw badRequest("Duration must be at least 1");
        SubscriptionPlan.DurationUnit unit = parseUnit(req.durationUnit());
        if (req.visitLimit() != null && req.visitLimit() < 0) throw badRequest("Visit limit cannot be negative");
        if (req.price() != null && req.price().signum() < 0) throw badRequest("Price cannot be negative");
        plan.setName(req.name().trim());
        plan.setDurationValue(req.durationValue());
        plan.setDurationUnit(unit);
        // No limit, or a limit of 0, means unlimited visits.
        plan.setVisitLimit(req.visitLimit() != null && req.visitLimit() > 0 ? req.visitLimit() : null);
        // A missing price is stored as zero, which later makes create() skip the sale.
        plan.setPrice(req.price() != null ? req.price() : BigDecimal.ZERO);
        // Null allowances become 0, so a plan saved without freeze fields allows no freeze unless
        // an override is given.
        plan.setFreezeDaysAllowed(nonNegative(req.freezeDaysAllowed(), "Freeze days"));
        plan.setMaxFreezes(nonNegative(req.maxFreezes(), "Max freezes"));
        plan.setGraceDays(nonNegative(req.graceDays(), "Grace days"));
    }

    private static SubscriptionPlan.DurationUnit parseUnit(String unit) {
        if (unit == null || unit.isBlank()) throw badRequest("Duration unit is required");
        // Trimmed and upper-cased with Locale.ROOT so the match does not depend on the server
        // locale.
        String u = unit.trim().toUpperCase(Locale.ROOT);
        // Plural spellings (DAYS, MONTHS…) are read as the singular unit.
        if (u.endsWith("S")) u = u.substring(0, u.length() - 1);
        // An unknown name, or a lone "S" that strips to an empty string, comes back as a 400
        // rather than an IllegalArgumentException.
        try {
            return SubscriptionPlan.DurationUnit.valueOf(u);
        } catch (IllegalArgumentException e) {
            throw badRequest("Unknown duration unit: " + unit);
        }
    }

    private static int nonNegative(Integer value, String field) {
        // Null counts as 0; only negative values are rejected.
        if (value == null) return 0;
        if (value < 0) throw badRequest(field + " cannot be negative");
        return value;
    }

    // ── Memberships ──

    /**
     * Sells a plan to a client. With fromPreviousEnd the new subscription starts the day after the
     * client's latest one ends, provided that one is still running or within its grace days;
     * otherwise it starts on startDate, or today. Overlapping a running subscription needs
     * confirmActive. A priced plan is sold through SaleService with the request's payment fields.
     */
    @Transactional
    public SubscriptionDtos.SubscriptionDto create(SubscriptionDtos.CreateSubscriptionRequest req) {
        if (req == null || req.clientId() == null) throw badRequest("clientId is required");
        if (req.planId() == null) throw badRequest("planId is required");
        // Soft-deleted clients are reported as not found.
        Client client = clientRepository.findByIdAndDeletedFalse(req.clientId())
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + req.clientId()));
        SubscriptionPlan plan = planRepository.findById(req.planId())
                .orElseThrow(() -> new ResourceNotFoundException("Subscription plan not found: " + req.planId()));
        // An inactive plan can still be listed and edited, but it cannot be sold.
        if (!plan.isActive()) throw badRequest("Plan " + plan.getName() + " is not active");

        LocalDate today = LocalDate.now();
        List<Subscription> history = subscriptionRepository.findByClientNewestFirst(client.getId());
        // previous is the uncancelled subscription ending last, with ties going to the higher id;
        // it may be expired, running or upcoming.
        Subscription previous = history.stream()
                .filter(s -> !s.isCancelled())
                .max(Comparator.comparing(Subscription::getEndDate).thenComparing(Subscription::getId))
                .orElse(null);

        LocalDate start = req.startDate() != null ? req.startDate() : today;
        // Chaining needs the previous end plus its grace days to be today or later. Ending on day
        // 10 with 3 grace days, today day 13 gives a start of day 11; on day 14, start stays at
        // startDate or today.
        if (Boolean.TRUE.equals(req.fromPreviousEnd()) && previous != null
                && !previous.getEndDate().plusDays(nz(previous.getGraceDays())).isBefore(today)) {
            start = previous.getEndDate().plusDays(1);
        }
        LocalDate end = endDate(start, plan);

        // A running or upcoming subscription that overlaps the new period must be confirmed.
        final LocalDate newStart = start;
        // Both ranges are inclusive, so a subscription ending on the new start day overlaps. A
        // chained start lies one day past previous, so previous itself never overlaps here. The
        // first hit in newest-first order is the one named in the 409.
        Subscription overlapping = history.stream()
                .filter(s -> !s.isCancelled())
                .filter(s -> !s.getEndDate().isBefore(newStart) && !s.getStartDate().isAfter(end))
                .findFirst().orElse(null);
        if (overlapping != null && !Boolean.TRUE.equals(req.confirmActive())) {
            throw new ResponseStatusException(HttpStatus.CONFLICT,
                    "Client already has subscription #" + overlapping.getSubscriptionNumber()
                            + " running until " + overlapping.getEndDate());
        }

        Subscription sub = new Subscription();
        // Numbers run on from the highest one stored; with none stored, the first is 1.
        sub.setSubscriptionNumber(nz(subscriptionRepository.maxNumber()) + 1);
        sub.setClient(client);
        sub.setPlanId(plan.getId());
        sub.setPlanName(plan.getName());
        // A null plan price becomes 0 here, and that is the value the sale check below tests.
        sub.setPrice(plan.getPrice() != null ? plan.getPrice() : BigDecimal.ZERO);
        sub.setStartDate(start);
        sub.setEndDate(end);
        sub.setVisitLimit(plan.getVisitLimit());
        sub.setVisitsUsed(0);
        sub.setFreezeDaysAllowed(nz(plan.getFreezeDaysAllowed()));
        sub.setMaxFreezes(nz(plan.getMaxFreezes()));
        sub.setFreezeDaysUsed(0);
        sub.setFreezesUsed(0);
        sub.setGraceDays(nz(plan.getGraceDays()));
        // Any earlier uncancelled subscription is recorded as the one renewed, whether or not
        // fromPreviousEnd was used; the same test picks RENEW or CREATE for the event below.
        sub.setRenewedFromId(previous != null ? previous.getId() : null);
        sub.setNotes(blankToNull(req.notes()));

        // The sale is created before the subscription is saved, so it cannot carry the
        // subscription's id; its notes use the number already assigned above. A zero-price
        // subscription keeps a null saleId and always shows nothing due.
        if (sub.getPrice().signum() > 0) {
            SaleDto sale = saleService.createSale(buildSale(req, plan, client, sub));
            sub.setSaleId(sale.getId());
        }

        sub = subscriptionRepository.save(sub);
        event(sub.getId(), previous != null ? EVENT_RENEW : EVENT_CREATE,
                plan.getName() + ": " + start + " → " + end
                        + (previous != null ? " (after #" + previous.getSubscriptionNumber() + ")" : ""));
        log.info("Subscription #{} created for client {} ({} → {})",
                sub.getSubscriptionNumber(), client.getId(), start, end);
        // Due is read back from the sale, so a partly paid sale shows its outstanding balance at
        // once.
        return toDto(sub, dueBySale(List.of(sub)), today);
    }

    private CreateSaleDto buildSale(SubscriptionDtos.CreateSubscriptionRequest req, SubscriptionPlan plan,
                                    Client client, Subscription sub) {
        CreateSaleItemDto item = new CreateSaleItemDto();
        // A linked product that is missing or soft-deleted is treated as no link.
        Product planProduct = plan.getProductId() != null
                ? productRepository.findByIdAndDeletedFalse(plan.getProductId()).orElse(null)
                : null;
        if (planProduct != null) {
            item.setProductId(planProduct.getId());
        } else {
            // No product linked to the plan: sell it on the system "General Sale" product under
            // the plan's name.
            Product general = productRepository.findFirstBySystemTrue()
                    .filter(p -> !p.isDeleted())
                    .orElseThrow(() -> new IllegalStateException("The system sale product is missing"));
            item.setProductId(general.getId());
            item.setCustomName(plan.getName());
        }
        item.setQuantity(BigDecimal.ONE);
        // One unit at the subscription's copied price; the currency, payment and discount fields
        // from the request are passed through for SaleService to apply.
        item.setUnitPrice(sub.getPrice());

        CreateSaleDto sale = new CreateSaleDto();
        sale.setClientId(client.getId());
        sale.setItems(List.of(item));
        sale.setCurrencyMode(req.currencyMode());
        sale.setCurrencyRate(req.currencyRate());
        sale.setShiftId(req.shiftId());
        sale.setPaidAmount(req.paidAmount());
        sale.setAmountToCharge(req.amountToCharge());
        sale.setDiscountType(req.discountType());
        sale.setDiscountValue(req.discountValue());
        sale.setNotes("Subscription #" + sub.getSubscriptionNumber() + " — " + plan.getName()
                + " (" + sub.getStartDate() + " → " + sub.getEndDate() + ")");
        return sale;
    }

    /** Start plus the plan's duration, less one day: a month from 1 March ends on 31 March. */
    static LocalDate endDate(LocalDate start, SubscriptionPlan plan) {
        // A missing or non-positive duration counts as 1, and a missing unit as MONTH.
        int n = plan.getDurationValue() != null && plan.getDurationValue() > 0 ? plan.getDurationValue() : 1;
        SubscriptionPlan.DurationUnit unit = plan.getDurationUnit() != null
                ? plan.getDurationUnit() : SubscriptionPlan.DurationUnit.MONTH;
        LocalDate after = switch (unit) {
            case DAY -> start.plusDays(n);
            case WEEK -> start.plusWeeks(n);
            case MONTH -> start.plusMonths(n);
            case YEAR -> start.plusYears(n);
        };
        // Taking one day off makes the range inclusive: one week from day 1 reaches day 8, so the
        // end is day 7, which is seven days. plusMonths clamps to the month's last day, so
        // starting on the 31st before a 30-day month reaches the 30th, and the end is the 29th.
        return after.minusDays(1);
    }

    /**
     * Freezes a running subscription from today. Without override the plan's freeze count and
     * freeze days must not be used up.
     */
    @Transactional
    public SubscriptionDtos.SubscriptionDto freeze(Long id, SubscriptionDtos.FreezeRequest req) {
        Subscription sub = requireSubscription(id);
        LocalDate today = LocalDate.now();
        // Only a subscription covering today can be frozen; its start and end days count as
        // covered.
        if (sub.isCancelled()) throw badRequest("Subscription is cancelled");
        if (sub.getFrozenSince() != null) throw badRequest("Subscription is already frozen");
        if (sub.getStartDate().isAfter(today)) throw badRequest("Subscription has not started yet");
        if (sub.getEndDate().isBefore(today)) throw badRequest("Subscription has expired");

        boolean override = req != null && Boolean.TRUE.equals(req.override());
        if (!override) {
            // Both limits compare used against allowed, so with 9 of 10 freeze days used a new
            // freeze still starts; unfreeze then caps the extension at the 1 day left.
            if (nz(sub.getFreezesUsed()) >= nz(sub.getMaxFreezes())) {
                throw badRequest("No freezes left on this subscription");
            }
            if (nz(sub.getFreezeDaysUsed()) >= nz(sub.getFreezeDaysAllowed())) {
                throw badRequest("No freeze days left on this subscription");
            }
        }
        String reason = req != null ? blankToNull(req.reason()) : null;
        if (reason != null && reason.length() > 255) throw badRequest("Freeze reason is longer than 255 characters");

        sub.setFrozenSince(today);
        // The freeze count grows even under override, so overridden freezes still use up the
        // allowance for later ones.
        sub.setFreezesUsed(nz(sub.getFreezesUsed()) + 1);
        sub = subscriptionRepository.save(sub);

        SubscriptionFreeze freeze = new SubscriptionFreeze();
        freeze.setSubscriptionId(sub.getId());
        freeze.setFromDate(today);
        freeze.setReason(reason);
        freeze.setOverridden(override);
        // Null when there is no authenticated caller.
        freeze.setUsername(currentUsername());
        freezeRepository.save(freeze);

        event(sub.getId(), EVENT_FREEZE, (override ? "Override. " : "") + (reason != null ? reason : ""));
        return toDto(sub, dueBySale(List.of(sub)), today);
    }

    /**
     * Ends the open freeze. The end date moves on by the days frozen; without override the
     * extension stops at what is left of the freeze-day allowance.
     */
    @Transactional
    public SubscriptionDtos.SubscriptionDto unfreeze(Long id) {
        Subscription sub = requireSubscription(id);
        if (sub.isCancelled()) throw badRequest("Subscription is cancelled");
        if (sub.getFrozenSince() == null) throw badRequest("Subscription is not frozen");
        LocalDate today = LocalDate.now();

        // The newest freeze row without an end date is the open one; if none exists, the
        // subscription is still unfrozen but no row is closed.
        SubscriptionFreeze open = freezeRepository.findFirstBySubscriptionIdAndToDateIsNullOrderByIdDesc(sub.getId())
                .orElse(null);
        // Days count from the freeze day up to but not including today: frozen on day 5 and
        // unfrozen on day 12 gives 7, and unfreezing on the freeze day gives 0.
        int days = (int) Math.max(0, ChronoUnit.DAYS.between(sub.getFrozenSince(), today));
        boolean overridden = open != null && open.isOverridden();
        int remaining = Math.max(0, nz(sub.getFreezeDaysAllowed()) - nz(sub.getFreezeDaysUsed()));
        // Remaining is measured before this freeze's days are added. With 10 allowed, 6 used and 7
        // frozen, remaining is 4, so the end moves 4 days, or all 7 if the freeze was overridden.
        int extension = overridden ? days : Math.min(days, remaining);

        sub.setEndDate(sub.getEndDate().plusDays(extension));
        // All frozen days are counted even past the allowance, so freezeDaysUsed can exceed
        // freezeDaysAllowed, which then blocks further freezes without override.
        sub.setFreezeDaysUsed(nz(sub.getFreezeDaysUsed()) + days);
        sub.setFrozenSince(null);
        sub = subscriptionRepository.save(sub);
        if (open != null) {
            open.setToDate(today);
            open.setDays(days);
            freezeRepository.save(open);
        }
        event(sub.getId(), EVENT_UNFREEZE, days + " day(s) frozen, end date extended by "
                + extension + " to " + sub.getEndDate());
        return toDto(sub, dueBySale(List.of(sub)), today);
    }

    /** Cancels a subscription. The linked sale is left alone; it is cancelled from the sales screen. */
    @Transactional
    public SubscriptionDtos.SubscriptionDto cancel(Long id, SubscriptionDtos.CancelRequest req) {
        Subscription sub = requireSubscription(id);
        // A second cancel is refused, and the 500-character reason limit is checked before
        // anything changes.
        if (sub.isCancelled()) throw badRequest("Subscription is already cancelled");
        String reason = req != null ? blankToNull(req.reason()) : null;
        if (reason != null && reason.length() > 500) throw badRequest("Cancel reason is longer than 500 characters");
        sub = cancelInternal(sub, reason);
        return toDto(sub, dueBySale(List.of(sub)), LocalDate.now());
    }

    /** A cancelled sale takes the subscriptions it paid for with it. */
    @Transactional
    public void onSaleCancelled(Long saleId) {
        // A null id is ignored, and subscriptions already cancelled are skipped so they get no
        // second CANCEL event.
        if (saleId == null) return;
        for (Subscription sub : subscriptionRepository.findBySaleId(saleId)) {
            if (sub.isCancelled()) continue;
            cancelInternal(sub, "Sale #" + saleId + " cancelled");
            log.info("Subscription #{} cancelled with sale {}", sub.getSubscriptionNumber(), saleId);
        }
    }

    /**
     * Shared by cancel() and onSaleCancelled(): closes any open freeze, marks the subscription
     * cancelled and writes the CANCEL event.
     */
    private Subscription cancelInternal(Subscription sub, String reason) {
        LocalDate today = LocalDate.now();
        if (sub.getFrozenSince() != null) {
            // Close the open freeze span; a cancelled subscription gets no extension.
            int days = (int) Math.max(0, ChronoUnit.DAYS.between(sub.getFrozenSince(), today));
            freezeRepository.findFirstBySubscriptionIdAndToDateIsNullOrderByIdDesc(sub.getId()).ifPresent(f -> {
                f.setToDate(today);
                f.setDays(days);
                freezeRepository.save(f);
            });
            // The frozen days still count as used, but the end date is not moved.
            sub.setFreezeDaysUsed(nz(sub.getFreezeDaysUsed()) + days);
            sub.setFrozenSince(null);
        }
        sub.setCancelled(true);
        sub.setCancelledAt(LocalDateTime.now());
        sub.setCancelReason(reason);
        Subscription saved = subscriptionRepository.save(sub);
        event(saved.getId(), EVENT_CANCEL, reason);
        return saved;
    }

    // ── Members ──

    /**
     * Clients that have a subscription or a member profile, by name. search matches name or phone;
     * status matches the current subscription's status, or NONE for members without one.
     */
    @Transactional(readOnly = true)
    public List<SubscriptionDtos.MemberDto> members(String search, String status) {
        LocalDate today = LocalDate.now();
        // Reads every subscription and every profile, then groups the subscriptions by client in
        // memory.
        List<Subscription> all = subscriptionRepository.findAll();
        Map<Long, List<Subscription>> byClient = new HashMap<>();
        for (Subscription s : all) {
            byClient.computeIfAbsent(s.getClient().getId(), k -> new ArrayList<>()).add(s);
        }
        // Members are the union of clients with any subscription, cancelled ones included, and
        // clients with a profile.
        Set<Long> clientIds = new HashSet<>(byClient.keySet());
        memberProfileRepository.findAll().forEach(p -> clientIds.add(p.getClientId()));

        String needle = search != null && !search.isBlank() ? search.trim().toLowerCase(Locale.ROOT) : null;
        // Blank or ALL means no status filter; otherwise the value is upper-cased and compared
        // with the status strings, NONE included.
        String wanted = status != null && !status.isBlank() && !"ALL".equalsIgnoreCase(status.trim())
                ? status.trim().toUpperCase(Locale.ROOT) : null;

        // Soft-deleted clients drop out; the search is a case-insensitive substring match on name
        // or phone.
        List<Client> clients = clientRepository.findAllById(clientIds).stream()
                .filter(c -> !c.isDeleted())
                .filter(c -> needle == null
                        || (c.getName() != null && c.getName().toLowerCase(Locale.ROOT).contains(needle))
                        || (c.getPhoneNumber() != null && c.getPhoneNumber().toLowerCase(Locale.ROOT).contains(needle)))
                .toList();

        Map<Long, Subscription> currentByClient = new HashMap<>();
        for (Client c : clients) {
            // current() falls back to a cancelled subscription, so a client whose subscriptions
            // are all cancelled shows CANCELLED, and NONE is reported only for profile-only
            // clients.
            Subscription current = current(byClient.getOrDefault(c.getId(), List.of()), today);
            if (current != null) currentByClient.put(c.getId(), current);
        }
        // One sale lookup covers the current subscriptions of all listed clients.
        Map<Long, BigDecimal> due = dueBySale(currentByClient.values());

        List<SubscriptionDtos.MemberDto> result = new ArrayList<>();
        for (Client c : clients) {
            Subscription current = currentByClient.get(c.getId());
            String currentStatus = current != null ? status(current, today) : STATUS_NONE;
            if (wanted != null && !wanted.equals(currentStatus)) continue;
            // Runs one query per listed member, reading a single row of that member's check-ins.
            LocalDateTime lastCheckIn = checkInRepository.findByClient(c.getId(), PageRequest.of(0, 1)).stream()
                    .findFirst().map(CheckIn::getCheckedInAt).orElse(null);
            result.add(new SubscriptionDtos.MemberDto(c.getId(), c.getName(), c.getPhoneNumber(),
                    current != null ? toDto(current, due, today) : null, lastCheckIn));
        }
        // Sorted by name ignoring case, with clients without a name last.
        result.sort(Comparator.comparing(SubscriptionDtos.MemberDto::name,
                Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        return result;
    }

    @Transactional(readOnly = true)
    public SubscriptionDtos.MemberDetailDto member(Long clientId) {
        Client client = requireClient(clientId);
        LocalDate today = LocalDate.now();
        // Cancelled subscriptions are included, so the detail screen shows the whole history.
        List<Subscription> subs = subscriptionRepository.findByClientNewestFirst(clientId);
        Map<Long, BigDecimal> due = dueBySale(subs);
        List<SubscriptionDtos.SubscriptionDto> subDtos = subs.stream().map(s -> toDto(s, due, today)).toList();

        List<Long> ids = subs.stream().map(Subscription::getId).toList();
        // The event query is skipped when the client has no subscriptions.
        List<SubscriptionDtos.EventDto> events = ids.isEmpty() ? List.of()
                : eventRepository.findForSubscriptions(ids).stream().map(SubscriptionService::toEventDto).toList();
        List<SubscriptionDtos.FreezeDto> freezes = new ArrayList<>();
        // Freezes are loaded per subscription, then merged and sorted newest start date first,
        // with the higher id first on the same day.
        for (Long id : ids) {
            freezeRepository.findBySubscriptionIdOrderByFromDateDesc(id).forEach(f -> freezes.add(toFreezeDto(f)));
        }
        freezes.sort(Comparator.comparing(SubscriptionDtos.FreezeDto::fromDate).reversed()
                .thenComparing(SubscriptionDtos.FreezeDto::id, Comparator.reverseOrder()));

        // Names come from the subscriptions' copied plan names, so a check-in shows the name as
        // sold even after a plan rename.
        Map<Long, String> planNames = new HashMap<>();
        subs.forEach(s -> planNames.put(s.getId(), s.getPlanName()));
        List<CheckIn> checkIns = checkInRepository.findByClient(clientId, PageRequest.of(0, MEMBER_CHECK_INS));
        List<SubscriptionDtos.CheckInDto> checkInDtos = checkIns.stream()
                .map(ci -> toCheckInDto(ci, planNames)).toList();
        // Counts admitted check-ins from midnight on the first day of the current month.
        long thisMonth = checkInRepository.countAdmittedSince(clientId, today.withDayOfMonth(1).atStartOfDay());

        Subscription current = current(subs, today);
        // The last check-in is the first row of the page read above, or null when the client has
        // none.
        SubscriptionDtos.MemberDto member = new SubscriptionDtos.MemberDto(client.getId(), client.getName(),
                client.getPhoneNumber(), current != null ? toDto(current, due, today) : null,
                checkIns.isEmpty() ? null : checkIns.get(0).getCheckedInAt());
        MemberProfile profile = memberProfileRepository.findByClientId(clientId).orElse(null);
        return new SubscriptionDtos.MemberDetailDto(member, toProfileDto(client, profile, today),
                subDtos, events, freezes, checkInDtos, thisMonth);
    }

    /** Saves the member's profile; name, phone and address are written to the client itself. */
    @Transactional
    public SubscriptionDtos.MemberProfileDto saveProfile(Long clientId, SubscriptionDtos.SaveMemberProfileRequest req) {
        Client client = requireClient(clientId);
        if (req == null) throw badRequest("Profile details are required");
        // A null field leaves the client's value as it is; a blank name is rejected, while a blank
        // phone or address clears it.
        if (req.name() != null) {
            if (req.name().isBlank()) throw badRequest("Name cannot be empty");
            client.setName(req.name().trim());
        }
        if (req.phone() != null) client.setPhoneNumber(blankToNull(req.phone()));
        if (req.address() != null) client.setAddress(blankToNull(req.address()));
        clientRepository.save(client);

        // The profile row is created on first save.
        MemberProfile profile = memberProfileRepository.findByClientId(clientId).orElseGet(() -> {
            MemberProfile p = new MemberProfile();
            p.setClientId(clientId);
            return p;
        });
        // Today is accepted as a birth date; only later dates fail.
        if (req.birthDate() != null && req.birthDate().isAfter(LocalDate.now())) {
            throw badRequest("Birth date cannot be in the future");
        }
        // Unlike the client fields above, every profile field is overwritten, so leaving one out
        // of the request clears it.
        profile.setBirthDate(req.birthDate());
        profile.setGender(limit(blankToNull(req.gender()), 10, "Gender"));
        profile.setEmergencyName(limit(blankToNull(req.emergencyName()), 128, "Emergency contact name"));
        profile.setEmergencyPhone(limit(blankToNull(req.emergencyPhone()), 40, "Emergency phone"));
        profile.setHealthNotes(limit(blankToNull(req.healthNotes()), 500, "Health notes"));
        profile.setNotes(limit(blankToNull(req.notes()), 500, "Notes"));
        profile = memberProfileRepository.save(profile);
        return toProfileDto(client, profile, LocalDate.now());
    }

    // ── Check-in ──

    /**
     * Logs a door entry. A subscription running today, not frozen and with visits left admits
     * the member (ALLOWED_DEBT when its sale is not fully paid); an expired one still admits within
     * its grace days (GRACE). Otherwise the entry is denied as frozen, upcoming, expired (out of
     * time or of visits) or none, unless override admits it anyway (OVERRIDE). An admitted entry
     * uses one visit of the subscription it was made on.
     */
    @Transactional
    public SubscriptionDtos.CheckInResultDto checkIn(SubscriptionDtos.CheckInRequest req) {
        if (req == null || req.clientId() == null) throw badRequest("clientId is required");
        Client client = requireClient(req.clientId());
        LocalDate today = LocalDate.now();
        // Cancelled subscriptions take no part in the decision; the rest keep the repository's
        // newest-first order.
        List<Subscription> live = subscriptionRepository.findByClientNewestFirst(client.getId()).stream()
                .filter(s -> !s.isCancelled())
                .toList();

        Subscription chosen = null;
        CheckIn.Result result = null;

        // Subscriptions whose range includes today; the first one in that order that is unfrozen
        // and has visits left admits the member.
        List<Subscription> covering = live.stream()
                .filter(s -> !s.getStartDate().isAfter(today) && !s.getEndDate().isBefore(today))
                .toList();
        for (Subscription s : covering) {
            if (s.getFrozenSince() == null && hasVisitsLeft(s)) {
                chosen = s;
                result = CheckIn.Result.ALLOWED;
                break;
            }
        }
        if (chosen == null) {
            // Within grace after the latest expired subscription.
            Subscription lastExpired = live.stream()
                    .filter(s -> s.getEndDate().isBefore(today))
                    .max(Comparator.comparing(Subscription::getEndDate))
                    .orElse(null);
            // Grace applies only when nothing covers today, and only to the expired subscription
            // ending last, which must be unfrozen, have visits left and still be within its grace
            // days: ended on day 10 with 2 grace days, it admits through day 12.
            if (covering.isEmpty() && lastExpired != null && lastExpired.getFrozenSince() == null
                    && hasVisitsLeft(lastExpired)
                    && !lastExpired.getEndDate().plusDays(nz(lastExpired.getGraceDays())).isBefore(today)) {
                chosen = lastExpired;
                result = CheckIn.Result.GRACE;
            } else {
                // Denial reasons are tried in this order: frozen, out of visits, upcoming,
                // expired, none. A covering subscription that is both frozen and used up is
                // reported as frozen, and running out of visits is reported as DENIED_EXPIRED.
                Subscription frozen = covering.stream().filter(s -> s.getFrozenSince() != null).findFirst().orElse(null);
                Subscription usedUp = covering.stream().filter(s -> !hasVisitsLeft(s)).findFirst().orElse(null);
                Subscription upcoming = live.stream().filter(s -> s.getStartDate().isAfter(today))
                        .min(Comparator.comparing(Subscription::getStartDate)).orElse(null);
                if (frozen != null) {
                    chosen = frozen;
                    result = CheckIn.Result.DENIED_FROZEN;
                } else if (usedUp != null) {
                    chosen = usedUp;
                    result = CheckIn.Result.DENIED_EXPIRED;
                } else if (upcoming != null) {
                    chosen = upcoming;
                    result = CheckIn.Result.DENIED_UPCOMING;
                } else if (lastExpired != null) {
                    chosen = lastExpired;
                    result = CheckIn.Result.DENIED_EXPIRED;
                } else {
                    // With no subscription at all, chosen stays null, so no visit is counted and
                    // the check-in row has no subscription.
                    result = CheckIn.Result.DENIED_NONE;
                }
            }
        }

        Map<Long, BigDecimal> due = chosen != null ? dueBySale(List.of(chosen)) : Map.of();
        // Only a plain ALLOWED becomes ALLOWED_DEBT; GRACE entries keep their result whatever is
        // owed.
        if (result == CheckIn.Result.ALLOWED && dueOf(chosen, due).compareTo(DUE_TOLERANCE) > 0) {
            result = CheckIn.Result.ALLOWED_DEBT;
        }
        boolean admitted = result == CheckIn.Result.ALLOWED || result == CheckIn.Result.ALLOWED_DEBT
                || result == CheckIn.Result.GRACE;
        // Override only changes a denied result and admits on the chosen subscription, so a visit
        // is taken even from a frozen or used-up one and visitsUsed can pass the limit.
        if (!admitted && Boolean.TRUE.equals(req.override())) {
            result = CheckIn.Result.OVERRIDE;
            admitted = true;
        }

        // The chosen subscription is saved only when it takes a visit; a denied attempt leaves it
        // unchanged.
        if (admitted && chosen != null) {
            chosen.setVisitsUsed(nz(chosen.getVisitsUsed()) + 1);
            chosen = subscriptionRepository.save(chosen);
        }

        // A row is written for every attempt, admitted or not, holding the result that decided it.
        CheckIn checkIn = new CheckIn();
        checkIn.setClient(client);
        checkIn.setSubscriptionId(chosen != null ? chosen.getId() : null);
        checkIn.setCheckedInAt(LocalDateTime.now());
        checkIn.setResult(result);
        checkIn.setAdmitted(admitted);
        checkIn.setUsername(currentUsername());
        checkIn = checkInRepository.save(checkIn);

        // Holds the single plan name needed to label this check-in.
        Map<Long, String> planNames = chosen != null ? Map.of(chosen.getId(), chosen.getPlanName()) : Map.of();
        return new SubscriptionDtos.CheckInResultDto(result.name(), admitted,
                toCheckInDto(checkIn, planNames),
                chosen != null ? toDto(chosen, due, today) : null);
    }

    @Transactional
    public SubscriptionDtos.CheckInDto checkOut(Long id) {
        CheckIn checkIn = checkInRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Check-in not found: " + id));
        // Denied entries cannot be checked out, and each admitted entry can be checked out only
        // once.
        if (!checkIn.isAdmitted()) throw badRequest("This entry was not admitted");
        if (checkIn.getCheckedOutAt() != null) throw badRequest("Already checked out");
        checkIn.setCheckedOutAt(LocalDateTime.now());
        checkIn = checkInRepository.save(checkIn);
        return toCheckInDto(checkIn, planNamesOf(List.of(checkIn)));
    }

    @Transactional(readOnly = true)
    public List<SubscriptionDtos.CheckInDto> checkInsSince(LocalDate from) {
        List<CheckIn> rows = checkInRepository.findSince(from.atStartOfDay());
        Map<Long, String> planNames = planNamesOf(rows);
        return rows.stream().map(ci -> toCheckInDto(ci, planNames)).toList();
    }

    // ── Dashboard ──

    @Transactional(readOnly = true)
    public SubscriptionDtos.DashboardDto dashboard() {
        LocalDate today = LocalDate.now();

        List<CheckIn> todays = checkInRepository.findSince(today.atStartOfDay());
        // checkInsToday counts only admitted entries, and inGymNow also needs no check-out yet;
        // recent takes the first 20 rows as returned, denied ones included.
        long checkInsToday = todays.stream().filter(CheckIn::isAdmitted).count();
        long inGymNow = todays.stream().filter(ci -> ci.isAdmitted() && ci.getCheckedOutAt() == null).count();
        Map<Long, String> planNames = planNamesOf(todays);
        List<SubscriptionDtos.CheckInDto> recent = todays.stream().limit(RECENT_CHECK_INS)
                .map(ci -> toCheckInDto(ci, planNames)).toList();

        // Every uncancelled subscription of a live client; the debt list needs them all.
        List<Subscription> all = subscriptionRepository.findLiveSince(EPOCH);
        // One due map for all uncancelled subscriptions serves the expiring, expired and debt
        // lists.
        Map<Long, BigDecimal> due = dueBySale(all);

        Set<Long> activeClients = new HashSet<>();
        Set<Long> coveredClients = new HashSet<>();
        List<Subscription> expiring = new ArrayList<>();
        for (Subscription s : all) {
            // A client counts as covered by any uncancelled subscription ending today or later,
            // frozen and upcoming ones included; covered clients are kept out of the expired list.
            if (!s.getEndDate().isBefore(today)) coveredClients.add(s.getClient().getId());
            if (STATUS_ACTIVE.equals(status(s, today))) {
                activeClients.add(s.getClient().getId());
                // Expiring means ACTIVE and ending within 7 days, inclusive: with today day 1, an
                // end on day 8 qualifies and one on day 9 does not.
                if (!s.getEndDate().isAfter(today.plusDays(EXPIRING_SOON_DAYS))) expiring.add(s);
            }
        }
        // Clients whose running subscription is followed by one already sold are not expiring.
        Map<Long, LocalDate> latestEndByClient = new HashMap<>();
        for (Subscription s : all) {
            latestEndByClient.merge(s.getClient().getId(), s.getEndDate(), (a, b) -> a.isAfter(b) ? a : b);
        }
        // The latest end is taken over every uncancelled subscription, upcoming ones included, so
        // a renewal that is sold but not yet started removes the running one from the list.
        expiring.removeIf(s -> latestEndByClient.get(s.getClient().getId()).isAfter(s.getEndDate()));
        expiring.sort(Comparator.comparing(Subscription::getEndDate));

        // Latest subscription per client that ended recently, for clients with nothing running.
        Map<Long, Subscription> expiredByClient = new LinkedHashMap<>();
        LocalDate lookback = today.minusDays(EXPIRED_LOOKBACK_DAYS);
        for (Subscription s : all) {
            Long cid = s.getClient().getId();
            if (coveredClients.contains(cid)) continue;
            // Keeps only ends before today and no earlier than 30 days back: with today day 40,
            // the window is days 10 to 39.
            if (!s.getEndDate().isBefore(today) || s.getEndDate().isBefore(lookback)) continue;
            // Keeps each client's latest-ending subscription in that window.
            expiredByClient.merge(cid, s, (a, b) -> a.getEndDate().isAfter(b.getEndDate()) ? a : b);
        }
        List<Subscription> expired = new ArrayList<>(expiredByClient.values());
        expired.sort(Comparator.comparing(Subscription::getEndDate).reversed());

        // Any uncancelled subscription owing more than the tolerance is listed, whatever its
        // status, largest amount first.
        List<Subscription> withDebt = all.stream()
                .filter(s -> dueOf(s, due).compareTo(DUE_TOLERANCE) > 0)
                .sorted(Comparator.comparing((Subscription s) -> dueOf(s, due)).reversed())
                .toList();
        BigDecimal totalDue = withDebt.stream().map(s -> dueOf(s, due)).reduce(BigDecimal.ZERO, BigDecimal::add);

        // Frozen subscriptions come from their own query, less those of soft-deleted clients,
        // oldest freeze first, with their own due map.
        List<Subscription> frozen = subscriptionRepository.findFrozen().stream()
                .filter(s -> !s.getClient().isDeleted())
                .sorted(Comparator.comparing(Subscription::getFrozenSince))
                .toList();
        Map<Long, BigDecimal> frozenDue = dueBySale(frozen);

        return new SubscriptionDtos.DashboardDto(
                checkInsToday,
                inGymNow,
                activeClients.size(),
                expiring.size(),
                totalDue,
                recent,
                expiring.stream().map(s -> toDto(s, due, today)).toList(),
                expired.stream().map(s -> toDto(s, due, today)).toList(),
                withDebt.stream().map(s -> toDto(s, due, today)).toList(),
                frozen.stream().map(s -> toDto(s, frozenDue, today)).toList());
    }

    // ── Status and mapping ──

    /** The status shown for a subscription on a given day. */
    static String status(Subscription s, LocalDate today) {
        // Checks run in priority order: a cancelled subscription is CANCELLED even while frozen,
        // and a frozen one stays FROZEN after its end date passes. EXHAUSTED applies only inside
        // the running period.
        if (s.isCancelled()) return STATUS_CANCELLED;
        if (s.getFrozenSince() != null) return STATUS_FROZEN;
        if (s.getStartDate().isAfter(today)) return STATUS_UPCOMING;
        if (s.getEndDate().isBefore(today)) return STATUS_EXPIRED;
        if (!hasVisitsLeft(s)) return STATUS_EXHAUSTED;
        return STATUS_ACTIVE;
    }

    private static boolean hasVisitsLeft(Subscription s) {
        // A null limit means unlimited; with a limit of 10, the tenth visit is allowed and the
        // eleventh is not.
        return s.getVisitLimit() == null || nz(s.getVisitsUsed()) < s.getVisitLimit();
    }

    /**
     * The subscription that stands for a client now: one running today, else the next upcoming,
     * else the latest expired, else the latest cancelled.
     */
    private static Subscription current(List<Subscription> subs, LocalDate today) {
        // Among running subscriptions, the one ending last wins. Next comes the upcoming one
        // starting first, then, since only expired ones remain, the one ending last. With no
        // uncancelled subscription at all, the cancelled one with the highest id is used.
        List<Subscription> live = subs.stream().filter(s -> !s.isCancelled()).toList();
        return live.stream()
                .filter(s -> !s.getStartDate().isAfter(today) && !s.getEndDate().isBefore(today))
                .max(Comparator.comparing(Subscription::getEndDate))
                .or(() -> live.stream().filter(s -> s.getStartDate().isAfter(today))
                        .min(Comparator.comparing(Subscription::getStartDate)))
                .or(() -> live.stream().max(Comparator.comparing(Subscription::getEndDate)))
                .or(() -> subs.stream().max(Comparator.comparing(Subscription::getId)))
                .orElse(null);
    }

    /** Unpaid part of each linked sale, keyed by sale id, in the base currency. */
    private Map<Long, BigDecimal> dueBySale(Collection<Subscription> subs) {
        Set<Long> saleIds = new HashSet<>();
        for (Subscription s : subs) {
            if (s.getSaleId() != null) saleIds.add(s.getSaleId());
        }
        Map<Long, BigDecimal> due = new HashMap<>();
        if (saleIds.isEmpty()) return due;
        for (Sale sale : saleRepository.findAllById(saleIds)) {
            // A sale that is not ACTIVE, such as a cancelled one, leaves nothing due.
            if (sale.getStatus() != Sale.SaleStatus.ACTIVE) {
                due.put(sale.getId(), BigDecimal.ZERO);
                continue;
            }
            BigDecimal base = sale.getBaseAmount() != null ? sale.getBaseAmount() : BigDecimal.ZERO;
            // A null paid amount counts as fully paid, and overpayment is clamped to zero: base
            // 100 with 60 paid gives 40 due, and with 120 paid gives 0.
            BigDecimal paid = sale.getPaidAmount() != null ? sale.getPaidAmount() : base;
            due.put(sale.getId(), base.subtract(paid).max(BigDecimal.ZERO));
        }
        return due;
    }

    private static BigDecimal dueOf(Subscription s, Map<Long, BigDecimal> due) {
        // Cancelled subscriptions owe nothing even if their sale is still open, and a sale missing
        // from the map also gives zero.
        if (s == null || s.isCancelled() || s.getSaleId() == null) return BigDecimal.ZERO;
        return due.getOrDefault(s.getSaleId(), BigDecimal.ZERO);
    }

    private SubscriptionDtos.SubscriptionDto toDto(Subscription s, Map<Long, BigDecimal> due, LocalDate today) {
        Client client = s.getClient();
        // Both ends count, so a start equal to the end gives 1 day.
        long totalDays = ChronoUnit.DAYS.between(s.getStartDate(), s.getEndDate()) + 1;
        long daysLeft;
        if (s.isCancelled()) {
            daysLeft = 0;
        } else if (s.getFrozenSince() != null) {
            // The clock stopped on the day the freeze began.
            LocalDate from = s.getFrozenSince().isAfter(s.getStartDate()) ? s.getFrozenSince() : s.getStartDate();
            daysLeft = ChronoUnit.DAYS.between(from, s.getEndDate()) + 1;
        } else if (s.getStartDate().isAfter(today)) {
            // Upcoming: the whole length remains.
            daysLeft = totalDays;
        } else {
            // Running or expired: from today to the end, inclusive; an expired one goes negative
            // here and is clamped to 0 below.
            daysLeft = ChronoUnit.DAYS.between(today, s.getEndDate()) + 1;
        }
        return new SubscriptionDtos.SubscriptionDto(
                s.getId(),
                s.getSubscriptionNumber(),
                client != null ? client.getId() : null,
                client != null ? client.getName() : null,
                client != null ? client.getPhoneNumber() : null,
                s.getPlanId(),
                s.getPlanName(),
                s.getPrice(),
                s.getStartDate(),
                s.getEndDate(),
                status(s, today),
                Math.max(0, daysLeft),
                Math.max(0, totalDays),
                s.getVisitLimit(),
                nz(s.getVisitsUsed()),
                nz(s.getFreezeDaysAllowed()),
                nz(s.getFreezeDaysUsed()),
                nz(s.getMaxFreezes()),
                nz(s.getFreezesUsed()),
                s.getFrozenSince(),
                s.getSaleId(),
                dueOf(s, due),
                s.getRenewedFromId(),
                s.getCancelReason(),
                s.getCreatedAt());
    }

    private SubscriptionDtos.PlanDto toPlanDto(SubscriptionPlan p) {
        return new SubscriptionDtos.PlanDto(p.getId(), p.getName(), p.getDurationValue(),
                p.getDurationUnit() != null ? p.getDurationUnit().name() : null,
                p.getVisitLimit(), p.getPrice(), nz(p.getFreezeDaysAllowed()), nz(p.getMaxFreezes()),
                nz(p.getGraceDays()), p.getProductId(), p.isActive());
    }

    private static SubscriptionDtos.EventDto toEventDto(SubscriptionEvent e) {
        return new SubscriptionDtos.EventDto(e.getId(), e.getSubscriptionId(), e.getType(), e.getDetails(),
                e.getUsername(), e.getCreatedAt());
    }

    private static SubscriptionDtos.FreezeDto toFreezeDto(SubscriptionFreeze f) {
        return new SubscriptionDtos.FreezeDto(f.getId(), f.getSubscriptionId(), f.getFromDate(), f.getToDate(),
                f.getDays(), f.getReason(), f.getUsername());
    }

    private static SubscriptionDtos.CheckInDto toCheckInDto(CheckIn ci, Map<Long, String> planNames) {
        Client client = ci.getClient();
        return new SubscriptionDtos.CheckInDto(ci.getId(),
                client != null ? client.getId() : null,
                client != null ? client.getName() : null,
                ci.getSubscriptionId(),
                ci.getSubscriptionId() != null ? planNames.get(ci.getSubscriptionId()) : null,
                ci.getCheckedInAt(), ci.getCheckedOutAt(),
                ci.getResult() != null ? ci.getResult().name() : null,
                ci.isAdmitted(), ci.getUsername());
    }

    private static SubscriptionDtos.MemberProfileDto toProfileDto(Client client, MemberProfile p, LocalDate today) {
        LocalDate birth = p != null ? p.getBirthDate() : null;
        // Age in whole years, or null with no birth date or one after today.
        Integer age = birth != null && !birth.isAfter(today) ? Period.between(birth, today).getYears() : null;
        return new SubscriptionDtos.MemberProfileDto(client.getName(), client.getPhoneNumber(), client.getAddress(),
                birth, age,
                p != null ? p.getGender() : null,
                p != null ? p.getEmergencyName() : null,
                p != null ? p.getEmergencyPhone() : null,
                p != null ? p.getHealthNotes() : null,
                p != null ? p.getNotes() : null);
    }

    /**
     * One query resolves the plan names for all subscription ids on the given rows.
     */
    private Map<Long, String> planNamesOf(List<CheckIn> rows) {
        Set<Long> ids = new HashSet<>();
        for (CheckIn ci : rows) {
            if (ci.getSubscriptionId() != null) ids.add(ci.getSubscriptionId());
        }
        Map<Long, String> names = new HashMap<>();
        if (ids.isEmpty()) return names;
        for (Subscription s : subscriptionRepository.findAllById(ids)) {
            names.put(s.getId(), s.getPlanName());
        }
        return names;
    }

    // ── Helpers ──

    private Subscription requireSubscription(Long id) {
        return subscriptionRepository.findById(id)
                .orElseThrow(() -> new ResourceNotFoundException("Subscription not found: " + id));
    }

    private Client requireClient(Long clientId) {
        return clientRepository.findByIdAndDeletedFalse(clientId)
                .orElseThrow(() -> new ResourceNotFoundException("Client not found: " + clientId));
    }

    private void event(Long subscriptionId, String type, String details) {
        SubscriptionEvent e = new SubscriptionEvent();
        e.setSubscriptionId(subscriptionId);
        e.setType(type);
        String d = blankToNull(details);
        // Blank details become null, and longer ones are cut to 500 characters.
        e.setDetails(d != null && d.length() > 500 ? d.substring(0, 500) : d);
        e.setUsername(currentUsername());
        e.setCreatedAt(LocalDateTime.now());
        eventRepository.save(e);
    }

    /** The signed-in user, or null when the call does not come from a request (e.g. a listener at boot). */
    private static String currentUsername() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null ? auth.getName() : null;
    }

    private static int nz(Integer value) {
        return value != null ? value : 0;
    }

    private static String blankToNull(String value) {
        // Returns the trimmed value, or null for null or whitespace-only input.
        return value == null || value.isBlank() ? null : value.trim();
    }

    /**
     * Rejects values longer than max rather than truncating them; null passes.
     */
    private static String limit(String value, int max, String field) {
        if (value != null && value.length() > max) {
            throw badRequest(field + " is longer than " + max + " characters");
        }
        return value;
    }

    /**
     * Builds and returns the exception without throwing it, so callers write throw
     * badRequest(...).
     */
    private static ResponseStatusException badRequest(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }
}
