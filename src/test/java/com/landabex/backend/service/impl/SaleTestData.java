/*
 * Builds fixtures for the sale tests and reads back their effects. Products and clients are saved
 * through the repositories and identified by the generated id. Stock is read back through the same
 * repository, and journal totals come from raw SQL run through JdbcTemplate. Endpoints are driven
 * through MockMvc as user master over HTTP Basic. Each HTTP helper checks the caller's status
 * matcher before parsing, then returns the body as a Jackson tree.
 */
package com.landabex.backend.service.impl;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;

import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.Product;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;

import java.math.BigDecimal;
import java.util.UUID;

import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultMatcher;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

/** Own products and clients for the sale tests, plus the HTTP calls and database reads they share. */
public final class SaleTestData {

    /**
     * One mapper is reused for every response body, and read is its only user.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    private final MockMvc mvc;
    private final ProductRepository products;
    private final ClientRepository clients;
    private final JdbcTemplate jdbc;

    public SaleTestData(MockMvc mvc, ProductRepository products, ClientRepository clients, JdbcTemplate jdbc) {
        this.mvc = mvc;
        this.products = products;
        this.clients = clients;
        this.jdbc = jdbc;
    }

    /** A stock-tracked product sold in base units, with the given cost and stock. */
    public Long product(String cost, String stock) {
        Product p = new Product();
        // The random UUID suffix makes each name distinct across calls and runs, so rows made by
        // one test are not mistaken for another's.
        p.setName("sale-test " + UUID.randomUUID());
        // new BigDecimal(String) keeps the exact value and scale given, so "2.50" stays scale 2,
        // and it throws NumberFormatException on text that is not a number.
        p.setCostPrice(new BigDecimal(cost));
        p.setQuantityInStock(new BigDecimal(stock));
        // Only name, cost and stock are set here; every other field keeps whatever Product gives
        // it by default.
        return products.save(p).getId();
    }

    public Long client() {
        Client c = new Client();
        c.setName("sale-test client " + UUID.randomUUID());
        return clients.save(c).getId();
    }

    public BigDecimal stock(Long productId) {
        // orElseThrow throws NoSuchElementException when no product has this id.
        return products.findById(productId).orElseThrow().getQuantityInStock();
    }

    /** [debits, credits] of the posted journal entries that reference the record. */
    public BigDecimal[] journal(String referenceType, Long id) {
        // COALESCE turns "no matching rows" into 0, so with no posted entries for the reference
        // the result is [0, 0] rather than nulls. Unlike journalLine, this query does not filter
        // on reversal_of_id, so a posted reversal carrying the same reference is added in.
        return jdbc.queryForObject("SELECT COALESCE(SUM(l.debit_amount), 0), COALESCE(SUM(l.credit_amount), 0) "
                + "FROM acc_journal_entry_lines l JOIN acc_journal_entries e ON e.id = l.entry_id "
                + "WHERE e.reference_type = ? AND e.reference_id = ? AND e.status = 'POSTED'",
                (rs, n) -> new BigDecimal[] {rs.getBigDecimal(1), rs.getBigDecimal(2)}, referenceType, id);
    }

    /** Sum of the record's own posted lines (reversals left out) with this description key, e.g. journalCogs. */
    public BigDecimal journalLine(String referenceType, Long id, String key) {
        // Each side is coalesced before adding because NULL plus a number is NULL in SQL, and the
        // outer COALESCE gives 0 when nothing matches. The result is a magnitude, not a balance: a
        // debit of 10 and a credit of 10 under the same key sum to 20.
        return jdbc.queryForObject("SELECT COALESCE(SUM(COALESCE(l.debit_amount, 0) + COALESCE(l.credit_amount, 0)), 0) "
                + "FROM acc_journal_entry_lines l JOIN acc_journal_entries e ON e.id = l.entry_id "
                + "WHERE e.reference_type = ? AND e.reference_id = ? AND e.status = 'POSTED' "
                + "AND e.reversal_of_id IS NULL AND l.description_key = ?",
                BigDecimal.class, referenceType, id, key);
    }

    /**
     * Example: with status().isOk(), a 200 response with body {"a":1} returns an object node. An
     * empty body returns a null node, not Java null, and a status other than the expected one
     * fails inside andExpect.
     */
    public JsonNode get(String url, ResultMatcher expected) throws Exception {
        return read(mvc.perform(MockMvcRequestBuilders.get(url).with(httpBasic("master", "master"))).andExpect(expected)
                .andReturn().getResponse().getContentAsString());
    }

    public JsonNode post(String url, String body, ResultMatcher expected) throws Exception {
        // The body string is sent as given with a JSON content type; nothing here checks that it
        // is valid JSON.
        return read(mvc.perform(MockMvcRequestBuilders.post(url).with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(expected)
                .andReturn().getResponse().getContentAsString());
    }

    public JsonNode put(String url, String body, ResultMatcher expected) throws Exception {
        return read(mvc.perform(MockMvcRequestBuilders.put(url).with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON).content(body)).andExpect(expected)
                .andReturn().getResponse().getContentAsString());
    }

    private static JsonNode read(String body) {
        // An empty body gives Jackson's null node instead of Java null, so callers can chain path
        // or isNull calls without a null check. A body that is not JSON makes readTree throw.
        return body.isEmpty() ? JSON.nullNode() : JSON.readTree(body);
    }

    /** BigDecimal of a JSON number, for comparisons that ignore scale. */
    public static BigDecimal dec(JsonNode node) {
        // decimalValue keeps the scale that the JSON number had, so compare the result with
        // compareTo or isEqualByComparingTo rather than equals.
        return node.decimalValue();
    }

    /**
     * Parses a literal for the same scale-ignoring comparisons, for example dec("5") against a
     * node holding 5.00.
     */
    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }
}
