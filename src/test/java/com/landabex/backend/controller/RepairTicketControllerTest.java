/*
 * Integration tests for /api/repair-tickets through SaleTestData, which sends master-authenticated
 * requests and returns the checked JSON. Tickets are created by the ticket helper with fixed
 * customer details and a caller-chosen serial and promised date. The tests cover the overdue flag
 * and search, edits, the receipt, status steps with their timestamps and the monthly delivered
 * count, and deletion. Serials carry a random UUID, so searches and the database queries match
 * only the ticket made by each test.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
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
import org.springframework.jdbc.core.JdbcTemplate;

import tools.jackson.databind.JsonNode;

/** Repair tickets through /api/repair-tickets: intake, search, edits, status steps, receipt and delete. */
class RepairTicketControllerTest extends IntegrationTestBase {

    @Autowired ProductRepository products;
    @Autowired ClientRepository clients;
    @Autowired JdbcTemplate jdbc;

    private SaleTestData data;

    @BeforeEach
    void setUp() {
        data = new SaleTestData(mvc, products, clients, jdbc);
    }

    /**
     * Only the serial and the promised date vary; the estimated cost is 50 and the deposit is 10.
     */
    private JsonNode ticket(String serial, LocalDate promised) throws Exception {
        return data.post("/api/repair-tickets", """
                {"customerName":"Omar","customerPhone":"0933","deviceBrand":"Apple","deviceSerial":"%s",
                 "reportedFault":"screen","estimatedCost":50,"depositAmount":10,"promisedAt":"%s"}"""
                .formatted(serial, promised), status().isCreated());
    }

    @Test
    void ticketIsCreatedFoundEditedAndPrinted() throws Exception {
        String serial = "SN-" + UUID.randomUUID();
        // The promised date is yesterday, so the ticket is overdue as soon as it is created.
        JsonNode created = ticket(serial, LocalDate.now().minusDays(1));
        long id = created.get("id").asLong();
        assertThat(created.get("status").asString()).isEqualTo("RECEIVED");
        assertThat(created.get("overdue").asBoolean()).isTrue();

        // The search uses the lower-cased serial and must still find the ticket, so matching
        // ignores case; the unique serial makes containsExactly possible.
        JsonNode found = data.get("/api/repair-tickets?overdue=true&search=" + serial.toLowerCase(), status().isOk());
        assertThat(found.get("content").valueStream().map(t -> t.get("id").asLong())).containsExactly(id);
        // Moving the promised date two days ahead must clear the overdue flag.
        JsonNode updated = data.put("/api/repair-tickets/" + id, """
                {"customerName":"Omar B","deviceSerial":"%s","estimatedCost":65,"diagnosisNotes":"LCD",
                 "workDone":"replaced","promisedAt":"%s"}""".formatted(serial, LocalDate.now().plusDays(2)),
                status().isOk());
        assertThat(updated.get("overdue").asBoolean()).isFalse();
        assertThat(jdbc.queryForObject("SELECT diagnosis_notes FROM repair_tickets WHERE id = ?", String.class, id))
                .isEqualTo("LCD");
        // The receipt shows the edited customer name and keeps the ticket number assigned at
        // creation.
        JsonNode receipt = data.get("/api/repair-tickets/" + id + "/receipt", status().isOk());
        assertThat(receipt.get("customerName").asString()).isEqualTo("Omar B");
        assertThat(receipt.get("ticketNumber").asInt()).isEqualTo(created.get("ticketNumber").asInt());
    }

    @Test
    void statusStepsStampTheirTimesAndCountInStats() throws Exception {
        long id = ticket("S-" + UUID.randomUUID(), LocalDate.now().plusDays(3)).get("id").asLong();
        // The stats count every ticket delivered this month, so the test compares the count after
        // delivery with this reading instead of with a fixed number.
        long deliveredBefore = data.get("/api/repair-tickets/stats", status().isOk()).get("deliveredThisMonth").asLong();

        JsonNode ready = data.put("/api/repair-tickets/" + id + "/status", "{\"status\":\"ready\"}", status().isOk());
        JsonNode delivered = data.put("/api/repair-tickets/" + id + "/status", "{\"status\":\"DELIVERED\"}",
                status().isOk());
        data.put("/api/repair-tickets/" + id + "/status", "{\"status\":\"FIXED\"}", status().isBadRequest());

        assertThat(ready.get("completedAt").isNull()).isFalse();
        // The completedAt stamped when the ticket became ready must survive delivery; the ready
        // value must start with the delivered value.
        assertThat(ready.get("completedAt").asString()).startsWith(delivered.get("completedAt").asString());
        assertThat(delivered.get("deliveredAt").isNull()).isFalse();
        assertThat(data.get("/api/repair-tickets/stats", status().isOk()).get("deliveredThisMonth").asLong())
                .isEqualTo(deliveredBefore + 1);
    }

    @Test
    void deletedTicketIsHiddenButKept() throws Exception {
        // The promised date is today.
        long id = ticket("D-" + UUID.randomUUID(), LocalDate.now()).get("id").asLong();

        mvc.perform(delete("/api/repair-tickets/" + id).with(httpBasic("master", "master")))
                .andExpect(status().isNoContent());

        // The deleted ticket is gone from the API, and a second delete also answers 404, yet the
        // row stays in the table with deleted set to true.
        data.get("/api/repair-tickets/" + id, status().isNotFound());
        mvc.perform(delete("/api/repair-tickets/" + id).with(httpBasic("master", "master")))
                .andExpect(status().isNotFound());
        assertThat(jdbc.queryForObject("SELECT deleted FROM repair_tickets WHERE id = ?", Boolean.class, id)).isTrue();
    }
}
