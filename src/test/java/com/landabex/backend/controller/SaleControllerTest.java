/*
 * Integration tests for /api/sales through SaleTestData, which sends master-authenticated
 * requests, checks their status and offers stock, journal and journalLine lookups. The tests cover
 * cash and credit sales, list filtering, sorting and paging, partial returns, cancelling, editing
 * and the PDF invoice. After each change they check product stock, sale totals and the sale's
 * journal entry, whose two totals must be equal. As the numbers below show, product takes a cost
 * and then a stock level; each test makes its own products and clients, so the figures do not
 * depend on other tests.
 */
package com.landabex.backend.controller;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.impl.SaleTestData;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** The /api/sales jobs over HTTP, each checked against stock, totals and the journal. */
class SaleControllerTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    @Test
    void createCashAndCreditSalesMoveStockAndPostBalancedJournal() throws Exception {
        // a costs 7 with 20 in stock; b costs 3 with 50 in stock.
        Long a = data.product("7", "20");
        Long b = data.product("3", "50");
        Long client = data.client();

        // No client and no paidAmount: 2 × 10 + 5 × 4 = 40, paid in full, and stock drops to 18
        // and 45.
        JsonNode cash = data.post("/api/sales", "{\"items\":[{\"productId\":" + a + ",\"quantity\":2,\"unitPrice\":10},"
                + "{\"productId\":" + b + ",\"quantity\":5,\"unitPrice\":4}]}", status().isCreated());
        assertThat(dec(cash.get("totalAmount"))).isEqualByComparingTo("40");
        assertThat(cash.get("paymentStatus").asString()).isEqualTo("PAID");
        assertThat(data.stock(a)).isEqualByComparingTo("18");
        assertThat(data.stock(b)).isEqualByComparingTo("45");
        Long cashId = cash.get("id").asLong();
        // The two totals returned by journal for the sale must be equal.
        assertThat(data.journal("SALE", cashId)[0]).isEqualByComparingTo(data.journal("SALE", cashId)[1]);
        // Cost of goods sold: 2 × 7 + 1 × 0... more precisely 2 × 7 + 5 × 3 = 14 + 15 = 29.
        assertThat(data.journalLine("SALE", cashId, "journalCogs")).isEqualByComparingTo("29");

        // A total of 10 with 4 paid is PARTIAL; the remaining 6 goes on the new client's account,
        // which was at 0 before.
        JsonNode credit = data.post("/api/sales", "{\"clientId\":" + client + ",\"paidAmount\":4,"
                + "\"items\":[{\"productId\":" + a + ",\"quantity\":1,\"unitPrice\":10}]}", status().isCreated());
        assertThat(credit.get("paymentStatus").asString()).isEqualTo("PARTIAL");
        assertThat(dec(credit.get("paidAmount"))).isEqualByComparingTo("4");
        assertThat(dec(credit.get("clientBalanceAfter"))).isEqualByComparingTo("6");
        Long creditId = credit.get("id").asLong();
        assertThat(data.journal("SALE", creditId)[0]).isEqualByComparingTo(data.journal("SALE", creditId)[1]);
        assertThat(data.journalLine("SALE", creditId, "journalAmountOnAccount")).isEqualByComparingTo("6");
    }

    @Test
    void listFiltersByClientAndStatusPagesSortsAndHidesCancelReversals() throws Exception {
        // Each unit costs 1 and there are 100 in stock.
        Long p = data.product("1", "100");
        Long client = data.client();
        // A shared JSON fragment; each sale appends its own quantity and unit price.
        String line = ",\"items\":[{\"productId\":" + p + ",\"quantity\":";
        // Totals are 10 (paid in full, since paidAmount is absent), 30 (paidAmount 0) and 20 (the
        // sale cancelled below).
        Long paid = data.post("/api/sales", "{\"clientId\":" + client + line + "1,\"unitPrice\":10}]}",
                status().isCreated()).get("id").asLong();
        Long unpaid = data.post("/api/sales", "{\"clientId\":" + client + ",\"paidAmount\":0" + line
                + "3,\"unitPrice\":10}]}", status().isCreated()).get("id").asLong();
        Long cancelled = data.post("/api/sales", "{\"clientId\":" + client + line + "2,\"unitPrice\":10}]}",
                status().isCreated()).get("id").asLong();
        data.post("/api/sales/" + cancelled + "/cancel", "{\"reason\":\"test\"}", status().isOk());

        String base = "/api/sales?clientId=" + client;
        assertThat(data.get(base, status().isOk()).get("totalElements").asInt()).isEqualTo(3);
        assertThat(data.get(base + "&includeCancelReversals=true", status().isOk()).get("totalElements").asInt())
                .isEqualTo(4);
        JsonNode unpaidOnly = data.get(base + "&paymentStatus=unpaid", status().isOk());
        assertThat(unpaidOnly.get("content").size()).isEqualTo(1);
        assertThat(unpaidOnly.get("content").get(0).get("id").asLong()).isEqualTo(unpaid);
        // Ascending by amount the order is 10, 20, 30. With size 1 there are 3 pages, and page 1,
        // the second page, holds the 20 sale; without a page parameter the first page holds the 10
        // sale.
        JsonNode secondCheapest = data.get(base + "&sortBy=amount&sortOrder=asc&size=1&page=1", status().isOk());
        assertThat(secondCheapest.get("totalPages").asInt()).isEqualTo(3);
        assertThat(secondCheapest.get("content").get(0).get("id").asLong()).isEqualTo(cancelled);
        assertThat(data.get(base + "&sortBy=amount&sortOrder=asc&size=1", status().isOk())
                .get("content").get(0).get("id").asLong()).isEqualTo(paid);
    }

    @Test
    void getOneListsReturnableItemsAndReturnsThem() throws Exception {
        Long a = data.product("6", "10");
        Long b = data.product("2", "10");
        JsonNode sale = data.post("/api/sales", "{\"items\":[{\"productId\":" + a + ",\"quantity\":3,\"unitPrice\":10},"
                + "{\"productId\":" + b + ",\"quantity\":2,\"unitPrice\":5}]}", status().isCreated());
        Long id = sale.get("id").asLong();
        assertThat(data.get("/api/sales/" + id, status().isOk()).get("items").size()).isEqualTo(2);

        JsonNode returnable = data.get("/api/sales/" + id + "/returnable-items", status().isOk());
        // The order of returnable lines is not assumed; the line priced at 10 belongs to product
        // a.
        int first = dec(returnable.get(0).get("pricePerItem")).intValue() == 10 ? 0 : 1;
        long lineA = returnable.get(first).get("saleItemId").asLong();
        long lineB = returnable.get(1 - first).get("saleItemId").asLong();
        // Returning 1 of a at 10 and 2 of b at 5 gives 20; a goes 10 − 3 + 1 = 8 and b goes 10 − 2
        // + 2 = 10.
        JsonNode ret = data.post("/api/sales/" + id + "/return", "{\"items\":[{\"saleItemId\":" + lineA
                + ",\"quantity\":1},{\"saleItemId\":" + lineB + ",\"quantity\":2}]}", status().isOk());

        assertThat(ret.get("type").asString()).isEqualTo("RETURN");
        assertThat(dec(ret.get("totalAmount"))).isEqualByComparingTo("20");
        assertThat(data.stock(a)).isEqualByComparingTo("8");
        assertThat(data.stock(b)).isEqualByComparingTo("10");
        Long retId = ret.get("id").asLong();
        assertThat(data.journal("SALE", retId)[0]).isEqualByComparingTo(data.journal("SALE", retId)[1]);
        JsonNode after = data.get("/api/sales/" + id + "/returnable-items", status().isOk());
        // a has 3 − 1 = 2 left to return; b has 2 − 2 = 0.
        assertThat(dec(after.get(first).get("availableToReturn"))).isEqualByComparingTo("2");
        assertThat(dec(after.get(1 - first).get("availableToReturn"))).isEqualByComparingTo("0");
    }

    @Test
    void cancelRestoresStockAndPostsTheReversal() throws Exception {
        // Costs 4 with 10 in stock; selling 4 and cancelling must bring stock back to 10.
        Long p = data.product("4", "10");
        Long id = data.post("/api/sales", "{\"items\":[{\"productId\":" + p + ",\"quantity\":4,\"unitPrice\":9}]}",
                status().isCreated()).get("id").asLong();

        JsonNode cancelled = data.post("/api/sales/" + id + "/cancel", "{\"reason\":\"wrong till\"}", status().isOk());

        assertThat(cancelled.get("status").asString()).isEqualTo("CANCELLED");
        assertThat(cancelled.get("editableBlockedReason").asString()).isEqualTo("SALE_ALREADY_CANCELLED");
        assertThat(data.stock(p)).isEqualByComparingTo("10");
        Long reversal = jdbc.queryForObject("SELECT id FROM sales WHERE original_sale_id = ? AND type = 'RETURN'",
                Long.class, id);
        // The reversal puts back the cost of 4 units at 4, which is 16.
        assertThat(data.journalLine("SALE", reversal, "journalCogsReversed")).isEqualByComparingTo("16");
    }

    @Test
    void editReshapesLinesStockAndTotals() throws Exception {
        // a, b and c cost 5, 2 and 1, each with 10 in stock; the sale starts unpaid with 2 of a
        // and 1 of b.
        Long a = data.product("5", "10");
        Long b = data.product("2", "10");
        Long c = data.product("1", "10");
        Long client = data.client();
        JsonNode sale = data.post("/api/sales", "{\"clientId\":" + client + ",\"paidAmount\":0,\"items\":["
                + "{\"productId\":" + a + ",\"quantity\":2,\"unitPrice\":10},"
                + "{\"productId\":" + b + ",\"quantity\":1,\"unitPrice\":5}]}", status().isCreated());
        Long id = sale.get("id").asLong();
        JsonNode items = sale.get("items");
        // Finds the response line for product a without assuming an order; its id is sent back in
        // the edit so that line is matched, while b is left out and c is added with no id.
        long lineA = items.get(items.get(0).get("productId").asLong() == a ? 0 : 1).get("id").asLong();

        JsonNode edited = data.put("/api/sales/" + id, "{\"clientId\":" + client + ",\"paidAmount\":10,"
                + "\"discountType\":\"FIXED\",\"discountValue\":1.5,\"items\":["
                + "{\"id\":" + lineA + ",\"productId\":" + a + ",\"quantity\":3,\"unitPrice\":10},"
                + "{\"productId\":" + c + ",\"quantity\":2,\"unitPrice\":4}]}", status().isOk());

        // 3 × 10 + 2 × 4 = 38 minus the fixed discount of 1.5 is 36.5; 10 paid makes it PARTIAL.
        assertThat(dec(edited.get("totalAmount"))).isEqualByComparingTo("36.5");
        assertThat(edited.get("paymentStatus").asString()).isEqualTo("PARTIAL");
        assertThat(edited.get("revisionCount").asInt()).isEqualTo(1);
        // a 10 − 3 = 7; b is fully restored to 10; c 10 − 2 = 8; cost of goods becomes 3 × 5 + 2 ×
        // 1 = 17.
        assertThat(data.stock(a)).isEqualByComparingTo("7");
        assertThat(data.stock(b)).isEqualByComparingTo("10");
        assertThat(data.stock(c)).isEqualByComparingTo("8");
        assertThat(data.journalLine("SALE", id, "journalCogs")).isEqualByComparingTo("17");
        assertThat(data.journal("SALE", id)[0]).isEqualByComparingTo(data.journal("SALE", id)[1]);
    }

    @Test
    void invoiceIsAPdfWithTheArabicFontAndUnknownSaleIsNotFound() throws Exception {
        Long p = data.product("1", "5");
        Long id = data.post("/api/sales", "{\"items\":[{\"productId\":" + p + ",\"quantity\":1,\"unitPrice\":3}]}",
                status().isCreated()).get("id").asLong();

        byte[] pdf = mvc.perform(get("/api/sales/" + id + "/invoice").param("language", "ar").param("phone1", "0991")
                        .with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(content().contentType(MediaType.APPLICATION_PDF))
                .andReturn().getResponse().getContentAsByteArray();
        // ISO-8859-1 turns each byte into one char, so the binary PDF can be searched as text for
        // its header and the Arabic font name.
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        assertThat(text).startsWith("%PDF").contains("NotoSansArabic");

        // An id that no sale has answers 404.
        mvc.perform(get("/api/sales/987654321/invoice").with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());
    }
}
