/*
 * Tests WorkerService.line directly on query-shaped rows, then the worker statement's carried-in
 * balance through the API. The row helper builds an Object[] in the column order of
 * findCommissionLines. Only the row type, line total, subtotal, base amount and rate vary between
 * calls. The statement test posts a payment dated before the range and another inside it, then
 * reads both the statement and the summary.
 */
package com.landabex.backend.service;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.impl.SaleTestData;

import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** The commission of one line, and the carried-in balance of a worker statement. */
class WorkerCommissionRulesTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    /** Row layout of findCommissionLines: type at 4, line total, sale subtotal, base amount and rate at 7..10. */
    private static Object[] row(String type, String lineTotal, String subtotal, String base, String rate) {
        // The leading ids, the timestamp and the filler columns stay fixed; the amounts are passed
        // as strings.
        return new Object[] {1L, 1L, 1L, "2027-01-01 10:00:00", type, "x", "1", lineTotal, subtotal, base, rate};
    }

    @Test
    void lineCommissionFollowsTheDiscountedShareAndReturnsSubtract() {
        // 30 of a subtotal of 70, with a base of 63 after the discount, is worth 30 × 63 / 70 =
        // 27; a 10% rate earns 2.7.
        WorkerService.Line sale = WorkerService.line(row("SALE", "30", "70", "63", "10"));
        assertThat(sale.amount()).isEqualByComparingTo("27");
        assertThat(sale.commission()).isEqualByComparingTo("2.7");

        // A RETURN row gives the same figures negated.
        WorkerService.Line refund = WorkerService.line(row("RETURN", "30", "70", "63", "10"));
        assertThat(refund.amount()).isEqualByComparingTo("-27");
        assertThat(refund.commission()).isEqualByComparingTo("-2.7");

        // A zero subtotal falls back to the line total; a missing rate earns nothing.
        assertThat(WorkerService.line(row("SALE", "12", "0", "0", "5")).amount()).isEqualByComparingTo("12");
        assertThat(WorkerService.line(row("SALE", "12", "12", "12", null)).commission()).isZero();
    }

    @Test
    void paymentsBeforeTheRangeCarryInAsTheOpeningBalance() throws Exception {
        SaleTestData data = new SaleTestData(mvc, products, clients, jdbc);
        // The worker has a rate but no sale lines, so every balance change comes from payments.
        long id = data.post("/api/workers", "{\"name\":\"ledger %s\",\"serviceRate\":10}".formatted(UUID.randomUUID()),
                status().isOk()).get("id").asLong();
        LocalDate today = LocalDate.now();
        // Dated three days back at 09:00, this payment falls before the today-only range.
        data.post("/api/workers/" + id + "/payments",
                "{\"amount\":40,\"date\":\"%sT09:00:00\"}".formatted(today.minusDays(3)), status().isOk());
        // With no date, the payment is booked today and falls inside the range.
        data.post("/api/workers/" + id + "/payments", "{\"amount\":15}", status().isOk());

        JsonNode statement = data.get("/api/workers/%d/statement?from=%s&to=%s".formatted(id, today, today),
                status().isOk());

        assertThat(dec(statement.get("openingBalance"))).isEqualByComparingTo("-40");
        assertThat(dec(statement.get("paid"))).isEqualByComparingTo("15");
        // The closing balance is the opening balance minus the payments in range: -40 - 15 = -55.
        assertThat(dec(statement.get("closingBalance"))).isEqualByComparingTo("-55");
        // Only the payment inside the range is listed.
        assertThat(statement.get("payments").size()).isEqualTo(1);
        JsonNode summary = data.get("/api/workers/summary?from=%s&to=%s".formatted(today, today), status().isOk());
        JsonNode mine = summary.valueStream().filter(r -> r.get("workerId").asLong() == id).findFirst().orElseThrow();
        assertThat(dec(mine.get("paid"))).isEqualByComparingTo("15");
        // The summary shows only the payment in range but carries the earlier one into its
        // balance.
        assertThat(dec(mine.get("balance"))).isEqualByComparingTo("-55");
    }
}
