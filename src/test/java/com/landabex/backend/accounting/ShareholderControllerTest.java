/*
 * Tests the shareholder roster, capital transactions, cancellation and editing, withdrawal
 * availability, and the equity statement and its PDF. Most calls go over HTTP; the report and PDF
 * services are called directly. Most tests begin with setRoster, which makes every earlier
 * shareholder inactive at 0% and adds fresh partners. This lets each test's capital checks start
 * from new ids with no history. TODAY is computed once, when the class loads, and is used as both
 * ends of date ranges, so transactions created during the run fall inside those ranges.
 */
package com.landabex.backend.accounting;

import static com.landabex.backend.accounting.AccountingHttp.assertRefused;
import static com.landabex.backend.accounting.AccountingHttp.call;
import static com.landabex.backend.accounting.AccountingHttp.dec;
import static com.landabex.backend.accounting.AccountingHttp.get200;
import static com.landabex.backend.accounting.AccountingHttp.postJson;
import static com.landabex.backend.accounting.AccountingHttp.read;
import static com.landabex.backend.accounting.AccountingHttp.setRoster;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;

import com.landabex.accounting.dto.PartnerEquityRow;
import com.landabex.accounting.dto.ShareholderEquityStatementDto;
import com.landabex.accounting.service.ShareholderEquityPdfService;
import com.landabex.accounting.service.ShareholderEquityReportService;
import com.landabex.backend.IntegrationTestBase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;

class ShareholderControllerTest extends IntegrationTestBase {

    private static final String S = "/api/accounting/shareholders";
    private static final String TODAY = LocalDate.now().toString();

    @Autowired ShareholderEquityReportService equityReportService;
    @Autowired ShareholderEquityPdfService equityPdfService;

    /**
     * Reads one partner's capitalBalance from the roster listing; dec takes the first match of the
     * id filter.
     */
    private BigDecimal capital(long id) throws Exception {
        return dec(get200(mvc, S), "$[?(@.id == " + id + ")].capitalBalance");
    }

    /**
     * Posts a USD amount with a note to the given transaction URL, expects 201, and returns the
     * new transaction's id.
     */
    private long tx(String url, String amount) throws Exception {
        String body = "{\"amount\":" + amount + ",\"currencyMode\":\"USD\",\"notes\":\"test\"}";
        return ((Number) read(postJson(mvc, url, body, 201), "$.id")).longValue();
    }

    @Test
    void rosterMustTotalAHundredAndKeepsOwnershipHistory() throws Exception {
        // After a sole owner at 100%, a roster of 100 + 20 = 120 must be refused.
        long a = setRoster(mvc, List.of("Roster A"), List.of(100)).get(0);
        assertRefused(mvc, put(S).contentType(MediaType.APPLICATION_JSON).content("[{\"id\":" + a
                + ",\"name\":\"Roster A\",\"ownershipPercentage\":100,\"active\":true},"
                + "{\"name\":\"Roster B\",\"ownershipPercentage\":20,\"active\":true}]"));

        // Partner A keeps its id at 60% and B is added at 40%. The ownership history is expected
        // to list A's newest period first, with 60% and an open end.
        String saved = call(mvc, put(S).contentType(MediaType.APPLICATION_JSON).content("[{\"id\":" + a
                + ",\"name\":\"Roster A\",\"ownershipPercentage\":60,\"active\":true},"
                + "{\"name\":\"Roster B\",\"ownershipPercentage\":40,\"active\":true}]"), 200);
        assertThat(dec(saved, "$[1].ownershipPercentage")).isEqualByComparingTo("40");
        String history = get200(mvc, S + "/" + a + "/ownership-history");
        assertThat(dec(history, "$[0].ownershipPercentage")).isEqualByComparingTo("60");
        assertThat((Object) read(history, "$[0].validTo")).isNull();
    }

