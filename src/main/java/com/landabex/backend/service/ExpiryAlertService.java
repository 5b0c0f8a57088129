package com.landabex.backend.service;

import com.landabex.backend.dto.ExpiryAlertDto;
import com.landabex.backend.dto.PaginatedResponse;

/**
 * Read-only expiry monitoring.
 */
public interface ExpiryAlertService {

    /** Default look-ahead window in days. */
    int DEFAULT_WITHIN_DAYS = 30;

    /**
     * @param withinDays   look-ahead window in days
     * @param page         0-indexed page
     * @param size         page size
     */
    PaginatedResponse<ExpiryAlertDto> getExpiryAlerts(int withinDays, int page, int size);

    long countExpiredBatches();

    long countExpiringSoonBatches(int withinDays);

    long countCriticalBatches();
}
