/*
 * Drives the consignment endpoints end to end over MockMvc against the shared test database, with
 * one new supplier per test whose defaults are a fixed commission of 2 per unit. Lots are created
 * through lot() and stock is drawn down by fully paid sales through sell(). The lot, list and
 * settlement endpoints are then read to check how each sale was allocated and what the supplier is
 * owed. Because each supplier is new, listings filtered by supplierId see only the lots that test
 * made. The last test builds the controller by hand to check its feature gate without the
 * database.
 */
package com.landabex.backend.controller;

import static com.landabex.backend.service.impl.SaleTestData.dec;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.FinalizeConsignmentSettlementRequest;
import com.landabex.backend.entity.ConsignmentLot;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.ProductRepository;
import com.landabex.backend.repository.SupplierRepository;
import com.landabex.backend.service.ConsignmentService;
import com.landabex.backend.service.impl.SaleTestData;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.server.ResponseStatusException;

import tools.jackson.databind.JsonNode;

/** Consignment lots, their sell-through and the supplier settlement through /api/consignment. */
class ConsignmentControllerTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired SupplierRepository suppliers;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;
    private long supplierId;

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
        Supplier s = new Supplier();
        // The random suffix keeps the name unique, since the database outlives a single test.
        s.setName("consignor " + UUID.randomUUID());
        // These defaults are what a lot gets when lot() is called with empty terms; the first lot
        // of the first test and the per-unit test rely on them.
        s.setDefaultCommissionType(ConsignmentLot.CommissionType.FIXED_PER_UNIT);
        s.setDefaultCommissionValue(new BigDecimal("2"));
        supplierId = suppliers.save(s).getId();
    }

    /**
     * Posts a one-item lot for the current supplier; terms is spliced in just before items, so a
     * non-empty value must end with a comma, and an empty one leaves the commission to the
     * supplier defaults.
     */
    private JsonNode lot(long productId, String quantity, String terms) throws Exception {
        return data.post("/api/consignment/lots", """
                {"supplierId":%d,%s"items":[{"productId":%d,"quantityReceived":%s,"referencePrice":12}]}"""
                .formatted(supplierId, terms, productId, quantity), status().isCreated());
    }

    /**
     * Records a sale with paidAmount equal to quantity times price, e.g. 3 × 20 = 60, so the sale
     * carries no credit.
     */
    private void sell(long productId, String quantity, String price) throws Exception {
        data.post("/api/sales", """
                {"clientId":%d,"paidAmount":%s,"items":[{"productId":%d,"quantity":%s,"unitPrice":%s}]}"""
                .formatted(data.client(), new BigDecimal(quantity).multiply(new BigDecimal(price)), productId,
                        quantity, price), status().isCreated());
    }

    @Test
    void lotIsCreatedEditedListedAndSoldFirstInFirstOut() throws Exception {
        // With no opening stock, the stock check below counts only the 2 + 4 units the two lots
        // bring in.
        long product = data.product("3", "0");
        JsonNode first = lot(product, "2", "");
        // The lowercase commission type is accepted at creation.
        JsonNode second = lot(product, "4", "\"commissionType\":\"percentage\",\"commissionValue\":10,");
        assertThat(first.get("commissionType").asString()).isEqualTo("FIXED_PER_UNIT");
        assertThat(data.stock(product)).isEqualByComparingTo("6");

        JsonNode edited = data.put("/api/consignment/lots/" + second.get("id").asLong(),
                "{\"commissionValue\":12.5,\"notes\":\"edited\"}", status().isOk());
        assertThat(dec(edited.get("commissionValue"))).isEqualByComparingTo("12.5");
        // Three units sold first in, first out: both units of the first lot, then one unit of the
        // second.
        sell(product, "3", "20");

        JsonNode byId = data.get("/api/consignment/lots/" + first.get("id").asLong(), status().isOk());
        assertThat(dec(byId.get("items").get(0).get("quantityRemaining"))).isZero();
        // Both units of the first lot went at 20, so their average sold price is 20.
        assertThat(dec(byId.get("items").get(0).get("averageSoldPrice"))).isEqualByComparingTo("20");
        JsonNode open = data.get("/api/consignment/lots?supplierId=" + supplierId, status().isOk());
        // The sold-out first lot is still listed because it is not settled, and the fresh supplier
        // means these are the only two ids.
        assertThat(open.valueStream().map(l -> l.get("id").asLong()))
                .containsExactlyInAnyOrder(first.get("id").asLong(), second.get("id").asLong());
        data.get("/api/consignment/lots/999999", status().isNotFound());
    }

    @Test
    void aLotReceivedInBoxesSellsDownInPieces() throws Exception {
        long product = data.product("3", "0");
        // Piece is the default packaging with factor 1, and a box holds 12 pieces.
        jdbc.update("INSERT INTO product_packagings (product_id, name, conversion_factor, is_default) "
                + "VALUES (?, 'piece', 1, 1), (?, 'box', 12, 0)", product, product);
        long box = jdbc.queryForObject("SELECT id FROM product_packagings WHERE product_id = ? AND name = 'box'",
                Long.class, product);
        long lotId = data.post("/api/consignment/lots", """
                {"supplierId":%d,"items":[{"productId":%d,"packagingId":%d,"quantityReceived":1,"referencePrice":120}]}"""
                .formatted(supplierId, product, box), status().isCreated()).get("id").asLong();
        // One box received puts 12 pieces on the shelf.
        assertThat(data.stock(product)).isEqualByComparingTo("12");

        sell(product, "6", "15");
        JsonNode item = data.get("/api/consignment/lots/" + lotId, status().isOk()).get("items").get(0);
        // Six pieces sold leave 6 of 12, and the remaining quantity is reported in the lot's own
        // packaging: 0.5 box.
        assertThat(dec(item.get("quantityRemaining"))).isEqualByComparingTo("0.5");
    }

    @Test
    void settlementIsGrossLessCommissionLessExpensesAndIsFinalOnce() throws Exception {
        long product = data.product("3", "0");
        long lotId = lot(product, "5", "\"commissionType\":\"PERCENTAGE\",\"commissionValue\":10,").get("id").asLong();
        sell(product, "3", "20");

        JsonNode preview = data.get("/api/consignment/lots/" + lotId + "/settlement/preview", status().isOk());
        // Gross is 3 × 20 = 60 and the commission is 10 percent of that, 6; until finalized the
        // settlement reads as DRAFT.
        assertThat(dec(preview.get("grossSalesAmount"))).isEqualByComparingTo("60");
        assertThat(dec(preview.get("commissionAmount"))).isEqualByComparingTo("6");
        assertThat(preview.get("status").asString()).isEqualTo("DRAFT");

        JsonNode settled = data.post("/api/consignment/lots/" + lotId + "/settlement/finalize", """
                {"notes":"paid","expenses":[{"expenseType":"transport","amount":4},{"expenseType":"OTHER","amount":0}]}""",
                status().isOk());
        // Net is 60 − 6 − 4 = 50; the zero-amount expense is dropped, leaving one, and the
        // lowercase expense type is accepted.
        assertThat(dec(settled.get("netPayableAmount"))).isEqualByComparingTo("50");
        assertThat(settled.get("expenses").size()).isEqualTo(1);
        // The two units left are written off the shelf and the lot closes.
        assertThat(data.stock(product)).isZero();
        assertThat(jdbc.queryForObject("SELECT status FROM consignment_lots WHERE id = ?", String.class, lotId))
                .isEqualTo("SETTLED");
        // A settled lot can be neither finalized again nor edited: both answer 409.
        data.post("/api/consignment/lots/" + lotId + "/settlement/finalize", "{}", status().isConflict());
        data.put("/api/consignment/lots/" + lotId, "{\"notes\":\"late\"}", status().isConflict());
    }

    @Test
    void perUnitCommissionCountsUnitsSold() throws Exception {
        long product = data.product("3", "0");
        long lotId = lot(product, "4", "").get("id").asLong();
        // Three of the four units sold at 10, a gross of 30.
        sell(product, "3", "10");

        JsonNode preview = data.get("/api/consignment/lots/" + lotId + "/settlement/preview", status().isOk());

        // The supplier default of 2 per unit applies to the 3 units sold, not the 4 received,
        // giving 6 and a net of 30 − 6 = 24.
        assertThat(dec(preview.get("commissionAmount"))).isEqualByComparingTo("6");
        assertThat(dec(preview.get("netPayableAmount"))).isEqualByComparingTo("24");
    }

    @Test
    void finalizeIsRefusedWhenConsignmentIsOff() {
        ConsignmentService service = mock(ConsignmentService.class);
        // A mock's flags all read false, as for a client without consignment.
        ConsignmentController controller = new ConsignmentController(service, mock(PackagedClientFeatures.class));

        // The refusal is a 403 ResponseStatusException raised by the controller itself, and no
        // call reaches the service.
        assertThatThrownBy(() -> controller.finalizeSettlement(1L, new FinalizeConsignmentSettlementRequest()))
                .isInstanceOfSatisfying(ResponseStatusException.class,
                        e -> assertThat(e.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN));
        verifyNoInteractions(service);
    }
}