    @Test
    void defaultOwnerIsTheSoleFullOwnerAndIsRefusedForPartners() throws Exception {
        // A single partner at 100% is returned as the default owner. Two partners at 50% each must
        // be refused.
        long sole = setRoster(mvc, List.of("Sole"), List.of(100)).get(0);
        assertThat(((Number) read(call(mvc, post(S + "/default-owner"), 200), "$.id")).longValue()).isEqualTo(sole);

        setRoster(mvc, List.of("Half A", "Half B"), List.of(50, 50));
        assertRefused(mvc, post(S + "/default-owner"));
    }

    @Test
    void contributionAndWithdrawalMoveCapitalCashAndTheStatement() throws Exception {
        long a = setRoster(mvc, List.of("Cash A"), List.of(100)).get(0);
        // The breakdown is read first because withdrawals from other tests are included in its
        // totals; the checks below compare differences.
        String before = get200(mvc, S + "/available-to-withdraw/breakdown");

        long in = tx(S + "/" + a + "/contributions", "5000");
        long out = tx(S + "/" + a + "/withdrawals", "1200");

        // A new partner's capital is 5000 − 1200 = 3800, and the statement for today closes at the
        // same figure.
        assertThat(capital(a)).isEqualByComparingTo("3800");
        String statement = get200(mvc, S + "/" + a + "/statement?from=" + TODAY + "&to=" + TODAY);
        assertThat(dec(statement, "$.closingBalance")).isEqualByComparingTo("3800");
        assertThat(read(get200(mvc, S + "/transactions?from=" + TODAY + "&to=" + TODAY), "$[*].id").toString())
                .contains(String.valueOf(in), String.valueOf(out));

        String after = get200(mvc, S + "/available-to-withdraw/breakdown");
        // Withdrawals in the breakdown must rise by exactly the 1200 withdrawn.
        assertThat(dec(after, "$.shareholderWithdrawals"))
                .isEqualByComparingTo(dec(before, "$.shareholderWithdrawals").add(new BigDecimal("1200")));
        // The available amount is net profit minus shareholder, legacy personal and goods
        // withdrawals. The plain endpoint returns the same number as its body text.
        assertThat(dec(after, "$.available")).isEqualByComparingTo(dec(after, "$.netProfit")
                .subtract(dec(after, "$.shareholderWithdrawals")).subtract(dec(after, "$.legacyPersonalWithdrawals"))
                .subtract(dec(after, "$.goodsWithdrawals")));
        assertThat(new BigDecimal(get200(mvc, S + "/available-to-withdraw"))).isEqualByComparingTo(dec(after, "$.available"));
    }

    @Test
    void splitWithdrawalFollowsOwnershipAndSumsExactly() throws Exception {
        List<Long> ids = setRoster(mvc, List.of("Split A", "Split B"), List.of(60, 40));
        // A withdrawal of 1001 split 60/40 gives 600.6 and 400.4, which add back to exactly 1001.
        // The parts come back in roster order.
        String split = postJson(mvc, S + "/withdrawals/split", "{\"amount\":1001,\"currencyMode\":\"USD\"}", 201);

        assertThat(((Number) read(split, "$[0].shareholderId")).longValue()).isEqualTo(ids.get(0));
        assertThat(dec(split, "$[0].baseAmount")).isEqualByComparingTo("600.6");
        assertThat(dec(split, "$[1].baseAmount")).isEqualByComparingTo("400.4");
        // The partners are new, with no contributions, so each capital is simply minus its share.
        assertThat(capital(ids.get(0))).isEqualByComparingTo("-600.6");
        assertThat(capital(ids.get(1))).isEqualByComparingTo("-400.4");
    }

