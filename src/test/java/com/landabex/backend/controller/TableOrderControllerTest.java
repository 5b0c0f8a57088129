/*
 * Tests the table-order endpoints under URL through SaleTestData, which performs MockMvc calls and
 * returns parsed JSON, with JdbcTemplate reads of dining_tables, table_orders and
 * table_order_items. Tests set up the floor through the layout endpoints, open orders by table
 * label, add and edit lines, send them to the kitchen, and check out or cancel. A test shows that
 * a table with an open order blocks replacing the floor, so tests that open an order on a named
 * table cancel it in a finally block. open() gives each order-line test its own randomly labelled
 * table.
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

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** The /api/table-orders jobs over HTTP: floor layout, reservations, order lines, kitchen, checkout. */
class TableOrderControllerTest extends IntegrationTestBase {

    private static final String URL = "/api/table-orders";

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    @Test
    void saveLayoutSetsTheTableCountAndGetListsThemInLabelOrder() throws Exception {
        // Tables "Bar" and "10" are saved first. Setting a count of 3 afterwards is expected to
        // leave three tables, with "1" added, read back as 1, 10, Bar.
        data.put(URL + "/layout/tables", "{\"tables\":[{\"label\":\"Bar\"},{\"label\":\"10\"}]}", status().isOk());
        JsonNode count = data.put(URL + "/layout", "{\"tableCount\":3}", status().isOk());
        assertThat(count.get("tableCount").asInt()).isEqualTo(3);

        JsonNode layout = data.get(URL + "/layout", status().isOk());
        assertThat(layout.get("tableCount").asInt()).isEqualTo(3);
        // The expected order matches plain text ordering, where "1" < "10" < "Bar".
        assertThat(layout.get("tables").valueStream().map(t -> t.get("label").asString()))
                .containsExactly("1", "10", "Bar");
        // A count of 501 is expected to be rejected.
        data.put(URL + "/layout", "{\"tableCount\":501}", status().isBadRequest());
    }

    @Test
    void saveTablesReplacesTheFloorAndRefusesDuplicatesAndSeatedTables() throws Exception {
        JsonNode layout = data.put(URL + "/layout/tables",
                "{\"tables\":[{\"label\":\"Patio\",\"seats\":6,\"shape\":\"round\"},{\"label\":\"2\"}]}", status().isOk());
        assertThat(layout.get("tableCount").asInt()).isEqualTo(2);
        // The shape sent as "round" is expected to be stored upper-case.
        assertThat(jdbc.queryForMap("SELECT seats, shape FROM dining_tables WHERE label = 'Patio'"))
                .containsEntry("seats", 6).containsEntry("shape", "ROUND");

        // "2" and " 2 " are expected to count as the same label after trimming, so the save is
        // refused.
        data.put(URL + "/layout/tables", "{\"tables\":[{\"label\":\"2\"},{\"label\":\" 2 \"}]}", status().isBadRequest());
        // The order is opened with "patio" in lower case and attaches to the Patio table.
        Long order = data.post(URL, "{\"tableNumber\":\"patio\"}", status().isOk()).get("id").asLong();
        try {
            // With an order open at Patio, a floor that drops Patio is refused. Patio sorts after
            // "2", so it is tables[1] and still shows the open order.
            data.put(URL + "/layout/tables", "{\"tables\":[{\"label\":\"2\"}]}", status().isBadRequest());
            assertThat(data.get(URL + "/layout", status().isOk()).get("tables").get(1).get("openOrderId").asLong())
                    .isEqualTo(order);
        } finally {
            // Cancelled even if an assertion fails, so the seated table does not block later
            // layout saves.
            data.post(URL + "/" + order + "/cancel", "{}", status().isOk());
        }
    }

    @Test
    void reserveAndCancelReservation() throws Exception {
        data.put(URL + "/layout/tables", "{\"tables\":[{\"label\":\"R1\"},{\"label\":\"R2\"}]}", status().isOk());
        // The label is matched case-insensitively ("r1" finds R1), and the name " Ali " is
        // expected to be stored trimmed.
        JsonNode info = data.post(URL + "/layout/tables/r1/reservation",
                "{\"name\":\" Ali \",\"phone\":\"555\",\"reservedFor\":\"2030-01-02T19:30:00\"}", status().isOk());
        assertThat(info.get("reserved").asBoolean()).isTrue();
        assertThat(jdbc.queryForMap("SELECT reserved_name, reserved_phone FROM dining_tables WHERE label = 'R1'"))
                .containsEntry("reserved_name", "Ali").containsEntry("reserved_phone", "555");

        // An unknown label and a blank name are both expected to give 400.
        data.post(URL + "/layout/tables/missing/reservation", "{\"name\":\"Bo\"}", status().isBadRequest());
        data.post(URL + "/layout/tables/R2/reservation", "{\"name\":\" \"}", status().isBadRequest());

        mvc.perform(delete(URL + "/layout/tables/R1/reservation").with(httpBasic("master", "master")))
                .andExpect(status().isOk());
        // Deleting the reservation clears the stored name to NULL.
        assertThat(reservedName("R1")).isNull();
    }

