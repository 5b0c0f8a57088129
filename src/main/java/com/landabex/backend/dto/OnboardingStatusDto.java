package com.landabex.backend.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Snapshot of where a tenant is in the onboarding funnel.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OnboardingStatusDto {

    /** True when at least one category exists. */
    private boolean hasCategory;

    /** Number of categories. */
    private long categoryCount;

    /** True when at least one product exists. */
    private boolean hasProduct;

    /** Number of products. */
    private long productCount;

    /** True when at least one capital deposit has been recorded. */
    private boolean hasCapitalDeposit;

    /** True when at least one sale has been recorded. */
    private boolean hasSale;
}
