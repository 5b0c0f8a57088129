/*
 * Declares the two read operations behind the equity reports: a statement over a date range and a
 * dashboard summary.
 */
package com.landabex.accounting.service;

import com.landabex.accounting.dto.ShareholderDashboardSummaryDto;
import com.landabex.accounting.dto.ShareholderEquityStatementDto;

import java.time.LocalDate;

public interface ShareholderEquityReportService {

    ShareholderEquityStatementDto getEquityStatement(LocalDate from, LocalDate to);

    ShareholderDashboardSummaryDto getDashboardSummary();
}
