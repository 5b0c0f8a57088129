/*
 * Declares operations on price lists by id, plus packaging prices held per price list that are
 * listed, upserted or deleted by packaging id, or listed by product.
 */
package com.landabex.backend.service;

import com.landabex.backend.dto.PackagingPriceDto;
import com.landabex.backend.dto.PackagingPriceRequest;
import com.landabex.backend.dto.PriceListDto;
import com.landabex.backend.dto.PriceListRequest;

import java.util.List;

public interface PriceListService {

    List<PriceListDto> getAll();

    PriceListDto getById(Long id);

    PriceListDto create(PriceListRequest request);

    PriceListDto update(Long id, PriceListRequest request);

    void delete(Long id);

    List<PackagingPriceDto> getPackagingPrices(Long priceListId);

    /**
     * The price list comes from the path id, not from the request body.
     */
    PackagingPriceDto upsertPackagingPrice(Long priceListId, PackagingPriceRequest request);

    void deletePackagingPrice(Long priceListId, Long packagingId);

    List<PackagingPriceDto> getPackagingPricesForProduct(Long productId);
}
