/*
 * Tests subscription rules in two ways. The static SubscriptionService.endDate and status methods
 * are called directly on hand-built objects. The plan, subscribe, check-in and freeze flows go
 * through the /api/subscriptions endpoints, with results read back from the repository and the
 * tables. Every plan made here lasts ten days at a price of zero. Open freezes are backdated by
 * editing frozenSince through the repository, so day counts can be tested without waiting.
 */
package com.landabex.backend.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.Subscription;
import com.landabex.backend.entity.SubscriptionPlan;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SubscriptionRepository;
import com.landabex.backend.service.impl.SaleTestData;

import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** Subscription dates, status order, visit limits, grace days and freeze-day allowances. */
class SubscriptionRulesTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired SubscriptionRepository subscriptions;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;
    private final LocalDate today = LocalDate.now();

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    /**
     * Passing null visits writes the JSON literal null, which gives a plan with no visit limit.
     */
    private long plan(Integer visits, int freezeDays, int maxFreezes, int grace) throws Exception {
        return data.post("/api/subscriptions/plans", """
                {"name":"rules %s","durationValue":10,"durationUnit":"DAY","visitLimit":%s,"price":0,
                 "freezeDaysAllowed":%d,"maxFreezes":%d,"graceDays":%d}"""
                .formatted(UUID.randomUUID(), visits, freezeDays, maxFreezes, grace), status().isOk())
                .get("id").asLong();
    }

    private JsonNode subscribe(long client, long plan, LocalDate start) throws Exception {
        return data.post("/api/subscriptions", "{\"clientId\":%d,\"planId\":%d,\"startDate\":\"%s\"}"
                .formatted(client, plan, start), status().isOk());
    }

    /**
     * The endpoint answers 200 even when entry is refused; the outcome is read from the "result"
     * field.
     */
    private String checkIn(long client, boolean override) throws Exception {
        return data.post("/api/subscriptions/check-ins", "{\"clientId\":%d,\"override\":%s}"
                .formatted(client, override), status().isOk()).get("result").asString();
    }

    /**
     * Only the duration is set, which is all endDate reads in these checks.
     */
    private static SubscriptionPlan unit(SubscriptionPlan.DurationUnit unit, int n) {
        SubscriptionPlan p = new SubscriptionPlan();
        p.setDurationUnit(unit);
        p.setDurationValue(n);
        return p;
    }

    @Test
    void endDateIsStartPlusDurationLessOneDay() {
        LocalDate march = LocalDate.of(2027, 3, 1);
        // One month from March 1 ends March 31, the day before April 1.
        assertThat(SubscriptionService.endDate(march, unit(SubscriptionPlan.DurationUnit.MONTH, 1)))
                .isEqualTo(LocalDate.of(2027, 3, 31));
        assertThat(SubscriptionService.endDate(march, unit(SubscriptionPlan.DurationUnit.WEEK, 2)))
                .isEqualTo(LocalDate.of(2027, 3, 14));
        assertThat(SubscriptionService.endDate(march, unit(SubscriptionPlan.DurationUnit.DAY, 1))).isEqualTo(march);
        // A year from 2027-03-01 reaches 2028-03-01; one day less is 2028-02-29, since 2028 is a
        // leap year.
        assertThat(SubscriptionService.endDate(march, unit(SubscriptionPlan.DurationUnit.YEAR, 1)))
                .isEqualTo(LocalDate.of(2028, 2, 29));
    }

    @Test
    void statusOrderCancelledFrozenUpcomingExpiredExhausted() {
        Subscription s = new Subscription();
        s.setStartDate(today.minusDays(20));
        s.setEndDate(today.minusDays(1));
        s.setVisitLimit(2);
        s.setVisitsUsed(2);
        // The subscription is both past its end and out of visits; expired wins.
        assertThat(SubscriptionService.status(s, today)).isEqualTo("EXPIRED");
        s.setEndDate(today);
        // An end date of today still counts as current, so the used-up visits now decide.
        assertThat(SubscriptionService.status(s, today)).isEqualTo("EXHAUSTED");
        s.setVisitsUsed(1);
        assertThat(SubscriptionService.status(s, today)).isEqualTo("ACTIVE");
        s.setFrozenSince(today);
        assertThat(SubscriptionService.status(s, today)).isEqualTo("FROZEN");
        s.setCancelled(true);
        assertThat(SubscriptionService.status(s, today)).isEqualTo("CANCELLED");
        Subscription later = new Subscription();
        later.setStartDate(today.plusDays(1));
        later.setEndDate(today.plusDays(5));
        assertThat(SubscriptionService.status(later, today)).isEqualTo("UPCOMING");
    }

    @Test
    void visitLimitDeniesOnceUsedUpAndOverrideStillAdmits() throws Exception {
        long client = data.client();
        long id = subscribe(client, plan(2, 0, 0, 0), today).get("id").asLong();

        assertThat(checkIn(client, false)).isEqualTo("ALLOWED");
        assertThat(checkIn(client, false)).isEqualTo("ALLOWED");
        // The third visit is over the limit of two; it is reported as DENIED_EXPIRED and does not
        // count.
        assertThat(checkIn(client, false)).isEqualTo("DENIED_EXPIRED");
        assertThat(subscriptions.findById(id).orElseThrow().getVisitsUsed()).isEqualTo(2);
        // An override admits anyway and still counts the visit, taking the count past the limit to
        // 3.
        assertThat(checkIn(client, true)).isEqualTo("OVERRIDE");
        assertThat(subscriptions.findById(id).orElseThrow().getVisitsUsed()).isEqualTo(3);
        // Only the denied attempt is logged as not admitted; the override is logged as admitted.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM check_ins WHERE client_id = ? AND admitted = 0",
                Integer.class, client)).isEqualTo(1);
    }

    @Test
    void expiredSubscriptionAdmitsOnlyWithinGraceDays() throws Exception {
        long inGrace = data.client();
        long pastGrace = data.client();
        long noSubscription = data.client();
        long plan = plan(null, 0, 0, 3);
        // Ten-day plans that ended two and five days ago.
        subscribe(inGrace, plan, today.minusDays(11));
        // Each plan runs ten days, so the end is the start plus 9: today-2 and today-5. With 3
        // grace days, only the first is still admitted.
        subscribe(pastGrace, plan, today.minusDays(14));

        assertThat(checkIn(inGrace, false)).isEqualTo("GRACE");
        assertThat(checkIn(pastGrace, false)).isEqualTo("DENIED_EXPIRED");
        // A client with no subscription at all gets its own denial.
        assertThat(checkIn(noSubscription, false)).isEqualTo("DENIED_NONE");
    }

    @Test
    void unfreezeExtendsOnlyByWhatIsLeftOfTheAllowance() throws Exception {
        long client = data.client();
        // The plan allows 5 freeze days over at most 2 freezes; it started yesterday so it is
        // already running.
        JsonNode sub = subscribe(client, plan(null, 5, 2, 0), today.minusDays(1));
        long id = sub.get("id").asLong();
        LocalDate end = LocalDate.parse(sub.get("endDate").asString());

        data.post("/api/subscriptions/" + id + "/freeze", "", status().isOk());
        // An 8-day freeze overruns the 5-day allowance.
        backdateFreeze(id, 8);
        JsonNode unfrozen = data.post("/api/subscriptions/" + id + "/unfreeze", "", status().isOk());

        // The end moves by only the 5 days left of the allowance, while all 8 days are recorded as
        // used and on the freeze row.
        assertThat(unfrozen.get("endDate").asString()).isEqualTo(end.plusDays(5).toString());
        assertThat(unfrozen.get("freezeDaysUsed").asInt()).isEqualTo(8);
        assertThat(jdbc.queryForObject("SELECT days FROM subscription_freezes WHERE subscription_id = ?",
                Integer.class, id)).isEqualTo(8);
        // A freeze is left, but no freeze days: refused unless overridden, and an overridden freeze
        // extends by every day frozen.
        data.post("/api/subscriptions/" + id + "/freeze", "", status().isBadRequest());
        data.post("/api/subscriptions/" + id + "/freeze", "{\"override\":true}", status().isOk());
        backdateFreeze(id, 3);
        JsonNode again = data.post("/api/subscriptions/" + id + "/unfreeze", "", status().isOk());
        // The overridden freeze adds all 3 of its days on top of the earlier 5, for 8 in all.
        assertThat(again.get("endDate").asString()).isEqualTo(end.plusDays(8).toString());
    }

    @Test
    void noFreezeLeftWhenTheFreezeCountIsUsed() throws Exception {
        long client = data.client();
        // The plan allows 30 freeze days but only one freeze.
        long id = subscribe(client, plan(null, 30, 1, 0), today).get("id").asLong();
        data.post("/api/subscriptions/" + id + "/freeze", "", status().isOk());
        data.post("/api/subscriptions/" + id + "/unfreeze", "", status().isOk());

        // Days are left, but the single freeze is used, so the request is refused.
        data.post("/api/subscriptions/" + id + "/freeze", "{\"reason\":\"again\"}", status().isBadRequest());

        // The refused freeze left the subscription unfrozen.
        assertThat(subscriptions.findById(id).orElseThrow().getFrozenSince()).isNull();
    }

    /** Moves the open freeze back as if it began the given number of days ago. */
    private void backdateFreeze(long id, int days) {
        Subscription s = subscriptions.findById(id).orElseThrow();
        s.setFrozenSince(today.minusDays(days));
        // Saved through the repository, outside the freeze endpoint, so no other state changes.
        subscriptions.save(s);
    }
}
