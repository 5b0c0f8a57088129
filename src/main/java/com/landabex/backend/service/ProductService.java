/*
 * Declares the product operations of the service layer. They cover creating, reading, updating and
 * deleting products, lookup by id or barcode, and paged listing with search, category, stock and
 * recipe filters and sorting. They also cover low-stock queries, lookup and raw-material lists,
 * bulk and single price or cost changes, opening-stock correction and recipe replacement.
 * ProductExcelExportService relies on getAllProducts for its full catalog export.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.AdjustCostRequest;
import com.landabex.backend.dto.AdjustSellingPriceRequest;
import com.landabex.backend.dto.BulkPriceUpdateDto;
import com.landabex.backend.dto.CorrectOpeningStockRequest;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.dto.ProductDto;
import com.landabex.backend.dto.ProductIngredientDto;
import com.landabex.backend.dto.ProductLookupDto;
import com.landabex.backend.dto.ProductRequest;
import com.landabex.backend.dto.RepriceResultDto;
import com.landabex.backend.service.pricing.RepriceCalculator;

import java.math.BigDecimal;
import java.util.List;

public interface ProductService {
    ProductDto addProduct(ProductRequest productRequest);

    ProductDto getProductById(Long id);

    /**
     * Supplies each product's category, packagings and ingredients for the Excel export.
     */
    List<ProductDto> getAllProducts();

    List<ProductLookupDto> getProductsForLookup();

    List<ProductLookupDto> getProductsCatalogForLookup();

    List<ProductLookupDto> getRawMaterialsForLookup();

    List<ProductDto> getAllRawMaterials();

    /**
     * The filters and the sort are passed as strings; page and size set the window.
     */
    PaginatedResponse<ProductDto> getProducts(int page, int size, String search, Long categoryId, String stockFilter, String recipeFilter, String sortBy, String sortOrder);

    ProductDto updateProduct(Long id, ProductRequest productRequest);

    void deleteProduct(Long id);

    List<ProductDto> getLowStockProducts(int threshold);

    /**
     * Paged variant of the threshold query above.
     */
    PaginatedResponse<ProductDto> getLowStockProducts(int threshold, int page, int size);

    ProductDto getProductByBarcode(String barcode);

    // Bulk update prices in a category.
    RepriceResultDto updateCategoryPrices(BulkPriceUpdateDto dto);

    // Computes the repricing rows for the same request as updateCategoryPrices.
    List<RepriceCalculator.RepriceRow> computeReprice(BulkPriceUpdateDto dto);

    // Adjust cost price
    ProductDto adjustCost(Long productId, AdjustCostRequest request);

    // Adjust selling price
    ProductDto adjustSellingPrice(Long productId, AdjustSellingPriceRequest request);

    // Correct opening (initial) stock
    ProductDto correctOpeningStock(Long productId, CorrectOpeningStockRequest request);

    // Replaces the recipe ingredients of an existing product
    ProductDto replaceRecipeIngredients(Long productId, BigDecimal recipeYield, Boolean makeToStock, List<ProductIngredientDto> ingredients);
}
