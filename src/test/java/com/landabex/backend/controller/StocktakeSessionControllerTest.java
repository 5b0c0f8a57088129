/*
 * Drives stocktake sessions through MockMvc as the master user, checking responses with JSON path
 * and reading quantity_in_stock through JdbcTemplate. Each test builds fresh products with
 * StockTestProducts, opens a session with openSession, and then submits or cancels it. The first
 * test follows a session from OPEN through submit to APPROVED, checks its listing totals, and
 * checks that a second submit is refused. The second test checks that a cancelled session refuses
 * a submit and leaves stock as it was.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.service.ProductService;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

/** Stocktake sessions over HTTP: the counts submitted become stock adjustments tied to the session. */
class StocktakeSessionControllerTest extends IntegrationTestBase {

    @Autowired ProductService productService;
    @Autowired CategoryRepository categories;
    @Autowired JdbcTemplate jdbc;

    /**
     * Posts JSON with HTTP Basic credentials for master. Callers add their own status and body
     * expectations.
     */
    private ResultActions postJson(String url, String json) throws Exception {
        return mvc.perform(post(url).with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    /**
     * Requires a 201 with status OPEN, then reads the new id from the body. JsonPath can return an
     * Integer or a Long, so the value is taken as a Number.
     */
    private long openSession() throws Exception {
        String body = postJson("/api/stocktake-sessions", "{\"note\":\"count\"}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.status").value("OPEN"))
                .andReturn().getResponse().getContentAsString();
        return ((Number) JsonPath.read(body, "$.id")).longValue();
    }

    /**
     * Reads stock straight from the products table, so the assertions see what was persisted
     * rather than what an endpoint reports.
     */
    private BigDecimal stock(Long productId) {
        return jdbc.queryForObject("SELECT quantity_in_stock FROM products WHERE id = ?", BigDecimal.class, productId);
    }

    @Test
    void submittedCountsBecomeSessionAdjustmentsAndApproveTheSession() throws Exception {
        // The two "Phone" products get distinct names from the UUID suffix, with costs 550 and 280
        // and opening stock 12 and 20.
        StockTestProducts products = new StockTestProducts(productService, categories);
        Long a = products.product("Phone", "550", "12");
        Long b = products.product("Phone", "280", "20");
        Long c = products.product("Buds", "120", "30");
        long id = openSession();

        // The expected quantity for a is its opening stock of 12.
        mvc.perform(get("/api/stocktake-sessions/" + id).with(httpBasic("master", "master")))
                .andExpect(jsonPath("$.items[?(@.productId == " + a + ")].expectedQty").value(12));

        // The counts give a 12→10 (−2), b 20→25 (+5) and c 30→30 (no change). The test expects
        // only the two differences to be written, in submit order, each tagged with this session
        // id.
        postJson("/api/stocktake-sessions/" + id + "/submit", "{\"items\":["
                + "{\"productId\":" + a + ",\"actualQuantity\":10},"
                + "{\"productId\":" + b + ",\"actualQuantity\":25},"
                + "{\"productId\":" + c + ",\"actualQuantity\":30}]}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.writtenCount").value(2))
                .andExpect(jsonPath("$.adjustments[0].quantityChange").value(-2))
                .andExpect(jsonPath("$.adjustments[0].sessionId").value(id))
                .andExpect(jsonPath("$.adjustments[1].quantityChange").value(5));
        assertThat(stock(a)).isEqualByComparingTo("10");
        assertThat(stock(b)).isEqualByComparingTo("25");
        assertThat(stock(c)).isEqualByComparingTo("30");

        // After the submit, the session is expected to be approved in the name of the submitting
        // user.
        mvc.perform(get("/api/stocktake-sessions/" + id).with(httpBasic("master", "master")))
                .andExpect(jsonPath("$.status").value("APPROVED"))
                .andExpect(jsonPath("$.approvedBy").value("master"))
                .andExpect(jsonPath("$.adjustments.length()").value(2));
        // Net impact in the list: -2 x 550 + 5 x 280 = 300.
        mvc.perform(get("/api/stocktake-sessions?size=100").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$.content[?(@.id == " + id + ")].netImpactBase").value(300))
                .andExpect(jsonPath("$.content[?(@.id == " + id + ")].adjustedProducts").value(2));

        // The session is no longer open, so a second submit must get 409 and must not move a's
        // stock away from 10.
        postJson("/api/stocktake-sessions/" + id + "/submit", "{\"items\":[{\"productId\":" + a + ",\"actualQuantity\":1}]}")
                .andExpect(status().isConflict());
        assertThat(stock(a)).isEqualByComparingTo("10");
    }

    @Test
    void cancelledSessionCannotBeSubmittedAndIsNoLongerActive() throws Exception {
        // Glass starts with opening stock 8.
        Long a = new StockTestProducts(productService, categories).product("Glass", "1", "8");
        long id = openSession();
        // While open, the session is the one reported by the active endpoint.
        mvc.perform(get("/api/stocktake-sessions/active").with(httpBasic("master", "master")))
                .andExpect(status().isOk()).andExpect(jsonPath("$.id").value(id));

        // Cancel takes an empty body and answers 204.
        postJson("/api/stocktake-sessions/" + id + "/cancel", "").andExpect(status().isNoContent());
        postJson("/api/stocktake-sessions/" + id + "/submit", "{\"items\":[{\"productId\":" + a + ",\"actualQuantity\":1}]}")
                .andExpect(status().isConflict());
        // Stock stays at 8 because the refused submit wrote no adjustment.
        assertThat(stock(a)).isEqualByComparingTo("8");
        // A cancelled session is expected to report no items.
        mvc.perform(get("/api/stocktake-sessions/" + id).with(httpBasic("master", "master")))
                .andExpect(jsonPath("$.status").value("CANCELLED"))
                .andExpect(jsonPath("$.items.length()").value(0));
        // Cancelling an unknown id is expected to give 404.
        postJson("/api/stocktake-sessions/999999/cancel", "").andExpect(status().isNotFound());
    }
}
