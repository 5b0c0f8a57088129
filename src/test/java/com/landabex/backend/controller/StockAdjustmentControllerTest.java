/*
 * Checks the stock adjustment endpoints against data outside the HTTP response: the product's
 * quantity_in_stock column via stock(), and the journal lines posted for an adjustment via
 * journal(). Each test gets fresh products from StockTestProducts in setUp(), posts as master
 * through postJson(), and reads ids from responses with id() or JsonPath. The tests cover single
 * adjustments, owner withdrawals and their undo, opening stock corrections and batch
 * reconciliation. Each also checks that refused requests leave stock where it was.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.landabex.accounting.entity.Shareholder;
import com.landabex.accounting.repository.ShareholderRepository;
import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.service.ProductService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;

/** Stock adjustments over HTTP, checked against product stock and the journal. */
class StockAdjustmentControllerTest extends IntegrationTestBase {

    @Autowired ProductService productService;
    @Autowired CategoryRepository categories;
    @Autowired ShareholderRepository shareholders;
    /**
     * Plain SQL reads stock and journal rows straight from the tables, independent of what the API
     * returns.
     */
    @Autowired JdbcTemplate jdbc;

    private StockTestProducts products;

    @BeforeEach
    void setUp() {
        // A new helper per test; every product it makes is unique to that test.
        products = new StockTestProducts(productService, categories);
    }

