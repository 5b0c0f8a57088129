/*
 * Immutable records that carry membership plans, subscriptions, freezes, check-ins, the member
 * directory and the dashboard summary into and out of the backend. Request records carry input.
 * Dto records carry output and nest inside one another: SubscriptionDto appears in check-in
 * results, in member entries and in the dashboard lists, and MemberDetailDto wraps MemberDto,
 * MemberProfileDto and several lists. The records hold no logic. Wrapper components such as
 * Integer, Boolean and BigDecimal may be null, while primitive components such as long or boolean
 * always have a value.
 */
package com.landabex.backend.dto;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Declared final with only nested records, so it acts purely as a namespace and cannot be
 * subclassed.
 */
public final class SubscriptionDtos {

    /**
     * The private constructor blocks instantiation, so callers only ever use the nested record
     * types.
     */
    private SubscriptionDtos() {}

    // ─── Membership plans ──────────────────────────────────────────────────

    public record PlanDto(Long id, String name, Integer durationValue, String durationUnit,
                          Integer visitLimit, BigDecimal price,
                          Integer freezeDaysAllowed, Integer maxFreezes,
                          Integer graceDays, Long productId, boolean active) {}

    /**
     * Mirrors PlanDto without id and productId. Here active is a Boolean and may arrive as null,
     * unlike the primitive boolean in PlanDto.
     */
    public record SavePlanRequest(String name, Integer durationValue, String durationUnit,
                                  Integer visitLimit, BigDecimal price,
                                  Integer freezeDaysAllowed, Integer maxFreezes,
                                  Integer graceDays, Boolean active) {}

    // ─── Subscriptions ─────────────────────────────────────────────────────

    public record CreateSubscriptionRequest(Long clientId,
                                            Long planId,
                                            LocalDate startDate,
                                            Boolean fromPreviousEnd,
                                            BigDecimal paidAmount,
                                            String currencyMode,
                                            Double currencyRate,
                                            BigDecimal amountToCharge,
                                            String discountType,
                                            BigDecimal discountValue,
                                            Long shiftId,
                                            String notes,
                                            Boolean confirmActive) {}

    /**
     * Both components are wrapper or reference types, so a caller may omit either one and the
     * record then holds null.
     */
    public record FreezeRequest(String reason, Boolean override) {}

    /**
     * Carries only the reason. SubscriptionDto exposes a separate cancelReason component.
     */
    public record CancelRequest(String reason) {}

    /**
     * Copies client and plan fields such as clientName, planName and price, so one record is
     * enough for display. daysLeft and totalDays are primitive long and always present. Usage
     * counters and frozenSince, saleId and renewedFromId are references and may be null.
     */
    public record SubscriptionDto(Long id,
                                  Integer number,
                                  Long clientId,
                                  String clientName,
                                  String clientPhone,
                                  Long planId,
                                  String planName,
                                  BigDecimal price,
                                  LocalDate startDate,
                                  LocalDate endDate,
                                  String status,
                                  long daysLeft,
                                  long totalDays,
                                  Integer visitLimit,
                                  Integer visitsUsed,
                                  Integer freezeDaysAllowed,
                                  Integer freezeDaysUsed,
                                  Integer maxFreezes,
                                  Integer freezesUsed,
                                  LocalDate frozenSince,
                                  Long saleId,
                                  BigDecimal amountDue,
                                  Long renewedFromId,
                                  String cancelReason,
                                  LocalDateTime createdAt) {}

    /**
     * Points to its subscription by id instead of nesting a SubscriptionDto, so MemberDetailDto
     * can list events beside subscriptions without repeating them.
     */
    public record EventDto(Long id,
                           Long subscriptionId,
                           String type,
                           String details,
                           String username,
                           LocalDateTime createdAt) {}

    /**
     * Holds days as a component of its own next to fromDate and toDate rather than working it out
     * from them.
     */
    public record FreezeDto(Long id,
                            Long subscriptionId,
                            LocalDate fromDate,
                            LocalDate toDate,
                            Integer days,
                            String reason,
                            String username) {}

    // ─── Check-in ──────────────────────────────────────────────────────────

    public record CheckInRequest(Long clientId, Boolean override) {}

    /**
     * checkedOutAt is a nullable reference. admitted is a primitive boolean kept beside the
     * free-form result string.
     */
    public record CheckInDto(Long id,
                             Long clientId,
                             String clientName,
                             Long subscriptionId,
                             String planName,
                             LocalDateTime checkedInAt,
                             LocalDateTime checkedOutAt,
                             String result,
                             boolean admitted,
                             String username) {}

    /**
     * Repeats result and admitted at the top level and nests the check-in and subscription
     * records. Either nested record may be null.
     */
    public record CheckInResultDto(String result,
                                   boolean admitted,
                                   CheckInDto checkIn,
                                   SubscriptionDto subscription) {}

    // ─── Member directory ──────────────────────────────────────────────────

    public record MemberDto(Long clientId, String name, String phone,
                            SubscriptionDto current,
                            LocalDateTime lastCheckIn) {}

    /**
     * checkInsThisMonth is carried as its own primitive count rather than worked out from the
     * checkIns list.
     */
    public record MemberDetailDto(MemberDto member,
                                  MemberProfileDto profile,
                                  List<SubscriptionDto> subscriptions,
                                  List<EventDto> events,
                                  List<FreezeDto> freezes,
                                  List<CheckInDto> checkIns,
                                  long checkInsThisMonth) {}

    // ─── Member profile ────────────────────────────────────────────────────

    public record MemberProfileDto(String name, String phone, String address,
                                   LocalDate birthDate, Integer age, String gender,
                                   String emergencyName, String emergencyPhone,
                                   String healthNotes, String notes) {}

    /**
     * Matches MemberProfileDto except that it has no age component, so a request can set birthDate
     * but never age directly.
     */
    public record SaveMemberProfileRequest(String name, String phone, String address,
                                           LocalDate birthDate, String gender,
                                           String emergencyName, String emergencyPhone,
                                           String healthNotes, String notes) {}

    // ─── Overview ──────────────────────────────────────────────────────────

    public record DashboardDto(long checkInsToday,
                               long inGymNow,
                               long activeCount,
                               long expiringSoonCount,
                               BigDecimal totalDue,   // amount owed to the gym
                               List<CheckInDto> recentCheckIns,
                               List<SubscriptionDto> expiringSoon,
                               List<SubscriptionDto> expiredNotRenewed,
                               List<SubscriptionDto> withDebt,
                               List<SubscriptionDto> frozen) {}
}
