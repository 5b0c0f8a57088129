/*
 * Tests the cash-refund listing, which merges client and supplier balance adjustments. Three
 * client adjustments cover a cash refund inside the range, one inside the range whose flag is
 * null, and a cash refund after it. One supplier cash refund falls on the range's first day.
 * Exactly two rows must come back, ordered by effective date, so the supplier row is first. A
 * request without the to parameter must get 400.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.entity.Client;
import com.landabex.backend.entity.ClientBalanceAdjustment;
import com.landabex.backend.entity.Supplier;
import com.landabex.backend.entity.SupplierBalanceAdjustment;
import com.landabex.backend.repository.ClientBalanceAdjustmentRepository;
import com.landabex.backend.repository.ClientRepository;
import com.landabex.backend.repository.SupplierBalanceAdjustmentRepository;
import com.landabex.backend.repository.SupplierRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** GET /api/balance-adjustments/cash-refunds: client and supplier cash refunds of an inclusive date range. */
class BalanceAdjustmentControllerTest extends IntegrationTestBase {

    @Autowired ClientRepository clients;
    @Autowired SupplierRepository suppliers;
    @Autowired ClientBalanceAdjustmentRepository clientAdjustments;
    @Autowired SupplierBalanceAdjustmentRepository supplierAdjustments;

    @Test
    void listsClientAndSupplierCashRefundsOfTheRangeByDate() throws Exception {
        Client client = new Client();
        // Random names keep these parties apart from rows left by other tests.
        client.setName("refund client " + UUID.randomUUID());
        client = clients.save(client);
        Supplier supplier = new Supplier();
        supplier.setName("refund supplier " + UUID.randomUUID());
        supplier = suppliers.save(supplier);

        // Inside the range and flagged true, so it is the one client row listed.
        clientRefund(client, "2031-05-20", "40", Boolean.TRUE);
        // Inside the range but with a null flag, so it is excluded: null does not count as a cash
        // refund.
        clientRefund(client, "2031-05-10", "99", null);
        // Flagged true but dated after to, so it is excluded.
        clientRefund(client, "2031-06-01", "15", Boolean.TRUE);
        SupplierBalanceAdjustment s = new SupplierBalanceAdjustment();
        s.setSupplier(supplier);
        s.setAmount(new BigDecimal("70"));
        s.setDisplayAmount(new BigDecimal("70"));
        s.setDirection(SupplierBalanceAdjustment.Direction.CREDIT);
        s.setType(SupplierBalanceAdjustment.AdjustmentType.CORRECTION);
        s.setCashRefund(Boolean.TRUE);
        // Falls on from exactly and is listed, so the lower bound is inclusive.
        s.setEffectiveDate(LocalDate.parse("2031-05-01"));
        s.setNote("supplier refund");
        supplierAdjustments.save(s);

        mvc.perform(get("/api/balance-adjustments/cash-refunds").param("from", "2031-05-01").param("to", "2031-05-31")
                        .with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].party").value("SUPPLIER"))
                .andExpect(jsonPath("$[0].partyName").value(supplier.getName()))
                .andExpect(jsonPath("$[0].effectiveDate").value("2031-05-01"))
                .andExpect(jsonPath("$[1].party").value("CLIENT"))
                .andExpect(jsonPath("$[1].partyId").value(client.getId()))
                .andExpect(jsonPath("$[1].displayAmount").value(40));

        // Omitting to makes the request invalid instead of leaving the range open.
        mvc.perform(get("/api/balance-adjustments/cash-refunds").param("from", "2031-05-01")
                .with(httpBasic("master", "master"))).andExpect(status().isBadRequest());
    }

    /**
     * Saves a client DEBIT correction whose amount and displayAmount are equal, with the given
     * date and cash-refund flag.
     */
    private void clientRefund(Client client, String date, String amount, Boolean cashRefund) {
        ClientBalanceAdjustment a = new ClientBalanceAdjustment();
        a.setClient(client);
        a.setAmount(new BigDecimal(amount));
        a.setDisplayAmount(new BigDecimal(amount));
        a.setDirection(ClientBalanceAdjustment.Direction.DEBIT);
        a.setType(ClientBalanceAdjustment.AdjustmentType.CORRECTION);
        a.setCashRefund(cashRefund);
        a.setEffectiveDate(LocalDate.parse(date));
        a.setNote("refund " + amount);
        clientAdjustments.save(a);
    }
}
