/*
 * Integration tests that drive /api/manufacturing through MockMvc as the master user and then read
 * the products and stock_adjustments tables directly to check stock, cost price and adjustment
 * reasons. Each test builds its own products and recipes with StockTestProducts, so ids differ
 * between tests and every query filters by them. The helpers chain: stock reads the row fetched by
 * product, and make posts the order body. The last test skips HTTP and builds the controller by
 * hand with mocks, to check that the feature gate answers before the service is touched.
 */
package com.landabex.backend.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.springframework.security.test.web.servlet.request.SecurityMockMvcRequestPostProcessors.httpBasic;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.landabex.backend.IntegrationTestBase;
import com.landabex.backend.config.PackagedClientFeatures;
import com.landabex.backend.dto.CreateManufacturingOrderDto;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.service.ManufacturingService;
import com.landabex.backend.service.ProductService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.server.ResponseStatusException;

/** Manufacturing over HTTP: ingredients consumed per recipe yield, product made at their cost. */
class ManufacturingControllerTest extends IntegrationTestBase {

    @Autowired ProductService productService;
    @Autowired CategoryRepository categories;
    @Autowired JdbcTemplate jdbc;

    /**
     * Builds the JSON by concatenation, so quantity goes in exactly as written ("3", "0"), and a
     * null productId would be sent as the JSON literal null.
     */
    private ResultActions make(Long productId, String quantity) throws Exception {
        return mvc.perform(post("/api/manufacturing").with(httpBasic("master", "master"))
                .contentType(MediaType.APPLICATION_JSON)
                .content("{\"productId\":" + productId + ",\"quantityProduced\":" + quantity + "}"));
    }

    /**
     * queryForMap expects exactly one row and throws otherwise, so an unknown id fails the test at
     * this point.
     */
    private Map<String, Object> product(Long id) {
        return jdbc.queryForMap("SELECT quantity_in_stock, cost_price FROM products WHERE id = ?", id);
    }

    /**
     * Goes through toString so any numeric type the driver returns becomes a BigDecimal; callers
     * compare with isEqualByComparingTo, so scale does not matter.
     */
    private BigDecimal stock(Long id) {
        return new BigDecimal(product(id).get("quantity_in_stock").toString());
    }

