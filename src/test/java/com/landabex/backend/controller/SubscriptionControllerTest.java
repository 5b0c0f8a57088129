/*
 * Tests the subscription endpoints through SaleTestData, which performs MockMvc calls and returns
 * parsed JSON, and checks stored rows with JdbcTemplate and SubscriptionRepository. The helpers
 * create a plan with a random name, subscribe a client with optional extra JSON fields, and post a
 * check-in. Each test makes its own client with data.client(), so members and debts from one test
 * do not affect another test's per-client assertions. The tests cover plan validation, sale
 * linkage and amount due, overlap and renewal, cancelling the sale line, the freeze lifecycle with
 * its event log, member profiles and search, and check-in with the dashboard.
 */
package com.landabex.backend.controller;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.Subscription;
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

/** Plans, memberships, freezes, members, check-ins and the dashboard through /api/subscriptions. */
class SubscriptionControllerTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired SubscriptionRepository subscriptions;
    @Autowired JdbcTemplate jdbc;

    /**
     * Rebuilt before each test so that it wraps the MockMvc and repositories injected into that
     * test instance.
     */
    private SaleTestData data;

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    /**
     * Fills a text block with String.formatted. visits goes in through %s, so a null Integer
     * becomes the JSON literal null. price goes in unquoted, so it must be a numeric string.
     * Returns the id from the 200 response.
     */
    private long plan(String unit, int duration, Integer visits, String price, int freezeDays, int maxFreezes,
                      int grace) throws Exception {
        String body = """
                {"name":"plan %s","durationValue":%d,"durationUnit":"%s","visitLimit":%s,"price":%s,
                 "freezeDaysAllowed":%d,"maxFreezes":%d,"graceDays":%d}"""
                .formatted(UUID.randomUUID(), duration, unit, visits, price, freezeDays, maxFreezes, grace);
        return data.post("/api/subscriptions/plans", body, status().isOk()).get("id").asLong();
    }

    /**
     * extra is spliced in directly after planId, so it must be empty or start with a comma. For
     * example, ",\"paidAmount\":40" yields {"clientId":1,"planId":2,"paidAmount":40}.
     */
    private JsonNode subscribe(long clientId, long planId, String extra) throws Exception {
        return data.post("/api/subscriptions",
                "{\"clientId\":%d,\"planId\":%d%s}".formatted(clientId, planId, extra), status().isOk());
    }

    /**
     * override is written as a bare JSON boolean. Each call expects 200, so a refused check-in
     * shows up in the result field rather than as an error status.
     */
    private JsonNode checkIn(long clientId, boolean override) throws Exception {
        return data.post("/api/subscriptions/check-ins",
                "{\"clientId\":%d,\"override\":%s}".formatted(clientId, override), status().isOk());
    }

    @Test
    void plansAreCreatedUpdatedAndListed() throws Exception {
        // The lower-case plural unit "months" is accepted at creation, while "FORTNIGHT" below is
        // rejected with 400.
        long id = plan("months", 1, 0, "30", 7, 1, 3);
        // The update switches the unit to WEEK, sets a visit limit of 8 and marks the plan
        // inactive.
        JsonNode updated = data.put("/api/subscriptions/plans/" + id, """
                {"name":"renamed %d","durationValue":2,"durationUnit":"WEEK","visitLimit":8,"price":12,
                 "active":false}""".formatted(id), status().isOk());

        assertThat(updated.get("durationUnit").asString()).isEqualTo("WEEK");
        assertThat(updated.get("visitLimit").asInt()).isEqualTo(8);
        assertThat(updated.get("active").asBoolean()).isFalse();
        JsonNode listed = data.get("/api/subscriptions/plans", status().isOk());
        // Plans from other tests are also listed, so the stream is narrowed to this id, and
        // exactly one plan must carry the new name.
        assertThat(listed.valueStream().filter(p -> p.get("id").asLong() == id)
                .map(p -> p.get("name").asString())).containsExactly("renamed " + id);
        data.post("/api/subscriptions/plans", "{\"name\":\"x\",\"durationValue\":1,\"durationUnit\":\"FORTNIGHT\"}",
                status().isBadRequest());
    }

    @Test
    void pricedSubscriptionIsSoldAndItsDueFollowsTheSale() throws Exception {
        long client = data.client();
        // A one-month plan priced 100, with no visit limit and no freeze or grace allowance.
        long planId = plan("MONTH", 1, null, "100", 0, 0, 0);

        JsonNode sub = subscribe(client, planId, ",\"paidAmount\":40,\"startDate\":\"2027-03-01\"");

        // One month from 2027-03-01 is expected to end on 2027-03-31, the day before the same date
        // next month. The status is UPCOMING because the start lies in the future, and the amount
        // due is 100 − 40 = 60.
        assertThat(sub.get("endDate").asString()).isEqualTo("2027-03-31");
        assertThat(sub.get("status").asString()).isEqualTo("UPCOMING");
        assertThat(dec(sub.get("amountDue"))).isEqualByComparingTo("60");
        long saleId = sub.get("saleId").asLong();
        // The linked sale records the full plan price of 100, not the 40 paid.
        assertThat(jdbc.queryForObject("SELECT base_amount FROM sales WHERE id = ?", java.math.BigDecimal.class,
                saleId)).isEqualByComparingTo("100");
    }

    @Test
    void overlappingSubscriptionIsRefusedUntilConfirmed() throws Exception {
        long client = data.client();
        // A free one-week plan, so the overlap check is tested without any sale amounts involved.
        long planId = plan("WEEK", 1, null, "0", 0, 0, 0);
        subscribe(client, planId, "");
        // A second plain subscription while the first is current is expected to be refused with
        // 409.
        data.post("/api/subscriptions", "{\"clientId\":%d,\"planId\":%d}".formatted(client, planId),
                status().isConflict());

        // With fromPreviousEnd and confirmActive, the renewal starts where the first week ends,
        // today + 7 days, and points back to the earlier subscription.
        JsonNode renewal = subscribe(client, planId, ",\"fromPreviousEnd\":true,\"confirmActive\":true");

        assertThat(renewal.get("startDate").asString()).isEqualTo(LocalDate.now().plusDays(7).toString());
        assertThat(renewal.get("renewedFromId").isNull()).isFalse();
    }

    @Test
    void cancellingTheSaleLineCancelsTheSubscription() throws Exception {
        long client = data.client();
        JsonNode sub = subscribe(client, plan("MONTH", 1, null, "50", 0, 0, 0), ",\"paidAmount\":50");
        long saleId = sub.get("saleId").asLong();
        // Finds the sale's line item so the cancel request can name it. queryForObject throws
        // unless exactly one row matches.
        Long itemId = jdbc.queryForObject("SELECT id FROM sale_items WHERE sale_id = ?", Long.class, saleId);

        data.post("/api/sales/" + saleId + "/cancel", "{\"reason\":\"refund\",\"itemIds\":[" + itemId + "]}",
                status().isOk());

        Subscription after = subscriptions.findById(sub.get("id").asLong()).orElseThrow();
        assertThat(after.isCancelled()).isTrue();
        // The cancellation reason is expected to name the sale, for example "Sale #42 cancelled".
        assertThat(after.getCancelReason()).isEqualTo("Sale #" + saleId + " cancelled");
    }

    @Test
    void freezeUnfreezeAndCancel() throws Exception {
        long client = data.client();
        // The plan allows 5 freeze days and at most 2 freezes.
        long id = subscribe(client, plan("MONTH", 1, null, "0", 5, 2, 0), "").get("id").asLong();

        JsonNode frozen = data.post("/api/subscriptions/" + id + "/freeze", "{\"reason\":\"travel\"}", status().isOk());
        assertThat(frozen.get("status").asString()).isEqualTo("FROZEN");
        // A frozen membership's check-in is still answered with 200 but with result DENIED_FROZEN.
        assertThat(checkIn(client, false).get("result").asString()).isEqualTo("DENIED_FROZEN");
        JsonNode unfrozen = data.post("/api/subscriptions/" + id + "/unfreeze", "", status().isOk());
        assertThat(unfrozen.get("status").asString()).isEqualTo("ACTIVE");
        // After one freeze and unfreeze, one of the two allowed freezes is counted as used.
        assertThat(unfrozen.get("freezesUsed").asInt()).isEqualTo(1);
        // Unfreezing a subscription that is not frozen is expected to give 400.
        data.post("/api/subscriptions/" + id + "/unfreeze", "", status().isBadRequest());

        JsonNode cancelled = data.post("/api/subscriptions/" + id + "/cancel", "{\"reason\":\"moved\"}", status().isOk());
        assertThat(cancelled.get("status").asString()).isEqualTo("CANCELLED");
        // Cancelling an already cancelled subscription is expected to give 400.
        data.post("/api/subscriptions/" + id + "/cancel", "", status().isBadRequest());
        // Each lifecycle step is expected to log one event, read back in insertion order by id.
        assertThat(jdbc.queryForList("SELECT type FROM subscription_events WHERE subscription_id = ? ORDER BY id",
                String.class, id)).containsExactly("CREATE", "FREEZE", "UNFREEZE", "CANCEL");
    }

    @Test
    void membersProfileAndMemberDetail() throws Exception {
        long client = data.client();
        subscribe(client, plan("MONTH", 1, null, "0", 0, 0, 0), "");
        // A unique name lets the search below match this member alone.
        String name = "member-" + UUID.randomUUID();

        JsonNode profile = data.put("/api/subscriptions/members/" + client + "/profile", """
                {"name":"%s","phone":"0999","birthDate":"2000-01-01","gender":"F","emergencyName":"Sam"}"""
                .formatted(name), status().isOk());
        // A birth date in the future is expected to be refused.
        data.put("/api/subscriptions/members/" + client + "/profile", "{\"birthDate\":\"2999-01-01\"}",
                status().isBadRequest());

        // With a 1 January birth date, the birthday has already passed on any day of the year, so
        // the age is simply the current year − 2000.
        assertThat(profile.get("age").asInt()).isEqualTo(LocalDate.now().getYear() - 2000);
        assertThat(jdbc.queryForObject("SELECT emergency_name FROM member_profiles WHERE client_id = ?",
                String.class, client)).isEqualTo("Sam");
        // Filtering by ACTIVE status and the unique name should return exactly this member,
        // carrying the phone saved above.
        JsonNode members = data.get("/api/subscriptions/members?status=ACTIVE&search=" + name, status().isOk());
        assertThat(members.size()).isEqualTo(1);
        assertThat(members.get(0).get("phone").asString()).isEqualTo("0999");
        JsonNode detail = data.get("/api/subscriptions/members/" + client, status().isOk());
        assertThat(detail.get("subscriptions").size()).isEqualTo(1);
        assertThat(detail.get("profile").get("gender").asString()).isEqualTo("F");
        // An unknown member id is expected to give 404.
        data.get("/api/subscriptions/members/999999", status().isNotFound());
    }

    @Test
    void checkInCheckOutListAndDashboard() throws Exception {
        long client = data.client();
        // Plan price 20 with 5 paid leaves 15 due.
        subscribe(client, plan("MONTH", 1, null, "20", 0, 0, 0), ",\"paidAmount\":5");

        JsonNode in = checkIn(client, false);
        // A member who owes money is still admitted, reported as ALLOWED_DEBT.
        assertThat(in.get("result").asString()).isEqualTo("ALLOWED_DEBT");
        long checkInId = in.get("checkIn").get("id").asLong();
        JsonNode out = data.post("/api/subscriptions/check-ins/" + checkInId + "/check-out", "", status().isOk());
        assertThat(out.get("checkedOutAt").isNull()).isFalse();
        // Checking out the same check-in a second time is expected to give 400.
        data.post("/api/subscriptions/check-ins/" + checkInId + "/check-out", "", status().isBadRequest());

        JsonNode today = data.get("/api/subscriptions/check-ins", status().isOk());
        assertThat(today.valueStream().map(c -> c.get("id").asLong())).contains(checkInId);
        JsonNode dashboard = data.get("/api/subscriptions/dashboard", status().isOk());
        assertThat(dashboard.get("withDebt").valueStream().map(s -> s.get("clientId").asLong())).contains(client);
        // Other tests' debts can add to the total due, so only a lower bound of this client's 15
        // is checked.
        assertThat(dec(dashboard.get("totalDue"))).isGreaterThanOrEqualTo(dec("15"));
    }
}
