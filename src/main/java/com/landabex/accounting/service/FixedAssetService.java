/*
 * Fixed assets: recording a purchase, listing, one asset with its depreciation schedule, the
 * on-demand monthly depreciation run and disposal.
 */
package com.landabex.accounting.service;

import com.landabex.accounting.dto.DisposeFixedAssetRequest;
import com.landabex.accounting.dto.FixedAssetDetailDto;
import com.landabex.accounting.dto.FixedAssetDto;
import com.landabex.accounting.dto.FixedAssetRequest;
import com.landabex.accounting.dto.RunDepreciationSummaryDto;

import java.time.LocalDate;
import java.util.List;

public interface FixedAssetService {

    /** Record a fixed asset and post its purchase journal. */
    FixedAssetDto create(FixedAssetRequest request);

    /** All fixed assets, ordered by id. */
    List<FixedAssetDto> getAll();

    /** One fixed asset with its posted depreciation schedule. */
    FixedAssetDetailDto getById(Long id);

    /** Post every monthly depreciation step due up to {@code asOf} for the ACTIVE assets. */
    RunDepreciationSummaryDto runDepreciation(LocalDate asOf);

    /** Dispose of (sell / write off) a fixed asset and post the disposal journal. */
    FixedAssetDto dispose(Long id, DisposeFixedAssetRequest request);
}
