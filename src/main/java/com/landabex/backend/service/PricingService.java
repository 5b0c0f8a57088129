package com.landabex.backend.service;

import java.math.BigDecimal;

/**
 * Common interface for resolving product and packaging prices.
 */
public interface PricingService {

    BigDecimal resolveProductPrice(Long productId, Long priceListId);

    BigDecimal resolvePackagingPrice(Long packagingId, Long priceListId);
}
