/*
 * Immutable record wrapping the list of per-partner capital summaries.
 */
package com.landabex.accounting.dto;

import java.util.List;

public record ShareholderDashboardSummaryDto(List<PartnerCapitalSummary> partners) {}
