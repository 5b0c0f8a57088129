/*
 * Reads the dashboard and notification endpoints, makes one sale or a few products and batches,
 * then reads them again and checks only the difference, because the shared database holds whatever
 * other tests left. delta() subtracts one field between two snapshots, and drawerCollected() sums
 * collected over every cash-drawer row, so neither depends on what was there before.
 */
package com.landabex.backend.controller;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.ProductBatch;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductBatchRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.service.impl.SaleTestData;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** /api/dashboard/* and /api/notifications/summary, read before and after data this test makes. */
class DashboardControllerTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ProductBatchRepository batches;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    @Test
    void todaysFiguresMoveByTheSaleJustMade() throws Exception {
        // The figures below imply the first argument is the unit cost (7) and the second the
        // opening stock (10).
        Long p = data.product("7", "10");
        Long client = data.client();
        // Snapshots taken before the sale; every later check compares against these.
        JsonNode metrics = data.get("/api/dashboard/business-metrics", status().isOk());
        JsonNode stats = data.get("/api/dashboard/stats", status().isOk());
        BigDecimal inventory = dec(data.get("/api/dashboard/inventory-value", status().isOk()));
        BigDecimal collected = drawerCollected();

        // Two units at 10 with 5 paid: revenue 20, of which 15 is on credit.
        Long id = data.post("/api/sales", "{\"clientId\":" + client + ",\"paidAmount\":5,\"items\":[{\"productId\":"
                + p + ",\"quantity\":2,\"unitPrice\":10}]}", status().isCreated()).get("id").asLong();

        JsonNode m = data.get("/api/dashboard/business-metrics", status().isOk());
        assertThat(delta(m, metrics, "todayRevenue")).isEqualByComparingTo("20");
        // Profit is 20 − 2 × 7 = 6.
        assertThat(delta(m, metrics, "todayProfit")).isEqualByComparingTo("6");
        assertThat(delta(m, metrics, "todayTransactions")).isEqualByComparingTo("1");
        assertThat(delta(m, metrics, "todayCashCollected")).isEqualByComparingTo("5");
        // Credit is the unpaid part, 20 − 5.
        assertThat(delta(m, metrics, "todayCreditSales")).isEqualByComparingTo("15");
        JsonNode s = data.get("/api/dashboard/stats", status().isOk());
        assertThat(delta(s, stats, "totalRevenue")).isEqualByComparingTo("20");
        assertThat(delta(s, stats, "totalSales")).isEqualByComparingTo("1");
        // Inventory value falls by the cost of the two units sold, 2 × 7 = 14.
        assertThat(dec(data.get("/api/dashboard/inventory-value", status().isOk())).subtract(inventory))
                .isEqualByComparingTo("-14");
        assertThat(drawerCollected().subtract(collected)).isEqualByComparingTo("5");

        boolean listed = false;
        // Scans the day's list for the new sale's id instead of assuming its position.
        for (JsonNode sale : data.get("/api/dashboard/today-transactions", status().isOk())) {
            listed |= sale.get("id").asLong() == id;
        }
        assertThat(listed).isTrue();
        JsonNode onboarding = data.get("/api/dashboard/onboarding-status", status().isOk());
        assertThat(onboarding.get("hasProduct").asBoolean()).isTrue();
        assertThat(onboarding.get("hasSale").asBoolean()).isTrue();
    }

    @Test
    void notificationSummaryCountsOutOfStockAndExpiringBatches() throws Exception {
        JsonNode before = data.get("/api/notifications/summary", status().isOk());
        // No stock, so this product adds one to the out-of-stock count.
        data.product("1", "0");
        // Stock 5 keeps this product out of that count; its batch from yesterday is expired and
        // the one due in two days is critical.
        Long withBatches = data.product("1", "5");
        batch(withBatches, LocalDate.now().minusDays(1), "2");
        batch(withBatches, LocalDate.now().plusDays(2), "3");

        JsonNode after = data.get("/api/notifications/summary", status().isOk());
        assertThat(delta(after, before, "outOfStockCount")).isEqualByComparingTo("1");
        assertThat(delta(after, before, "expiredBatchesCount")).isEqualByComparingTo("1");
        assertThat(delta(after, before, "criticalBatchesCount")).isEqualByComparingTo("1");
        // The first recent alert is the expired batch.
        assertThat(after.get("recentAlerts").get(0).get("type").asString()).isEqualTo("EXPIRED");
    }

    /**
     * Saves a batch straight through the repository, bypassing the API; the product must already
     * exist or orElseThrow fails.
     */
    private void batch(Long productId, LocalDate expiry, String quantity) {
        ProductBatch b = new ProductBatch();
        b.setProduct(products.findById(productId).orElseThrow());
        b.setExpiryDate(expiry);
        b.setQuantity(new BigDecimal(quantity));
        batches.save(b);
    }

    private BigDecimal drawerCollected() throws Exception {
        BigDecimal sum = BigDecimal.ZERO;
        for (JsonNode row : data.get("/api/dashboard/cash-drawer", status().isOk())) {
            sum = sum.add(dec(row.get("collected")));
        }
        return sum;
    }

    /**
     * After minus before for one numeric field; both snapshots must carry it.
     */
    private static BigDecimal delta(JsonNode after, JsonNode before, String field) {
        return dec(after.get(field)).subtract(dec(before.get(field)));
    }
}