    private ResultActions postJson(String url, String json) throws Exception {
        return mvc.perform(post(url).with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    private BigDecimal stock(Long productId) {
        // BigDecimal is compared with isEqualByComparingTo in the tests, so scale differences such
        // as 13 vs 13.00 do not matter.
        return jdbc.queryForObject("SELECT quantity_in_stock FROM products WHERE id = ?", BigDecimal.class, productId);
    }

    /** Net debit per account code over the journal entries (and reversals) of one stock adjustment. */
    private Map<String, BigDecimal> journal(long adjustmentId) {
        // Takes each line's debit minus credit, counting nulls as 0, over every entry whose
        // reference is this adjustment with type STOCK_ADJUSTMENT. A reversal entry pointing at
        // the same adjustment is therefore summed in too.
        List<Map<String, Object>> rows = jdbc.queryForList(
                "SELECT a.code AS code, COALESCE(l.debit_amount, 0) - COALESCE(l.credit_amount, 0) AS net "
                        + "FROM acc_journal_entry_lines l JOIN acc_accounts a ON a.id = l.account_id "
                        + "JOIN acc_journal_entries e ON e.id = l.entry_id "
                        + "WHERE e.reference_type = 'STOCK_ADJUSTMENT' AND e.reference_id = ?",
                adjustmentId);
        // The merge function adds the nets of lines sharing a code: a debit of 560 on the entry
        // and a credit of 560 on its reversal give 0. A code with no lines is simply absent from
        // the map.
        return rows.stream().collect(java.util.stream.Collectors.toMap(
                r -> (String) r.get("code"), r -> new BigDecimal(r.get("net").toString()), BigDecimal::add));
    }

    private static long id(ResultActions result) throws Exception {
        // The id is read as a Number, because JsonPath may give an Integer or a Long.
        return ((Number) JsonPath.read(result.andReturn().getResponse().getContentAsString(), "$.id")).longValue();
    }

    @Test
    void damagedGoodsLowerStockAndPostShrinkageAtCost() throws Exception {
        // The response below shows this product at a unit cost of 700 with 15 in stock.
        Long phone = products.product("Phone", "700", "15");

        // Removing 2 of 15 leaves 13, and the adjustment records the cost of 700 per unit.
        long adjId = id(postJson("/api/stock-adjustments",
                "{\"productId\":" + phone + ",\"quantityChange\":-2,\"reason\":\"DAMAGED\",\"note\":\"dropped\"}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.stockBefore").value(15))
                .andExpect(jsonPath("$.stockAfter").value(13))
                .andExpect(jsonPath("$.unitCost").value(700)));

        assertThat(stock(phone)).isEqualByComparingTo("13");
        // Exactly two codes are touched: 2 × 700 = 1400 is debited to 5500 and credited to 1300.
        assertThat(journal(adjId)).containsOnlyKeys("5500", "1300");
        assertThat(journal(adjId).get("5500")).isEqualByComparingTo("1400");
        assertThat(journal(adjId).get("1300")).isEqualByComparingTo("-1400");

        // The product's list shows the DAMAGED adjustment before the OPENING_STOCK one that
        // already existed for the product.
        mvc.perform(get("/api/stock-adjustments?productId=" + phone).with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[0].reason").value("DAMAGED"))
                .andExpect(jsonPath("$[1].reason").value("OPENING_STOCK"));
        // Using today's date for both ends puts the adjustment just made inside the range; the
        // product id is compared as an int because JsonPath yields integers for small numbers.
        String today = LocalDate.now().toString();
        mvc.perform(get("/api/stock-adjustments/range?start=" + today + "&end=" + today)
                        .with(httpBasic("master", "master")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.id == " + adjId + ")].productId").value(phone.intValue()));
    }

    @Test
    void refusedAdjustmentsLeaveStockUntouched() throws Exception {
        Long item = products.product("Cable", "2", "5");
        String base = "{\"productId\":" + item + ",";

        // Taking 6 of 5 is refused. The LOSS without a note gives 400, as does a missing reason.
        // OWNER_WITHDRAWAL and SALE are also refused on this general endpoint.
        postJson("/api/stock-adjustments", base + "\"quantityChange\":-6,\"reason\":\"LOSS\",\"note\":\"gone\"}")
                .andExpect(status().is4xxClientError());
        postJson("/api/stock-adjustments", base + "\"quantityChange\":-1,\"reason\":\"LOSS\"}")
                .andExpect(status().isBadRequest());
        postJson("/api/stock-adjustments", base + "\"quantityChange\":1}")
                .andExpect(status().isBadRequest());
        postJson("/api/stock-adjustments", base + "\"quantityChange\":-1,\"reason\":\"OWNER_WITHDRAWAL\",\"note\":\"x\"}")
                .andExpect(status().isBadRequest());
        postJson("/api/stock-adjustments", base + "\"quantityChange\":1,\"reason\":\"SALE\"}")
                .andExpect(status().isBadRequest());

        // None of the refused requests changed the stock of 5.
        assertThat(stock(item)).isEqualByComparingTo("5");
    }

    @Test
    void ownerWithdrawalChargesThePartnerAndUndoPutsStockBackOnce() throws Exception {
        Shareholder partner = new Shareholder();
        // nanoTime keeps the name unique, so the lookup by withdrawal id below matches this
        // partner.
        partner.setName("Partner " + System.nanoTime());
        partner = shareholders.save(partner);
        Long a = products.product("Phone", "280", "20");
        Long b = products.product("Buds", "120", "30");

        // The response is an array with one adjustment per item, the first being product a's.
        String body = postJson("/api/stock-adjustments/owner-withdrawal", "{\"shareholderId\":" + partner.getId()
                + ",\"note\":\"home\",\"items\":[{\"productId\":" + a + ",\"quantityChange\":-2},"
                + "{\"productId\":" + b + ",\"quantityChange\":-1}]}")
                .andExpect(status().isCreated())
                .andReturn().getResponse().getContentAsString();
        long withdrawalA = ((Number) JsonPath.read(body, "$[0].id")).longValue();
        assertThat(stock(a)).isEqualByComparingTo("18");
        assertThat(stock(b)).isEqualByComparingTo("29");
        // 2 units at 280 put 560 on 3150 for the first withdrawal.
        assertThat(journal(withdrawalA).get("3150")).isEqualByComparingTo("560");

        mvc.perform(get("/api/stock-adjustments/owner-withdrawals").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$[?(@.id == " + withdrawalA + ")].shareholderName").value(partner.getName()));

        // The undo takes an empty body and returns a new adjustment whose referenceId points at
        // the withdrawal.
        postJson("/api/stock-adjustments/" + withdrawalA + "/undo-owner-withdrawal", "")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.reason").value("OWNER_WITHDRAWAL_UNDO"))
                .andExpect(jsonPath("$.referenceId").value(withdrawalA));
        // The undo puts the 2 units back, returning stock to 20.
        assertThat(stock(a)).isEqualByComparingTo("20");
        // The withdrawal's entry is reversed, so the partner's capital is whole again.
        assertThat(journal(withdrawalA).get("3150")).isEqualByComparingTo("0");
        assertThat(journal(withdrawalA).get("1300")).isEqualByComparingTo("0");

        // A second undo of the same withdrawal gives 409, and stock stays at 20 rather than rising
        // to 22.
        postJson("/api/stock-adjustments/" + withdrawalA + "/undo-owner-withdrawal", "")
                .andExpect(status().isConflict());
        assertThat(stock(a)).isEqualByComparingTo("20");
        // More than on hand is refused for the whole request.
        postJson("/api/stock-adjustments/owner-withdrawal", "{\"shareholderId\":" + partner.getId()
                + ",\"items\":[{\"productId\":" + b + ",\"quantityChange\":-1},"
                + "{\"productId\":" + a + ",\"quantityChange\":-21}]}")
                .andExpect(status().isBadRequest());
        // Product b's own item was valid, but -21 against 20 on hand refuses the whole request, so
        // b stays at 29.
        assertThat(stock(b)).isEqualByComparingTo("29");
    }

    @Test
    void openingStockCorrectionIsValuedAtOpeningCostAndCannotTakeBackMoreThanSeeded() throws Exception {
        // The opening cost of 2 is the unitCost the correction uses below.
        Long flour = products.product("Flour", "2", "20");

        // Counting 16 against 20 in stock gives a change of -4, valued at the opening cost of 2.
        postJson("/api/stock-adjustments/opening-stock-correction", "{\"productId\":" + flour + ",\"countedQuantity\":16}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.reason").value("OPENING_STOCK_CORRECTION"))
                .andExpect(jsonPath("$.quantityChange").value(-4))
                .andExpect(jsonPath("$.unitCost").value(2));
        assertThat(stock(flour)).isEqualByComparingTo("16");

        // Counting the same 16 again is refused with reason NO_CHANGE in the body.
        postJson("/api/stock-adjustments/opening-stock-correction", "{\"productId\":" + flour + ",\"countedQuantity\":16}")
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.reason").value("NO_CHANGE"));
        // Found goods raise stock to 36; counting 0 would imply an opening of 20 - 4 - 36 < 0.
        postJson("/api/stock-adjustments", "{\"productId\":" + flour + ",\"quantityChange\":20,\"reason\":\"FOUND\"}")
                .andExpect(status().isCreated());
        // With stock at 36, counting 0 implies an opening of 20 - 4 - 36 = -20, so it is refused
        // and stock stays 36.
        postJson("/api/stock-adjustments/opening-stock-correction", "{\"productId\":" + flour + ",\"countedQuantity\":0}")
                .andExpect(status().isBadRequest()).andExpect(jsonPath("$.reason").value("NEGATIVE_IMPLIED_OPENING"));
        assertThat(stock(flour)).isEqualByComparingTo("36");
    }

    @Test
    void batchReconciliationSetsStockToTheCountAndSkipsUnchanged() throws Exception {
        // Glass goes 150 to 140 (-10), Tablet 10 to 12 (+2), and Watch stays at 6, so only two
        // adjustments come back.
        Long a = products.product("Glass", "1.5", "150");
        Long b = products.product("Tablet", "450", "10");
        Long c = products.product("Watch", "280", "6");

        postJson("/api/stock-adjustments/batch-reconciliation", "{\"items\":["
                + "{\"productId\":" + a + ",\"actualQuantity\":140},"
                + "{\"productId\":" + b + ",\"actualQuantity\":12},"
                + "{\"productId\":" + c + ",\"actualQuantity\":6}]}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.length()").value(2))
                .andExpect(jsonPath("$[0].quantityChange").value(-10))
                .andExpect(jsonPath("$[1].quantityChange").value(2))
                .andExpect(jsonPath("$[1].reason").value("MONTHLY_RECONCILIATION"));
        assertThat(stock(a)).isEqualByComparingTo("140");
        assertThat(stock(b)).isEqualByComparingTo("12");

        // The negative count for b refuses the whole batch, so a stays at 140 instead of dropping
        // to 1.
        postJson("/api/stock-adjustments/batch-reconciliation",
                "{\"items\":[{\"productId\":" + a + ",\"actualQuantity\":1},{\"productId\":" + b + ",\"actualQuantity\":-1}]}")
                .andExpect(status().isBadRequest());
        assertThat(stock(a)).isEqualByComparingTo("140");
    }
}