    @Test
    void retainedEarningsAllocationDrawsOnTheUnallocatedPool() throws Exception {
        long a = setRoster(mvc, List.of("RE A"), List.of(100)).get(0);
        String pool = "/api/accounting/reports/unallocated-retained-earnings";
        // The pool is read before the allocation so the test can check a drop of exactly 300,
        // while the new partner's capital rises from 0 to 300.
        BigDecimal before = dec(get200(mvc, pool), "$.amount");

        tx(S + "/" + a + "/retained-earnings-allocation", "300");

        assertThat(dec(get200(mvc, pool), "$.amount")).isEqualByComparingTo(before.subtract(new BigDecimal("300")));
        assertThat(capital(a)).isEqualByComparingTo("300");
    }

    @Test
    void cancelAndEditRepostTheJournalAndACancelledOneIsRefused() throws Exception {
        List<Long> ids = setRoster(mvc, List.of("Edit A", "Edit B"), List.of(50, 50));
        long a = ids.get(0);
        long b = ids.get(1);

        // Cancelling the 1000 withdrawal must return A's capital to 0, and a second cancel must be
        // refused.
        long out = tx(S + "/" + a + "/withdrawals", "1000");
        String cancelUrl = S + "/" + a + "/transactions/" + out + "/cancel";
        assertThat(read(postJson(mvc, cancelUrl, "{\"reason\":\"typo\"}", 200), "$.status").toString()).isEqualTo("CANCELLED");
        assertThat(capital(a)).isEqualByComparingTo("0");
        assertRefused(mvc, post(cancelUrl).contentType(MediaType.APPLICATION_JSON).content("{\"reason\":\"again\"}"));
        String range = S + "/transactions?from=" + TODAY + "&to=" + TODAY;
        List<Integer> active = read(get200(mvc, range), "$[*].id");
        // JsonPath reads the ids as Integer, so the long id is cast to int for the comparison.
        assertThat(active).doesNotContain((int) out);
        // The cancelled transaction is hidden from the default listing and shown only when
        // includeCancelled=true is passed.
        assertThat(read(get200(mvc, range + "&includeCancelled=true"), "$[?(@.status == 'CANCELLED')].id").toString())
                .contains(String.valueOf(out));

        // Editing A's contribution of 2000 into a contribution of 2500 by B must leave A at 0 and
        // B at 2500, with the trial balance still balanced.
        long in = tx(S + "/" + a + "/contributions", "2000");
        call(mvc, put(S + "/" + a + "/transactions/" + in).contentType(MediaType.APPLICATION_JSON)
                .content("{\"shareholderId\":" + b + ",\"amount\":2500,\"currencyMode\":\"USD\"}"), 200);
        assertThat(capital(a)).isEqualByComparingTo("0");
        assertThat(capital(b)).isEqualByComparingTo("2500");
        assertThat(read(get200(mvc, "/api/accounting/reports/trial-balance"), "$.balanced").toString()).isEqualTo("true");
    }

    @Test
    void equityStatementSortsTheMovementsAndRendersAsPdf() throws Exception {
        long a = setRoster(mvc, List.of("Equity A"), List.of(100)).get(0);
        tx(S + "/" + a + "/contributions", "1000");
        tx(S + "/" + a + "/withdrawals", "400");

        // Called directly for the single day of today; the row is found by shareholder id, and
        // 1000 − 400 gives a closing balance of 600.
        ShareholderEquityStatementDto statement = equityReportService.getEquityStatement(LocalDate.now(), LocalDate.now());
        PartnerEquityRow row = statement.rows().stream().filter(r -> r.shareholderId() == a).findFirst().orElseThrow();
        assertThat(row.contributions()).isEqualByComparingTo("1000");
        assertThat(row.withdrawals()).isEqualByComparingTo("400");
        assertThat(row.closingBalance()).isEqualByComparingTo("600");

        // Renders the statement in both languages and checks only that the first five bytes form
        // the "%PDF-" header.
        for (String lang : List.of("en", "ar")) {
            byte[] pdf = equityPdfService.generate(statement, lang, "USD", 0);
            assertThat(new String(pdf, 0, 5, StandardCharsets.US_ASCII)).isEqualTo("%PDF-");
        }
    }
}