    @Test
    void orderConsumesIngredientsAndProducesAtIngredientCost() throws Exception {
        // Arguments as used here: product(name, cost, stock) and recipe(name, yield, ingredient,
        // amount per batch, ...). Flour costs 2 with 50 in stock, sugar costs 3 with 20 in stock,
        // and one batch of cake yields 2 from 4 flour and 1 sugar.
        StockTestProducts products = new StockTestProducts(productService, categories);
        Long flour = products.product("Flour", "2", "50");
        Long sugar = products.product("Sugar", "3", "20");
        Long cake = products.recipe("Cake", "2", flour, "4", sugar, "1");

        // The cake must be listed among the products that can be manufactured before an order is
        // placed.
        mvc.perform(get("/api/manufacturing/products").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$[?(@.id == " + cake + ")]").exists());

        // Yield 2: making 3 takes 6 flour and 1.5 sugar = 12 + 4.5 = 16.5, so 5.5 each.
        String body = make(cake, "3")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.unitCost").value(5.5))
                .andExpect(jsonPath("$.totalCost").value(16.5))
                .andReturn().getResponse().getContentAsString();
        // The order id is needed to match the stock_adjustments rows, whose reference_id points at
        // the order.
        long orderId = ((Number) JsonPath.read(body, "$.id")).longValue();
        // 3 cakes at yield 2 is 1.5 batches: flour 50 − 1.5×4 = 44, sugar 20 − 1.5×1 = 18.5, and
        // the cake goes from 0 to 3.
        assertThat(stock(flour)).isEqualByComparingTo("44");
        assertThat(stock(sugar)).isEqualByComparingTo("18.5");
        assertThat(stock(cake)).isEqualByComparingTo("3");
        assertThat(new BigDecimal(product(cake).get("cost_price").toString())).isEqualByComparingTo("5.5");

        // Filtering on this order and these three products keeps out rows left by other tests;
        // ORDER BY id expects both consumption rows to be written before the production row.
        List<String> reasons = jdbc.queryForList(
                "SELECT reason FROM stock_adjustments WHERE reference_id = ? AND reason LIKE 'MANUFACTURING%' "
                        + "AND product_id IN (?, ?, ?) ORDER BY id", String.class, orderId, flour, sugar, cake);
        assertThat(reasons).containsExactly("MANUFACTURING_CONSUMPTION", "MANUFACTURING_CONSUMPTION",
                "MANUFACTURING_PRODUCTION");
        // intValue because JsonPath yields small JSON numbers as Integer, which would not equal a
        // Long.
        mvc.perform(get("/api/manufacturing").with(httpBasic("master", "master")))
                .andExpect(jsonPath("$[?(@.id == " + orderId + ")].productId").value(cake.intValue()));
    }

    @Test
    void laterOrderAtHigherCostIsBlendedIntoTheAverageCost() throws Exception {
        StockTestProducts products = new StockTestProducts(productService, categories);
        Long flour = products.product("Flour", "2", "50");
        Long sugar = products.product("Sugar", "3", "20");
        Long cake = products.recipe("Cake", "2", flour, "4", sugar, "1");
        make(cake, "3").andExpect(status().isCreated());

        // Raises flour's cost straight in the database, so the second order draws its ingredients
        // at a new price.
        jdbc.update("UPDATE products SET cost_price = 3 WHERE id = ?", flour);
        // 4 flour x 3 + 1 sugar x 3 = 15 for 2, so 7.5 each; (3 x 5.5 + 2 x 7.5) / 5 = 6.3.
        make(cake, "2").andExpect(status().isCreated()).andExpect(jsonPath("$.unitCost").value(7.5));
        assertThat(new BigDecimal(product(cake).get("cost_price").toString())).isEqualByComparingTo("6.3");
        // 3 cakes from the first order plus 2 from the second.
        assertThat(stock(cake)).isEqualByComparingTo("5");
    }

    @Test
    void shortageOrNonRecipeProductIsRefusedAndNothingMoves() throws Exception {
        StockTestProducts products = new StockTestProducts(productService, categories);
        // Flour costs 2 with 10 in stock; the recipe makes 1 cake from 4 flour, so 3 cakes would
        // need 12.
        Long flour = products.product("Flour", "2", "10");
        Long cake = products.recipe("Cake", "1", flour, "4");

        // The refusal names the short ingredient and reports its available 10.
        make(cake, "3").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.ingredientName").exists())
                .andExpect(jsonPath("$.available").value(10));
        make(flour, "1").andExpect(status().isBadRequest());
        make(cake, "0").andExpect(status().isBadRequest());
        // None of the three refused orders may have moved stock.
        assertThat(stock(flour)).isEqualByComparingTo("10");
        assertThat(stock(cake)).isEqualByComparingTo("0");
    }

    @Test
    void switchedOffFeatureIsRefusedBeforeTheService() {
        // verifyNoInteractions at the end proves that the gate refuses the call before anything is
        // delegated to the service.
        ManufacturingService service = mock(ManufacturingService.class);
        // A mock's flags all read false, as for a client without manufacturing.
        ManufacturingController controller =
                new ManufacturingController(service, mock(PackagedClientFeatures.class));

        // An empty DTO is enough because the refusal is expected before any order data matters.
        assertThatThrownBy(() -> controller.create(new CreateManufacturingOrderDto()))
                .isInstanceOfSatisfying(ResponseStatusException.class,
                        e -> assertThat(e.getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN));
        // For the listing only the exception type is checked, not its status.
        assertThatThrownBy(controller::recent).isInstanceOf(ResponseStatusException.class);
        verifyNoInteractions(service);
    }
}
