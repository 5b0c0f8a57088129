/*
 * Drives the /api/workers endpoints end to end through the shared MockMvc. It covers creating,
 * renaming and listing workers, booking payments as expenses, and the commission figures that the
 * summary and statement derive from sale lines. Each test builds its own workers with random names
 * through the SaleTestData helper. It reads results back both from the JSON responses and straight
 * from the tables through JdbcTemplate. A worker must be created before a sale line or payment can
 * refer to its id.
 */
package com.landabex.backend.controller;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.impl.SaleTestData;

import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** Worker cards, payments, line reassignment and the commission ledger through /api/workers. */
class WorkerControllerTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;
    /**
     * Captured when the test instance is built; undated sales and payments must fall on this day
     * for the today-to-today statement and summary ranges to include them.
     */
    private final String today = LocalDate.now().toString();

    @BeforeEach
    void setUp() {
        // A fresh helper per test, bound to this test's MockMvc and repositories.
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    /**
     * The random UUID keeps names unique across tests and runs, since a repeated name is refused,
     * as the last check of the first test shows. The rates go into the JSON as raw text, so
     * "12.3456" is sent as a number literal.
     */
    private long worker(String serviceRate, String goodsRate) throws Exception {
        return data.post("/api/workers", """
                {"name":"worker %s","serviceRate":%s,"goodsRate":%s}"""
                .formatted(UUID.randomUUID(), serviceRate, goodsRate), status().isOk()).get("id").asLong();
    }

    /**
     * The system product carries the free-named lines such as "Cut" and "Misc"; orElseThrow fails
     * the test if seeding made none.
     */
    private long systemProduct() {
        return products.findFirstBySystemTrue().orElseThrow().getId();
    }

    /**
     * A null workerId is concatenated as the JSON literal null, which clears the line's worker.
     * Only the status is checked, because a successful reassignment answers 204 with no body.
     */
    private void reassign(long saleItemId, Long workerId, org.springframework.test.web.servlet.ResultMatcher expected)
            throws Exception {
        mvc.perform(put("/api/workers/sale-lines/" + saleItemId + "/worker").with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON).content("{\"workerId\":" + workerId + "}"))
                .andExpect(expected);
    }

    @Test
    void workersAreCreatedUpdatedListedAndPicked() throws Exception {
        long id = worker("12.3456", "5");
        String name = "renamed " + UUID.randomUUID();
        // The update omits goodsRate, so the zero asserted below shows that the PUT replaces the
        // earlier 5 rather than keeping it.
        JsonNode updated = data.put("/api/workers/" + id, "{\"name\":\"%s\",\"serviceRate\":7,\"active\":false}"
                .formatted(name), status().isOk());

        assertThat(dec(updated.get("goodsRate"))).isZero();
        assertThat(updated.get("active").asBoolean()).isFalse();
        assertThat(data.get("/api/workers", status().isOk()).valueStream()
                .filter(w -> w.get("id").asLong() == id).map(w -> w.get("name").asString())).containsExactly(name);
        // The worker was just set inactive, so the picker must leave it out while the full list
        // still shows it.
        assertThat(data.get("/api/workers/picker", status().isOk()).valueStream()
                .map(w -> w.get("id").asLong())).doesNotContain(id);
        assertThat(data.get("/api/workers/logins", status().isOk()).valueStream()
                .map(l -> l.get("username").asString())).contains("master");
        // The same name in upper case is refused, so the name check ignores case.
        data.post("/api/workers", "{\"name\":\"%s\"}".formatted(name.toUpperCase()), status().isBadRequest());
        // A service rate of 101 is out of range and refused.
        data.post("/api/workers", "{\"name\":\"x %s\",\"serviceRate\":101}".formatted(UUID.randomUUID()),
                status().isBadRequest());
    }

    @Test
    void payingBooksAWorkerPayExpenseAndNothingIsRefused() throws Exception {
        long id = worker("10", "0");

        // The notes are sent with surrounding spaces and come back as " — tip" at the end of the
        // generated notes, so they are trimmed and appended after a separator.
        JsonNode expense = data.post("/api/workers/" + id + "/payments", "{\"amount\":25,\"notes\":\" tip \"}",
                status().isOk());
        data.post("/api/workers/" + id + "/payments", "{\"amount\":0}", status().isBadRequest());

        assertThat(expense.get("category").asString()).isEqualTo("WorkerPay");
        assertThat(expense.get("notes").asString()).endsWith(" — tip");
        // Exactly one expense row for this worker: the refused zero payment wrote nothing.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM expenses WHERE worker_id = ?", Integer.class, id))
                .isEqualTo(1);
        JsonNode statement = data.get("/api/workers/%d/statement?from=%s&to=%s".formatted(id, today, today),
                status().isOk());
        assertThat(dec(statement.get("paid"))).isEqualByComparingTo("25");
        // With no commission earned, the closing balance is earned minus paid: 0 - 25 = -25.
        assertThat(dec(statement.get("closingBalance"))).isEqualByComparingTo("-25");
    }

    @Test
    void commissionIsTheLineShareOfTheDiscountedSaleTimesTheRate() throws Exception {
        // The barber earns 10% on service lines and 50% on goods; the seller earns 50% and 4%.
        long barber = worker("10", "50");
        long seller = worker("50", "4");
        // data.product takes a unit cost and a starting stock; here the cost is 5 and the stock
        // 100.
        long goods = data.product("5", "100");
        JsonNode sale = data.post("/api/sales", """
                {"clientId":%d,"discountType":"FIXED","discountValue":10,"paidAmount":90,"items":[
                 {"productId":%d,"customName":"Cut","quantity":1,"unitPrice":50,"workerId":%d},
                 {"productId":%d,"quantity":2,"unitPrice":15,"workerId":%d},
                 {"productId":%d,"customName":"Misc","quantity":1,"unitPrice":20}]}"""
                .formatted(data.client(), systemProduct(), barber, goods, seller, systemProduct()), status().isCreated());

        // Subtotal 100, base 90: the 50 line is worth 45 at the service rate, the 30 line 27 at the goods rate.
        JsonNode rows = data.get("/api/workers/summary?from=%s&to=%s".formatted(today, today), status().isOk());
        JsonNode barberRow = rows.valueStream().filter(r -> r.get("workerId").asLong() == barber).findFirst().orElseThrow();
        JsonNode sellerRow = rows.valueStream().filter(r -> r.get("workerId").asLong() == seller).findFirst().orElseThrow();
        assertThat(dec(barberRow.get("workTotal"))).isEqualByComparingTo("45");
        // The Cut is on the system product, so the service rate applies: 45 × 10% = 4.5.
        assertThat(dec(barberRow.get("earned"))).isEqualByComparingTo("4.5");
        // The goods line is 2 × 15 = 30, discounted to 27, at the seller's 4% goods rate: 1.08.
        // The Misc line has no worker and counts for nobody.
        assertThat(dec(sellerRow.get("earned"))).isEqualByComparingTo("1.08");
        // The seller has only the goods line before the Cut is moved.
        assertThat(sellerRow.get("lineCount").asInt()).isEqualTo(1);

        // Moving the cut to the seller takes the seller's service rate.
        Long cutLine = jdbc.queryForObject("SELECT id FROM sale_items WHERE sale_id = ? AND custom_name = 'Cut'",
                Long.class, sale.get("id").asLong());
        reassign(cutLine, seller, status().isNoContent());
        JsonNode statement = data.get("/api/workers/%d/statement?from=%s&to=%s".formatted(seller, today, today),
                status().isOk());
        assertThat(statement.get("lines").size()).isEqualTo(2);
        // After the move, the Cut earns 45 × 50% = 22.5, which with the 1.08 goods commission
        // gives 23.58.
        assertThat(dec(statement.get("earned"))).isEqualByComparingTo("23.58");
        reassign(cutLine, null, status().isNoContent());
        // Clearing the worker also clears the rate stored on the line.
        assertThat(jdbc.queryForObject("SELECT commission_rate FROM sale_items WHERE id = ?", String.class, cutLine))
                .isNull();
        // An unknown worker id is answered with 404.
        reassign(cutLine, 999999L, status().isNotFound());
    }
}
