/*
 * Drives /api/sales through the shared MockMvc to check sale arithmetic: discounts, settlement,
 * rounding, payment status and client credit. It then checks that returns, partial cancels and
 * edits put stock and cost back, and that refused requests leave stock and the sale untouched.
 * data.product takes a unit cost and a starting stock, as the return test's cost of -6 and stock
 * of 17 show. Stock and journal figures are read back through the SaleTestData helper after each
 * step.
 */
package com.landabex.backend.service.impl;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** The rules the sale jobs rest on: totals, payment status, stock and cost on undo, and the refusals. */
class SaleRulesTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    /**
     * Takes flat triples of productId, quantity and unitPrice. The argument count must be a
     * multiple of 3, or the loop reads past the end of the array. Values are appended as written,
     * so "899.99" becomes a number literal.
     */
    private String items(Object... productQtyPrice) {
        StringBuilder sb = new StringBuilder("\"items\":[");
        for (int i = 0; i < productQtyPrice.length; i += 3) {
            if (i > 0) sb.append(',');
            sb.append("{\"productId\":").append(productQtyPrice[i]).append(",\"quantity\":")
                    .append(productQtyPrice[i + 1]).append(",\"unitPrice\":").append(productQtyPrice[i + 2]).append('}');
        }
        return sb.append(']').toString();
    }

    @Test
    void totalsApplyPercentageAndFixedDiscountSettlementAndRounding() throws Exception {
        Long p = data.product("1", "100");
        // The subtotal is 899.99 + 3 × 4.5 = 913.49, so 10% off is 91.349, leaving 822.141
        // unrounded. The lower-case type is accepted and stored as PERCENTAGE.
        JsonNode pct = data.post("/api/sales", "{\"discountType\":\"percentage\",\"discountValue\":10,"
                + items(p, 1, "899.99", p, 3, "4.5") + "}", status().isCreated());
        assertThat(dec(pct.get("discountAmount"))).isEqualByComparingTo("91.349");
        assertThat(dec(pct.get("totalAmount"))).isEqualByComparingTo("822.141");
        assertThat(pct.get("discountType").asString()).isEqualTo("PERCENTAGE");

        JsonNode clamped = data.post("/api/sales", "{\"discountType\":\"FIXED\",\"discountValue\":50,"
                + items(p, 2, 10) + "}", status().isCreated());
        // A fixed discount of 50 on a subtotal of 20 is cut to 20, so the total is never negative.
        assertThat(dec(clamped.get("discountAmount"))).isEqualByComparingTo("20");
        assertThat(dec(clamped.get("totalAmount"))).isEqualByComparingTo("0");

        Long client = data.client();
        JsonNode settled = data.post("/api/sales", "{\"clientId\":" + client + ",\"paidAmount\":180,"
                + "\"settleRemainderAsDiscount\":true," + items(p, 1, 200) + "}", status().isCreated());
        // 180 paid on 200, with the remainder settled as a discount, gives a settlement discount
        // of 20 and a fully paid total of 180.
        assertThat(dec(settled.get("settlementDiscountAmount"))).isEqualByComparingTo("20");
        assertThat(dec(settled.get("totalAmount"))).isEqualByComparingTo("180");
        assertThat(settled.get("paymentStatus").asString()).isEqualTo("PAID");

        JsonNode rounded = data.post("/api/sales", "{\"amountToCharge\":10," + items(p, 3, "3.33") + "}",
                status().isCreated());
        // Three items at 3.33 come to 9.99; charging 10 books a rounding amount of 0.01.
        assertThat(dec(rounded.get("roundingAmount"))).isEqualByComparingTo("0.01");
        assertThat(dec(rounded.get("totalAmount"))).isEqualByComparingTo("10");
        Long id = rounded.get("id").asLong();
        // The two figures data.journal returns for this sale must match even with the rounding
        // amount posted.
        assertThat(data.journal("SALE", id)[0]).isEqualByComparingTo(data.journal("SALE", id)[1]);

        // A negative amount to charge is refused.
        data.post("/api/sales", "{\"amountToCharge\":-1," + items(p, 1, 5) + "}", status().isBadRequest());
    }

    @Test
    void paymentStatusFollowsThePaidAmountAndOverpaymentBecomesCredit() throws Exception {
        Long p = data.product("1", "100");
        Long client = data.client();
        String who = "{\"clientId\":" + client + ",";
        assertThat(data.post("/api/sales", who + "\"paidAmount\":0," + items(p, 1, 30) + "}", status().isCreated())
                .get("paymentStatus").asString()).isEqualTo("UNPAID");
        assertThat(data.post("/api/sales", who + "\"paidAmount\":10," + items(p, 1, 30) + "}", status().isCreated())
                .get("paymentStatus").asString()).isEqualTo("PARTIAL");
        // Walk-in sales are always settled in full, whatever was sent.
        JsonNode walkIn = data.post("/api/sales", "{\"paidAmount\":5," + items(p, 1, 30) + "}", status().isCreated());
        assertThat(walkIn.get("paymentStatus").asString()).isEqualTo("PAID");
        // The recorded paid amount is raised from the 5 sent to the full 30.
        assertThat(dec(walkIn.get("paidAmount"))).isEqualByComparingTo("30");

        // A new client, so no earlier credit or debt touches these sales.
        Long fresh = data.client();
        JsonNode over = data.post("/api/sales", "{\"clientId\":" + fresh + ",\"paidAmount\":120," + items(p, 1, 100) + "}",
                status().isCreated());
        assertThat(over.get("paymentStatus").asString()).isEqualTo("PAID");
        // 120 paid on 100 is recorded as 100; the extra 20 becomes client credit.
        assertThat(dec(over.get("paidAmount"))).isEqualByComparingTo("100");
        JsonNode usesCredit = data.post("/api/sales", "{\"clientId\":" + fresh + "," + items(p, 1, 50) + "}",
                status().isCreated());
        // The next sale of 50 sends no payment, so the 20 of credit is applied and the rest stays
        // open.
        assertThat(dec(usesCredit.get("creditApplied"))).isEqualByComparingTo("20");
        assertThat(usesCredit.get("paymentStatus").asString()).isEqualTo("PARTIAL");
    }

    @Test
    void returnPartialCancelAndEditPutStockAndCostBack() throws Exception {
        Long a = data.product("6", "20");
        Long b = data.product("2", "20");
        JsonNode sale = data.post("/api/sales", "{\"discountType\":\"PERCENTAGE\",\"discountValue\":10,"
                + items(a, 4, 10, b, 5, 2) + "}", status().isCreated());
        Long id = sale.get("id").asLong();
        long lineA = lineOf(sale, a);
        long lineB = lineOf(sale, b);

        // A return takes the original cost and a pro-rata share of the discount.
        JsonNode ret = data.post("/api/sales/" + id + "/return",
                "{\"items\":[{\"saleItemId\":" + lineA + ",\"quantity\":1}]}", status().isOk());
        // One unit of 10, less its 10% share of the discount, is 9. The cost of 6 comes back as
        // -6, and stock goes 16 + 1 = 17.
        assertThat(dec(ret.get("totalAmount"))).isEqualByComparingTo("9");
        assertThat(dec(ret.get("totalCost"))).isEqualByComparingTo("-6");
        assertThat(data.stock(a)).isEqualByComparingTo("17");

        // Cancelling one line restores only that line and recomputes the discount on what is left.
        JsonNode partial = data.post("/api/sales/" + id + "/cancel", "{\"itemIds\":[" + lineB + "]}", status().isOk());
        assertThat(partial.get("status").asString()).isEqualTo("ACTIVE");
        // Once b's line is cancelled, 4 × 10 less 10% is 36; the line returned earlier is still
        // counted in this total.
        assertThat(dec(partial.get("totalAmount"))).isEqualByComparingTo("36");
        assertThat(data.stock(b)).isEqualByComparingTo("20");
        assertThat(data.stock(a)).isEqualByComparingTo("17");

        // Edit: a lower quantity gives stock back and the reposted journal costs the new lines.
        Long c = data.product("3", "10");
        // c has cost 3 and stock 10; selling 5 leaves 5.
        Long editable = data.post("/api/sales", "{" + items(c, 5, 7) + "}", status().isCreated()).get("id").asLong();
        long lineC = data.get("/api/sales/" + editable, status().isOk()).get("items").get(0).get("id").asLong();
        // The edit sends no unit price, yet revenue comes to 2 × 7, so the line keeps its price.
        data.put("/api/sales/" + editable, "{\"paidAmount\":14,\"items\":[{\"id\":" + lineC + ",\"productId\":" + c + ",\"quantity\":2}]}",
                status().isOk());
        // Cutting the line to 2 gives 3 back, leaving 10 - 2 = 8, with a cost of goods of 2 × 3 =
        // 6.
        assertThat(data.stock(c)).isEqualByComparingTo("8");
        assertThat(data.journalLine("SALE", editable, "journalCogs")).isEqualByComparingTo("6");
        assertThat(data.journalLine("SALE", editable, "journalSalesRevenue")).isEqualByComparingTo("14");

        // Two lines of one product go back together in one return.
        Long d = data.product("1", "10");
        // Two lines of one product take 5 of its 10 in stock; returning both in full restores 10.
        JsonNode twoLines = data.post("/api/sales", "{" + items(d, 2, 5, d, 3, 5) + "}", status().isCreated());
        JsonNode lines = twoLines.get("items");
        data.post("/api/sales/" + twoLines.get("id").asLong() + "/return", "{\"items\":[{\"saleItemId\":"
                + lines.get(0).get("id").asLong() + ",\"quantity\":2},{\"saleItemId\":"
                + lines.get(1).get("id").asLong() + ",\"quantity\":3}]}", status().isOk());
        assertThat(data.stock(d)).isEqualByComparingTo("10");
    }

    @Test
    void refusalsLeaveStockAndTheSaleAsTheyWere() throws Exception {
        Long p = data.product("2", "5");
        // Asking for 6 when only 5 are in stock is refused, and nothing is taken.
        data.post("/api/sales", "{" + items(p, 6, 3) + "}", status().isBadRequest());
        assertThat(data.stock(p)).isEqualByComparingTo("5");

        // Selling 3 leaves 2 in stock.
        JsonNode sale = data.post("/api/sales", "{" + items(p, 3, 3) + "}", status().isCreated());
        Long id = sale.get("id").asLong();
        long line = sale.get("items").get(0).get("id").asLong();

        // Editing: more than the stock left, removing every line.
        JsonNode tooMany = data.put("/api/sales/" + id, "{\"items\":[{\"id\":" + line + ",\"productId\":" + p
                + ",\"quantity\":9}]}", status().isConflict());
        assertThat(tooMany.get("issues").get(0).get("code").asString()).isEqualTo("INSUFFICIENT_STOCK");
        // An edit that removes every line is refused.
        data.put("/api/sales/" + id, "{\"items\":[]}", status().isConflict());

        // Returning more than is left, then editing a sale that has a return.
        String one = returnOf(line, "1");
        // Returning 1 puts stock at 3 and leaves 2 on the line.
        data.post("/api/sales/" + id + "/return", one, status().isOk());
        // 3 asked against the 2 left on the line.
        assertThat(data.post("/api/sales/" + id + "/return", returnOf(line, "3"), status().isBadRequest())
                .get("message").asString()).contains("Cannot return more than available");
        // One line listed twice counts both entries against what is left.
        data.post("/api/sales/" + id + "/return", "{\"items\":[{\"saleItemId\":" + line + ",\"quantity\":2},"
                + "{\"saleItemId\":" + line + ",\"quantity\":2}]}", status().isBadRequest());
        // The sale now has a return, so editing it is refused.
        data.put("/api/sales/" + id, "{\"items\":[{\"id\":" + line + ",\"productId\":" + p + ",\"quantity\":3}]}",
                status().isConflict());
        // 5 - 3 + 1 = 3: no refusal above moved stock.
        assertThat(data.stock(p)).isEqualByComparingTo("3");

        // Cancelling twice; a cancelled sale can be neither returned from nor edited.
        Long other = data.post("/api/sales", "{" + items(p, 1, 3) + "}", status().isCreated()).get("id").asLong();
        data.post("/api/sales/" + other + "/cancel", "{}", status().isOk());
        assertThat(data.post("/api/sales/" + other + "/cancel", "{}", status().isBadRequest())
                .get("message").asString()).isEqualTo("Sale is already cancelled");
        // The return names a line of the first sale; the message shows the cancelled state is what
        // refuses it.
        assertThat(data.post("/api/sales/" + other + "/return", one, status().isBadRequest())
                .get("message").asString()).isEqualTo("Cannot return items from a cancelled sale");
        data.put("/api/sales/" + other, "{\"items\":[]}", status().isConflict());
        // None of the refused requests on the cancelled sale moved stock from 3.
        assertThat(data.stock(p)).isEqualByComparingTo("3");
    }

    /**
     * Returns the id of the first line with the given product; a sale with two lines of one
     * product gives only the first.
     */
    private static long lineOf(JsonNode sale, Long productId) {
        for (JsonNode item : sale.get("items")) {
            if (item.get("productId").asLong() == productId) return item.get("id").asLong();
        }
        throw new AssertionError("no line for product " + productId);
    }

    private static String returnOf(long saleItemId, String quantity) {
        return "{\"items\":[{\"saleItemId\":" + saleItemId + ",\"quantity\":" + quantity + "}]}";
    }
}
