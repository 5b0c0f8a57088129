package com.landabex.backend.service;

import java.util.List;

/**
 * Central authority for SKU generation.
 */
public interface SkuService {

    /**
     * Generates a SKU for the given category and brand hint.
     *
     * @param categoryId   the category ID
     * @param brandHint    the brand hint
     * @param alreadyUsed  list of SKUs already in use
     */
    String generateSku(Long categoryId, String brandHint, List<String> alreadyUsed);
}
