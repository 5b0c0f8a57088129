/*
 * Integration tests that drive /api/quotations through SaleTestData, which sends
 * master-authenticated requests, checks the expected status and returns the JSON body. The first
 * test creates a client quotation and a walk-in quotation, then checks the totals, the reference
 * number, the stored item rows, the search and status filters, and the status change rules. The
 * second test deletes a quotation and checks that its item rows are removed as well.
 */
package com.landabex.backend.controller;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.impl.SaleTestData;

import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** Quotations through /api/quotations: totals, filters, status changes and delete. */
class QuotationControllerTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;

    @BeforeEach
    void setUp() {
        // A fresh helper for each test, built from the same MockMvc, repositories and JdbcTemplate
        // the test uses.
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    @Test
    void quotationIsTotalledFilteredAndMovedThroughItsStatuses() throws Exception {
        long client = data.client();
        // As the sale tests show, product(cost, stock); this product has no stock, and the
        // quotation is still expected to be created.
        long product = data.product("5", "0");
        JsonNode created = data.post("/api/quotations", """
                {"clientId":%d,"validityDate":"2030-01-15","items":[
                 {"productId":%d,"quantity":2,"unitPrice":1000},{"description":"Install","quantity":1.5,"unitPrice":20}]}"""
                .formatted(client, product), status().isCreated());
        long id = created.get("id").asLong();

        // 2 × 1000 for the product line plus 1.5 × 20 for the free-text "Install" line gives 2030.
        assertThat(dec(created.get("totalAmount"))).isEqualByComparingTo("2030");
        assertThat(created.get("clientName").asString()).startsWith("sale-test client");
        // The reference is the id padded to four digits, for example id 7 gives Q-0007.
        assertThat(created.get("referenceNumber").asString()).isEqualTo("Q-%04d".formatted(id));
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM quotation_items WHERE quotation_id = ?", Integer.class, id))
                .isEqualTo(2);

        // A random name makes the search below match exactly this one quotation.
        String name = "walk-in-" + UUID.randomUUID();
        data.post("/api/quotations", """
                {"clientName":"%s","currencyMode":"SYP","currencyRate":13000,
                 "items":[{"description":"x","quantity":1,"unitPrice":5}]}""".formatted(name), status().isCreated());
        JsonNode search = data.get("/api/quotations?search=" + name, status().isOk());
        assertThat(search.get("totalElements").asLong()).isEqualTo(1);
        assertThat(search.get("content").get(0).get("items").isNull()).isTrue();

        JsonNode accepted = data.put("/api/quotations/" + id + "/status", "{\"status\":\"accepted\"}", status().isOk());
        assertThat(accepted.get("status").asString()).isEqualTo("ACCEPTED");
        data.put("/api/quotations/" + id + "/status", "{\"status\":\"WON\"}", status().isBadRequest());
        assertThat(data.get("/api/quotations?status=ACCEPTED", status().isOk()).get("content").valueStream()
                .map(q -> q.get("id").asLong())).contains(id);
        assertThat(data.get("/api/quotations/" + id, status().isOk()).get("items").size()).isEqualTo(2);
    }

    @Test
    void deletedQuotationIsGone() throws Exception {
        // A quotation with no client at all is accepted.
        long id = data.post("/api/quotations", "{\"items\":[{\"description\":\"x\",\"quantity\":1,\"unitPrice\":5}]}",
                status().isCreated()).get("id").asLong();

        mvc.perform(delete("/api/quotations/" + id).with(httpBasic("master", "master")))
                .andExpect(status().isNoContent());

        // Fetching a deleted quotation answers 400 rather than 404.
        data.get("/api/quotations/" + id, status().isBadRequest());
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM quotation_items WHERE quotation_id = ?", Integer.class, id))
                .isZero();
    }
}
