/*
 * Drives the shift endpoints end to end: each test makes its own cashier, opens a shift, records
 * sales, expenses or returns, then closes with a counted amount. The server computes the expected
 * cash and the difference. open() asserts 201 and OPEN and returns the new shift id, while close()
 * returns the raw ResultActions so callers can assert success or refusal. Sales and returns go
 * through HTTP, but expenses are created through ExpenseService directly. The shift detail
 * endpoint is then read back to check counts and totals.
 */
package com.landabex.backend.controller;

import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.dto.CreateExpenseRequest;
import com.landabex.backend.entity.User;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.repository.UserRepository;
import com.landabex.backend.service.ExpenseService;
import com.landabex.backend.service.ProductService;

import java.math.BigDecimal;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.servlet.request.RequestPostProcessor;

/** Shifts over HTTP: open, sell and spend inside the shift, close with counted cash, read back. */
class ShiftControllerTest extends IntegrationTestBase {

    /**
     * users and passwordEncoder build throwaway cashiers; productService and categories feed
     * StockTestProducts for items to sell.
     */
    @Autowired UserRepository users;
    @Autowired PasswordEncoder passwordEncoder;
    @Autowired ExpenseService expenseService;
    @Autowired ProductService productService;
    @Autowired CategoryRepository categories;

    /** A fresh cashier, so no other test's open shift is in the way. */
    private String cashier() {
        // A random UUID suffix gives each call a new username, so the cashier never already holds
        // an open shift. The password goes through the application's encoder so that HTTP Basic
        // with "pw" authenticates.
        User user = new User();
        user.setUsername("cashier-" + UUID.randomUUID());
        user.setPassword(passwordEncoder.encode("pw"));
        user.setRole("USER");
        return users.save(user).getUsername();
    }

    /**
     * Every generated cashier has the same password, so only the username varies between logins.
     */
    private static RequestPostProcessor as(String username) {
        return httpBasic(username, "pw");
    }

