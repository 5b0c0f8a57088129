package com.landabex.backend.service.impl;

import com.landabex.backend.entity.PackagingPrice;
import com.landabex.backend.repository.PackagingPriceRepository;
import com.landabex.backend.repository.ProductPackagingRepository;
import com.landabex.backend.service.PricingService;

import java.math.BigDecimal;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Resolves packaging prices by querying the packaging_prices table.
 *
 * <p>Resolution order for any given packaging:
 * <ol>
 *   <li>Price list for the client's assigned price list (if provided and has an entry).</li>
 *   <li>Default price list.</li>
 * </ol>
 * Returns {@link BigDecimal#ZERO} if neither has a price.
 */
@Service
@RequiredArgsConstructor
public class PricingServiceImpl implements PricingService {

    private final PackagingPriceRepository packagingPriceRepository;
    private final ProductPackagingRepository packagingRepository;

    @Override
    @Transactional(readOnly = true)
    public BigDecimal resolveProductPrice(Long productId, Long priceListId) {
        return packagingRepository.findBasePackagingByProductId(productId)
                .map(pkg -> resolvePackagingPrice(pkg.getId(), priceListId))
                .orElse(BigDecimal.ZERO);
    }

    @Override
    @Transactional(readOnly = true)
    public BigDecimal resolvePackagingPrice(Long packagingId, Long priceListId) {
        // 1. Try the client's assigned price list
        if (priceListId != null) {
            Optional<BigDecimal> price = lookupInList(packagingId, priceListId);
            if (price.isPresent()) return price.get();
        }

        // 2. Fall back to the default price list
        Optional<BigDecimal> defaultPrice = packagingPriceRepository
                .findDefaultPriceForPackaging(packagingId)
                .map(PackagingPrice::getPrice);
        if (defaultPrice.isPresent()) return defaultPrice.get();

        return BigDecimal.ZERO;
    }

    // ─── Private helpers ──────────────────────────────────────────────────────

    private Optional<BigDecimal> lookupInList(Long packagingId, Long priceListId) {
        return packagingPriceRepository
                .findByPriceListIdAndPackagingId(priceListId, packagingId)
                .map(PackagingPrice::getPrice);
    }
}