    @Test
    void openingAnOrderAtAReservedTableSeatsTheReservation() throws Exception {
        data.put(URL + "/layout/tables", "{\"tables\":[{\"label\":\"S1\"}]}", status().isOk());
        data.post(URL + "/layout/tables/S1/reservation", "{\"name\":\"Dana\"}", status().isOk());
        // Opening an order at the reserved table is expected to clear its reservation.
        Long order = data.post(URL, "{\"tableNumber\":\"s1\"}", status().isOk()).get("id").asLong();
        try {
            assertThat(reservedName("S1")).isNull();
            // Opening again with " S1 " is expected to return the same open order, not create a
            // second one.
            assertThat(data.post(URL, "{\"tableNumber\":\" S1 \"}", status().isOk()).get("id").asLong()).isEqualTo(order);
        } finally {
            data.post(URL + "/" + order + "/cancel", "{}", status().isOk());
        }
    }

    @Test
    void orderLinesMergeUpdateAndRemove() throws Exception {
        // As the stock checks in the checkout tests show, the second argument to data.product is
        // the opening stock.
        Long a = data.product("1", "50");
        Long b = data.product("2", "50");
        Long order = open();
        data.post(URL + "/" + order + "/items", item(a, "2", "5", "no ice"), status().isOk());
        // Same product, and notes that match after trimming, so this merges into the first line:
        // quantity 2 + 1 = 3. The total of 27 is 3 × 5 + 3 × 4, so the merged line keeps its first
        // price of 5, not 9.
        data.post(URL + "/" + order + "/items", item(a, "1", "9", " no ice "), status().isOk());
        JsonNode dto = data.post(URL + "/" + order + "/items", item(b, "3", "4", null), status().isOk());
        assertThat(dto.get("items")).hasSize(2);
        assertThat(dec(dto.get("items").get(0).get("quantity"))).isEqualByComparingTo("3");
        assertThat(dec(dto.get("totalAmount"))).isEqualByComparingTo("27");

        Long lineA = dto.get("items").get(0).get("id").asLong();
        Long lineB = dto.get("items").get(1).get("id").asLong();
        // Repricing line B to 6 gives 3 × 5 + 3 × 6 = 33.
        dto = data.put(URL + "/" + order + "/items/" + lineB, "{\"unitPrice\":6}", status().isOk());
        assertThat(dec(dto.get("totalAmount"))).isEqualByComparingTo("33");
        // A quantity of zero is expected to be refused rather than removing the line.
        data.put(URL + "/" + order + "/items/" + lineB, "{\"quantity\":0}", status().isBadRequest());

        mvc.perform(delete(URL + "/" + order + "/items/" + lineA).with(httpBasic("master", "master")))
                .andExpect(status().isOk());
        dto = data.get(URL + "/" + order, status().isOk());
        assertThat(dto.get("items")).hasSize(1);
        // The removed line is expected to be deleted from the table, not just hidden from the
        // response.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM table_order_items WHERE table_order_id = ?",
                Integer.class, order)).isEqualTo(1);
        // An unknown product id is expected to give 404.
        data.post(URL + "/" + order + "/items", item(999999L, "1", "1", null), status().isNotFound());
    }

    @Test
    void sendToKitchenMarksLinesSentAndAnEditNeverLeavesMoreSentThanOrdered() throws Exception {
        Long a = data.product("1", "50");
        Long b = data.product("1", "50");
        Long order = open();
        data.post(URL + "/" + order + "/items", item(a, "4", "1", null), status().isOk());
        JsonNode dto = data.post(URL + "/" + order + "/items", item(b, "2", "1", null), status().isOk());
        Long lineA = dto.get("items").get(0).get("id").asLong();
        Long lineB = dto.get("items").get(1).get("id").asLong();

        // Sending to the kitchen records each line's full quantity as sent: 4 and 2.
        data.post(URL + "/" + order + "/send-to-kitchen", "{}", status().isOk());
        assertThat(sent(lineA)).isEqualByComparingTo("4");
        assertThat(sent(lineB)).isEqualByComparingTo("2");

        // Lowering A to 3 pulls its sent quantity down to 3. Raising B to 5 leaves sent at 2, so
        // the 3 extra are still unsent.
        data.put(URL + "/" + order + "/items/" + lineA, "{\"quantity\":3}", status().isOk());
        data.put(URL + "/" + order + "/items/" + lineB, "{\"quantity\":5}", status().isOk());
        assertThat(sent(lineA)).isEqualByComparingTo("3");
        assertThat(sent(lineB)).isEqualByComparingTo("2");
    }

    @Test
    void checkoutMakesASaleThatMovesStockAndClosesTheOrder() throws Exception {
        Long a = data.product("2", "20");
        Long b = data.product("3", "10");
        Long order = open();
        data.post(URL + "/" + order + "/items", item(a, "2", "5", null), status().isOk());
        data.post(URL + "/" + order + "/items", item(b, "3", "4", null), status().isOk());

        // The total is 2 × 5 + 3 × 4 = 22, paid in full. Stock moves from 20 to 18 for a and from
        // 10 to 7 for b.
        JsonNode sale = data.post(URL + "/" + order + "/checkout", "{\"paidAmount\":22}", status().isOk());
        assertThat(dec(sale.get("totalAmount"))).isEqualByComparingTo("22");
        assertThat(sale.get("items")).hasSize(2);
        assertThat(data.stock(a)).isEqualByComparingTo("18");
        assertThat(data.stock(b)).isEqualByComparingTo("7");
        Map<String, Object> row = jdbc.queryForMap("SELECT status, converted_sale_id FROM table_orders WHERE id = ?", order);
        assertThat(row.get("status")).isEqualTo("CLOSED");
        // converted_sale_id links the closed order to the sale that checkout created.
        assertThat(((Number) row.get("converted_sale_id")).longValue()).isEqualTo(sale.get("id").asLong());

        // A closed order refuses further work.
        data.post(URL + "/" + order + "/items", item(a, "1", "5", null), status().isBadRequest());
        data.post(URL + "/" + order + "/checkout", "{}", status().isBadRequest());
        data.post(URL + "/" + order + "/send-to-kitchen", "{}", status().isBadRequest());
        data.post(URL + "/" + order + "/cancel", "{}", status().isBadRequest());
        assertThat(jdbc.queryForObject("SELECT status FROM table_orders WHERE id = ?", String.class, order)).isEqualTo("CLOSED");
        // The refused line add and checkout moved no stock.
        assertThat(data.stock(a)).isEqualByComparingTo("18");
    }

    @Test
    void checkoutRefusedForShortStockLeavesTheOrderOpen() throws Exception {
        Long a = data.product("1", "2");
        Long order = open();
        data.post(URL + "/" + order + "/items", item(a, "5", "1", null), status().isOk());
        // Counted before the attempt, so the check below shows that the refused checkout created
        // no sale row.
        Integer salesBefore = jdbc.queryForObject("SELECT COUNT(*) FROM sales", Integer.class);

        // The order needs 5 and stock is 2, so checkout is expected to give 400 and leave the
        // order OPEN with stock unchanged.
        data.post(URL + "/" + order + "/checkout", "{}", status().isBadRequest());
        assertThat(data.get(URL + "/" + order, status().isOk()).get("status").asString()).isEqualTo("OPEN");
        assertThat(data.stock(a)).isEqualByComparingTo("2");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM sales", Integer.class)).isEqualTo(salesBefore);
        // Cancelled so this test leaves no open order behind.
        data.post(URL + "/" + order + "/cancel", "{}", status().isOk());
    }

    @Test
    void cancelMovesTheOrderFromTheOpenListToTheCancelledOne() throws Exception {
        Long order = open();
        data.post(URL + "/" + order + "/items", item(data.product("1", "5"), "1", "1", null), status().isOk());
        // Without a filter, the list is expected to show open orders. After cancelling, the order
        // appears only under status=CANCELLED.
        assertThat(ids(data.get(URL, status().isOk()))).contains(order);

        JsonNode dto = data.post(URL + "/" + order + "/cancel", "{}", status().isOk());
        assertThat(dto.get("status").asString()).isEqualTo("CANCELLED");
        assertThat(ids(data.get(URL, status().isOk()))).doesNotContain(order);
        assertThat(ids(data.get(URL + "?status=CANCELLED", status().isOk()))).contains(order);
        // An unknown order id is expected to give 404.
        data.get(URL + "/999999", status().isNotFound());
    }

    /**
     * A random label gives each call its own table. Reusing a label would return that table's
     * existing open order, as the reservation test shows.
     */
    private Long open() throws Exception {
        return data.post(URL, "{\"tableNumber\":\"t-" + UUID.randomUUID() + "\"}", status().isOk()).get("id").asLong();
    }

    /**
     * qty and price are inserted as raw JSON numbers, and notes is left out when null. notes is
     * inserted unescaped, so callers pass text without quotes or backslashes.
     */
    private static String item(Long productId, String qty, String price, String notes) {
        return "{\"productId\":" + productId + ",\"quantity\":" + qty + ",\"unitPrice\":" + price
                + (notes == null ? "" : ",\"notes\":\"" + notes + "\"") + "}";
    }

    /**
     * Reads sent_quantity directly, since the tests check it in the stored row rather than in a
     * response.
     */
    private java.math.BigDecimal sent(Long lineId) {
        return jdbc.queryForObject("SELECT sent_quantity FROM table_order_items WHERE id = ?",
                java.math.BigDecimal.class, lineId);
    }

    private String reservedName(String label) {
        return jdbc.queryForObject("SELECT reserved_name FROM dining_tables WHERE label = ?", String.class, label);
    }

    /**
     * Collects the id of each element of a JSON array, in order.
     */
    private static java.util.List<Long> ids(JsonNode list) {
        return list.valueStream().map(n -> n.get("id").asLong()).toList();
    }
}
