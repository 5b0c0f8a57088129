/*
 * Builds products for the stock tests by sending ProductRequest objects through
 * ProductService.addProduct, so opening stock is recorded the same way the application records it.
 * The constructor saves one new category, and every product made by that instance is placed in it.
 * Both product and recipe start from the private request builder; recipe then adds ingredient
 * rows, the make-to-stock flag and a yield.
 */
package com.landabex.backend.controller;

import com.landabex.backend.dto.ProductIngredientDto;
import com.landabex.backend.dto.ProductPackagingDto;
import com.landabex.backend.dto.ProductRequest;
import com.landabex.backend.entity.Category;
import com.landabex.backend.repository.CategoryRepository;
import com.landabex.backend.service.ProductService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Makes uniquely named products (opening stock through the real product service) for the stock tests. */
final class StockTestProducts {

    private final ProductService productService;
    /**
     * Id of the category saved in the constructor; every request built by this instance points at
     * it.
     */
    private final Long categoryId;

    StockTestProducts(ProductService productService, CategoryRepository categories) {
        this.productService = productService;
        Category category = new Category();
        // A random suffix keeps this instance's category apart from categories left by earlier
        // tests or runs.
        category.setName("stock-test-" + UUID.randomUUID());
        this.categoryId = categories.save(category).getId();
    }

    /** A stock-tracked product sold by the piece, with the given cost and opening stock. */
    Long product(String name, String cost, String opening) {
        return productService.addProduct(request(name, cost, opening)).getId();
    }

    /** A make-to-stock product made from ingredient/quantity pairs for the given recipe yield. */
    Long recipe(String name, String yield, Object... ingredientAndQuantity) {
        // A recipe product starts with zero cost and zero opening stock.
        ProductRequest request = request(name, "0", "0");
        List<ProductIngredientDto> rows = new ArrayList<>();
        // Arguments are read in pairs: the even index is an ingredient product id (a Long) and the
        // odd index is its quantity as a decimal string. For example, (idA, "2", idB, "0.5") gives
        // two rows. An odd-length array throws ArrayIndexOutOfBoundsException on the last pair,
        // and wrong types throw ClassCastException.
        for (int i = 0; i < ingredientAndQuantity.length; i += 2) {
            ProductIngredientDto row = new ProductIngredientDto();
            row.setIngredientProductId((Long) ingredientAndQuantity[i]);
            row.setQuantity(new BigDecimal((String) ingredientAndQuantity[i + 1]));
            rows.add(row);
        }
        request.setIngredients(rows);
        request.setMakeToStock(true);
        request.setRecipeYield(new BigDecimal(yield));
        return productService.addProduct(request).getId();
    }

    private ProductRequest request(String name, String cost, String opening) {
        ProductRequest request = new ProductRequest();
        // The UUID suffix lets callers reuse a readable name such as "Phone" for several distinct
        // products.
        request.setName(name + " " + UUID.randomUUID());
        request.setCategoryId(categoryId);
        request.setCostPrice(new BigDecimal(cost));
        request.setOpeningQuantity(new BigDecimal(opening));
        // Every product is marked as usable as an ingredient, so any id from product() can be
        // passed to recipe().
        request.setCanBeIngredient(true);
        // There is a single default packaging "pc" with factor 1 and retail price 10, so
        // quantities given here are in base pieces.
        ProductPackagingDto piece = new ProductPackagingDto();
        piece.setName("pc");
        piece.setConversionFactor(BigDecimal.ONE);
        piece.setDefault(true);
        piece.setRetailPrice(new BigDecimal("10"));
        request.setPackagings(List.of(piece));
        return request;
    }
}
