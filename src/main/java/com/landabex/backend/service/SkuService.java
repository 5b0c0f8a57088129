package com.landabex.backend.service;

import java.util.List;

/**
 * Central authority for SKU generation.
 */
public interface SkuService {

    /**
     * Generates a SKU for the given category + product name.
     *
     * @param categoryId   the category ID
     * @param productName  the product name
     * @param existingSkus list of SKUs already in use
     */
    String generateSku(Long categoryId, String productName, List<String> existingSkus);
}