    private long open(String username, String startingCash) throws Exception {
        String body = mvc.perform(post("/api/shifts/open").with(as(username))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"startingCash\":" + startingCash + "}"))
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.status").value("OPEN"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath may return an Integer or a Long for the id, so it is read as a Number before
        // taking the long value.
        return ((Number) JsonPath.read(body, "$.id")).longValue();
    }

    private org.springframework.test.web.servlet.ResultActions close(String username, long id, String counted)
            throws Exception {
        // The counted amount is spliced in as raw JSON text, so callers pass numeric strings such
        // as "120".
        return mvc.perform(post("/api/shifts/" + id + "/close").with(as(username))
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"actualCash\":" + counted + "}"));
    }

    @Test
    void closeComparesCountedCashWithStartPlusCashSalesMinusExpenses() throws Exception {
        String cashier = cashier();
        long shiftId = open(cashier, "100");
        Long productId = new StockTestProducts(productService, categories).product("Shift item", "5", "10");

        // One unit at 25, paid in full, is recorded against this shift, raising the cash the
        // drawer should hold by 25.
        mvc.perform(post("/api/sales").with(as(cashier)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"shiftId\":" + shiftId + ",\"paidAmount\":25,\"items\":[{\"productId\":"
                                + productId + ",\"quantity\":1,\"unitPrice\":25}]}"))
                .andExpect(status().isCreated());
        CreateExpenseRequest expense = new CreateExpenseRequest();
        expense.setCategory("Rent");
        expense.setAmount(new BigDecimal("4"));
        // The expense is tied only to the cashier's username, yet the expected 121 below shows it
        // is counted against this open shift.
        expenseService.create(expense, cashier);

        // 100 + 25 - 4 = 121 expected; 120 counted.
        close(cashier, shiftId, "120")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("CLOSED"))
                .andExpect(jsonPath("$.expectedCash").value(121))
                .andExpect(jsonPath("$.difference").value(-1));

        // The detail endpoint reports one sale of 25, total expenses of 4 and the Rent expense
        // itself.
        mvc.perform(get("/api/shifts/" + shiftId + "/detail").with(as(cashier)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.salesCount").value(1))
                .andExpect(jsonPath("$.totalSalesAmount").value(25))
                .andExpect(jsonPath("$.totalExpensesAmount").value(4))
                .andExpect(jsonPath("$.expenses[0].category").value("Rent"));
        // Once the shift is closed, my/open answers 204 because the cashier has no open shift
        // left.
        mvc.perform(get("/api/shifts/my/open").with(as(cashier))).andExpect(status().isNoContent());
    }

    @Test
    void returnRefundLeavesTheDrawerOfTheOpenShift() throws Exception {
        String cashier = cashier();
        // The saved user is reloaded and its role changed after creation, so the same login can
        // both sell and return.
        User admin = users.findByUsername(cashier).orElseThrow();
        admin.setRole("ADMIN"); // returns are for admins and RETURN_SALE holders
        users.save(admin);
        long shiftId = open(cashier, "40");
        Long productId = new StockTestProducts(productService, categories).product("Returned item", "5", "10");

        // The sale carries no shiftId. The return's shiftId below shows it still lands in the
        // cashier's open shift, and 3 × 20 = 60 enters the drawer.
        String sale = mvc.perform(post("/api/sales").with(as(cashier)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"items\":[{\"productId\":" + productId + ",\"quantity\":3,\"unitPrice\":20}]}"))
                .andExpect(status().isCreated()).andReturn().getResponse().getContentAsString();
        long saleId = ((Number) JsonPath.read(sale, "$.id")).longValue();
        long lineId = ((Number) JsonPath.read(sale, "$.items[0].id")).longValue();
        // Returning one unit of the only line refunds 20 from the drawer.
        mvc.perform(post("/api/sales/" + saleId + "/return").with(as(cashier)).contentType(MediaType.APPLICATION_JSON)
                        .content("{\"items\":[{\"saleItemId\":" + lineId + ",\"quantity\":1}]}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.shiftId").value(shiftId));

        // 40 + 60 - 20 refunded = 80
        close(cashier, shiftId, "80")
                .andExpect(jsonPath("$.expectedCash").value(80))
                .andExpect(jsonPath("$.difference").value(0));
        // The list holds two entries (the sale and its return), but salesCount stays 1 and
        // totalSalesAmount stays 60, so the refund is not subtracted from the sales figures.
        mvc.perform(get("/api/shifts/" + shiftId + "/detail").with(as(cashier)))
                .andExpect(jsonPath("$.sales.length()").value(2))
                .andExpect(jsonPath("$.salesCount").value(1))
                .andExpect(jsonPath("$.totalSalesAmount").value(60));
    }

    @Test
    void readsOwnOpenAndAllShifts() throws Exception {
        String cashier = cashier();
        long shiftId = open(cashier, "50");

        mvc.perform(get("/api/shifts/my/open").with(as(cashier)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.id").value(shiftId));
        mvc.perform(get("/api/shifts/my").with(as(cashier)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.length()").value(1));
        mvc.perform(get("/api/shifts/" + shiftId).with(as(cashier)))
                .andExpect(status().isOk()).andExpect(jsonPath("$.startingCash").value(50));
        // A page size of 500 makes the new shift show up on the first page despite shifts left by
        // other tests.
        mvc.perform(get("/api/shifts?page=0&size=500").with(as(cashier)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[?(@.id == " + shiftId + ")]").exists());
        // The master sees every open shift with its owner's username.
        mvc.perform(get("/api/shifts/open").with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + shiftId + ")].username").value(cashier));
        // Listing every open shift is for the owner only.
        mvc.perform(get("/api/shifts/open").with(as(cashier))).andExpect(status().isForbidden());
    }

    @Test
    void refusesSecondOpenShiftClosingTwiceAndClosingSomeoneElsesShift() throws Exception {
        String cashier = cashier();
        long shiftId = open(cashier, "10");

        // A second open by a cashier who already has an open shift is refused.
        mvc.perform(post("/api/shifts/open").with(as(cashier)).contentType(MediaType.APPLICATION_JSON)
                .content("{\"startingCash\":5}")).andExpect(status().is4xxClientError());
        // A freshly made, different cashier cannot close this shift.
        close(cashier(), shiftId, "10").andExpect(status().is4xxClientError());

        close(cashier, shiftId, "10").andExpect(status().isOk());
        // Closing again is refused, and the stored actualCash stays 10 from the first close rather
        // than 99.
        close(cashier, shiftId, "99").andExpect(status().is4xxClientError());
        mvc.perform(get("/api/shifts/" + shiftId).with(as(cashier)))
                .andExpect(jsonPath("$.actualCash").value(10));
    }
}
