/*
 * Exercises the accounting report endpoints over HTTP. Each test creates sales, clients, a fixed
 * asset or a partner roster, then reads the chart of accounts, trial balance, journal, profit and
 * loss, balance sheet, reconciliation, revaluation, bad-debt or period-close results. The database
 * is shared with the other test classes, so most assertions compare against a balance read before
 * the action, or pick out rows by ids created in the same test. A few assertions rely instead on a
 * year set apart or on the newest journal entry. Refusals are checked with assertRefused, which
 * accepts either a 4xx status or a rethrown IllegalStateException or IllegalArgumentException.
 */
package com.landabex.backend.accounting;

import static com.landabex.backend.accounting.AccountingHttp.assertEntriesBalanced;
import static com.landabex.backend.accounting.AccountingHttp.assertRefused;
import static com.landabex.backend.accounting.AccountingHttp.call;
import static com.landabex.backend.accounting.AccountingHttp.dec;
import static com.landabex.backend.accounting.AccountingHttp.get200;
import static com.landabex.backend.accounting.AccountingHttp.postJson;
import static com.landabex.backend.accounting.AccountingHttp.read;
import static com.landabex.backend.accounting.AccountingHttp.setRoster;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.landabex.accounting.repository.ShareholderOwnershipPeriodRepository;
import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.Client;
import com.landabex.backend.repository.ClientRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class AccountingReportControllerTest extends IntegrationTestBase {

    private static final String R = "/api/accounting/reports";

    @Autowired JdbcTemplate jdbc;
    @Autowired ClientRepository clientRepository;
    @Autowired ShareholderOwnershipPeriodRepository periodRepository;

    /**
     * Re-queried on every call. ORDER BY id LIMIT 1 returns the same product each time as long as
     * its stock stays above three. A positive cost price gives every sale a nonzero cost of goods.
     */
    private long productId() {
        return jdbc.queryForObject("SELECT id FROM products WHERE system = 0 AND track_stock = 1 "
                + "AND quantity_in_stock > 3 AND cost_price > 0 ORDER BY id LIMIT 1", Long.class);
    }

    /**
     * Saved straight through the repository rather than over HTTP, with only the name set.
     */
    private long newClient(String name) {
        Client c = new Client();
        c.setName(name);
        return clientRepository.save(c).getId();
    }

    /** A one-line sale through HTTP; returns its id. */
    private long sell(long clientId, String unitPrice, String paid, String extra) throws Exception {
        // The extra text is spliced in just before the closing brace, so it must be empty or begin
        // with a comma. For example, ",\"currencyMode\":\"USD\"" gives
        // ...,"paidAmount":0,"currencyMode":"USD"}.
        String body = "{\"clientId\":" + clientId + ",\"items\":[{\"productId\":" + productId()
                + ",\"quantity\":1,\"unitPrice\":" + unitPrice + "}],\"paidAmount\":" + paid + extra + "}";
        return ((Number) read(postJson(mvc, "/api/sales", body, 201), "$.id")).longValue();
    }

    /**
     * The filter path yields a list, and dec takes its first match. If the account code is absent,
     * the non-empty check in dec fails.
     */
    private BigDecimal accountBalance(String code) throws Exception {
        return dec(get200(mvc, R + "/chart-of-accounts"), "$.accounts[?(@.code == '" + code + "')].balance");
    }

    /**
     * Checks both the flag and that total debit equals total credit.
     */
    private void assertTrialBalanceBalanced() throws Exception {
        String tb = get200(mvc, R + "/trial-balance");
        assertThat(read(tb, "$.balanced").toString()).isEqualTo("true");
        assertThat(dec(tb, "$.totalDebit")).isEqualByComparingTo(dec(tb, "$.totalCredit"));
    }

    @Test
    void trialBalanceBalancesAfterASaleAndItsCancel() throws Exception {
        long client = newClient("TB client");
        BigDecimal arBefore = accountBalance("1200");

        // An unpaid sale of 900 must raise the balance of account 1200 by exactly 900 over the
        // balance read before. Cancelling the sale must bring it back to that earlier balance.
        long saleId = sell(client, "900", "0", ",\"currencyMode\":\"USD\"");
        assertThat(accountBalance("1200")).isEqualByComparingTo(arBefore.add(new BigDecimal("900")));
        assertTrialBalanceBalanced();

        postJson(mvc, "/api/sales/" + saleId + "/cancel", "{\"reason\":\"test\"}", 200);
        assertThat(accountBalance("1200")).isEqualByComparingTo(arBefore);
        assertTrialBalanceBalanced();
    }

    @Test
    void journalEntriesFilterByReferenceTypeAndAccount() throws Exception {
        // The sale is paid in full, 450 of 450. The journal listing is then filtered by type SALE,
        // and by account 4100.
        long saleId = sell(newClient("Journal client"), "450", "450", "");

        String sales = get200(mvc, R + "/journal-entries?referenceType=SALE&size=5");
        // The test expects the newest entry first, so content[0] must be the sale just made.
        assertThat(((Number) read(sales, "$.content[0].referenceId")).longValue()).isEqualTo(saleId);
        // The whole list of types is turned into one string, which must not contain PURCHASE.
        assertThat(read(sales, "$.content[*].referenceType").toString()).doesNotContain("PURCHASE");
        assertEntriesBalanced(sales, "$.content");

        // Filtering by account 4100 must also list this sale first, so posting the sale touches
        // that account.
        String revenue = get200(mvc, R + "/journal-entries?accountCode=4100&size=5");
        assertThat(((Number) read(revenue, "$.content[0].referenceId")).longValue()).isEqualTo(saleId);
    }

    @Test
    void profitAndLossOfAYearShowsItsSaleAndTheStatementsAgree() throws Exception {
        // The product's cost price, read from the database, is the expected cost of goods for one
        // unit sold.
        BigDecimal cost = jdbc.queryForObject("SELECT cost_price FROM products WHERE id = ?", BigDecimal.class, productId());
        // The sale is back-dated into a year set apart, so the test expects that year's figures to
        // come from this sale alone: revenue 900, cost of goods equal to the product cost, net
        // income of 900 minus the cost.
        sell(newClient("P&L client"), "900", "900", ",\"saleDate\":\"2019-03-01T10:00:00\"");

        String pl = get200(mvc, R + "/profit-and-loss?from=2019-01-01&to=2019-12-31");
        assertThat(dec(pl, "$.grossRevenue")).isEqualByComparingTo("900");
        assertThat(dec(pl, "$.cogs")).isEqualByComparingTo(cost);
        assertThat(dec(pl, "$.netIncome")).isEqualByComparingTo(new BigDecimal("900").subtract(cost));

        // Without asOf, the balance sheet must hold the identity total assets = total liabilities
        // + total equity.
        String bs = get200(mvc, R + "/balance-sheet");
        assertThat(read(bs, "$.balanced").toString()).isEqualTo("true");
        assertThat(dec(bs, "$.totalAssets"))
                .isEqualByComparingTo(dec(bs, "$.totalLiabilities").add(dec(bs, "$.totalEquity")));
        // At the end of the back-dated year, the computed equity line must show that year's
        // result. stripTrailingZeros and toPlainString make, for example, 900 − 600.0000 read as
        // "300", matching the JSON text.
        String bs2019 = get200(mvc, R + "/balance-sheet?asOf=2019-12-31");
        assertThat(read(bs2019, "$.equity[?(@.computed == true)].balance").toString())
                .contains(new BigDecimal("900").subtract(cost).stripTrailingZeros().toPlainString());
    }

    @Test
    void reconciliationAgreesOnRevenueAndCostAfterASale() throws Exception {
        // Each reconciliation filter returns a list, so a single passing check prints as "[true]".
        sell(newClient("Recon client"), "300", "300", "");
        String recon = get200(mvc, R + "/reconciliation");
        assertThat(read(recon, "$.items[?(@.check == 'reconNetRevenue')].ok").toString()).isEqualTo("[true]");
        assertThat(read(recon, "$.items[?(@.check == 'reconCogs')].ok").toString()).isEqualTo("[true]");
    }

    @Test
    void revaluationPostsABalancedEntryAndBecomesTheLastOne() throws Exception {
        // An unpaid SYP sale of 700 at 13000 creates 700 × 13000 = 9,100,000 SYP receivable. Other
        // SYP receivables may add to this, hence the greater-or-equal check.
        sell(newClient("FX client"), "700", "0", ",\"currencyMode\":\"SYP\",\"currencyRate\":13000");

        // At 14000 the same 9,100,000 SYP is worth 650 instead of 700, so the receivable
        // adjustment must be negative.
        String fx = call(mvc, post(R + "/revalue?currency=SYP&newRate=14000"), 200);
        assertThat(dec(fx, "$.arNetForeign")).isGreaterThanOrEqualTo(new BigDecimal("9100000"));
        assertThat(dec(fx, "$.arAdjustment")).isNegative();
        long entryId = ((Number) read(fx, "$.journalEntryId")).longValue();

        // The last-revaluation endpoint and the newest FX_REVALUATION journal entry must both
        // point to the entry just posted.
        assertThat(((Number) read(get200(mvc, R + "/last-revaluation"), "$.journalEntryId")).longValue())
                .isEqualTo(entryId);
        String entries = get200(mvc, R + "/journal-entries?referenceType=FX_REVALUATION&size=1");
        assertThat(((Number) read(entries, "$.content[0].id")).longValue()).isEqualTo(entryId);
        assertEntriesBalanced(entries, "$.content");
    }

    @Test
    void badDebtOfADeletedClientIsPreviewedWrittenOffOnceAndThenRefused() throws Exception {
        // The client is flagged deleted directly in the repository after its unpaid sale of 500,
        // so its debt shows up in the bad-debt preview.
        long clientId = newClient("Gone client");
        sell(clientId, "500", "0", "");
        Client c = clientRepository.findById(clientId).orElseThrow();
        c.setDeleted(true);
        clientRepository.save(c);

        String preview = get200(mvc, R + "/bad-debt-preview");
        assertThat(dec(preview, "$.deletedClients[?(@.clientId == " + clientId + ")].outstandingBalance"))
                .isEqualByComparingTo("500");
        // The gap is taken from the preview rather than assumed to be 500. The write-off must
        // equal it, leave a gap of zero, and refuse a second run.
        BigDecimal gap = dec(preview, "$.gap");

        String done = call(mvc, post(R + "/write-off-bad-debt"), 200);
        assertThat(dec(done, "$.amountWrittenOff")).isEqualByComparingTo(gap);
        assertThat(dec(get200(mvc, R + "/bad-debt-preview"), "$.gap")).isEqualByComparingTo("0");
        assertRefused(mvc, post(R + "/write-off-bad-debt"));
    }

    @Test
    void periodCloseSplitsTheYearsResultByOwnershipAndRefusesASecondClose() throws Exception {
        // A 70/30 roster. Both open ownership periods are moved far back so that both partners own
        // their shares through the whole year that is closed.
        List<Long> ids = setRoster(mvc, List.of("Close A", "Close B"), List.of(70, 30));
        for (Long id : ids) {
            var period = periodRepository.findByShareholder_IdAndValidToIsNull(id).orElseThrow();
            period.setValidFrom(LocalDate.of(2000, 1, 1));
            periodRepository.save(period);
        }
        // A 1,200 asset bought in December 2022 depreciates 100 a month through 2023.
        postJson(mvc, "/api/fixed-assets", "{\"name\":\"Close oven\",\"purchaseDate\":\"2022-12-10\","
                + "\"amount\":1200,\"usefulLifeMonths\":12}", 201);
        // 1200 over 12 months gives 100 a month, and the run charges the 12 months of the year.
        // With no revenue that year, net income is −1200. The shares are 70% = −840 and 30% =
        // −360.
        call(mvc, post("/api/fixed-assets/run-depreciation?asOf=2023-12-31"), 200);
        // Partner A's capital before the close, so the test can check a change of exactly −840
        // afterwards.
        BigDecimal capitalA = dec(get200(mvc, "/api/accounting/shareholders"), "$[?(@.id == " + ids.get(0) + ")].capitalBalance");

        String preview = get200(mvc, R + "/period-close/preview?year=2023");
        assertThat(dec(preview, "$.netIncome")).isEqualByComparingTo("-1200");
        assertThat(dec(preview, "$.shareholderShares[?(@.shareholderId == " + ids.get(0) + ")].shareAmount"))
                .isEqualByComparingTo("-840");
        assertThat(dec(preview, "$.shareholderShares[?(@.shareholderId == " + ids.get(1) + ")].shareAmount"))
                .isEqualByComparingTo("-360");

        // The close must transfer −1200. The test expects the year's profit and loss to still
        // report −1200 after closing, and partner A's capital to fall by 840.
        String closed = call(mvc, post(R + "/period-close?year=2023"), 200);
        assertThat(dec(closed, "$.netIncomeTransferred")).isEqualByComparingTo("-1200");
        assertThat(dec(get200(mvc, R + "/profit-and-loss?from=2023-01-01&to=2023-12-31"), "$.netIncome"))
                .isEqualByComparingTo("-1200");
        assertThat(dec(get200(mvc, "/api/accounting/shareholders"), "$[?(@.id == " + ids.get(0) + ")].capitalBalance"))
                .isEqualByComparingTo(capitalA.subtract(new BigDecimal("840")));
        assertTrialBalanceBalanced();

        // After the close, three requests must be refused: a second close of the same year, a
        // revaluation dated inside the closed year, and a preview for the current year, which has
        // not ended.
        assertRefused(mvc, post(R + "/period-close?year=2023"));
        assertRefused(mvc, post(R + "/revalue?currency=SYP&newRate=14000&asOf=2023-06-30"));
        assertRefused(mvc, get(R + "/period-close/preview?year=" + LocalDate.now().getYear()));
    }
}
