/*
 * Pairs one fixed asset with its list of monthly depreciation schedule entries.
 */
package com.landabex.accounting.dto;

import java.util.List;

public record FixedAssetDetailDto(FixedAssetDto asset, List<DepreciationScheduleEntryDto> schedule) {}
