package com.landabex.backend.service;

import com.landabex.backend.dto.AuditLogDto;
import com.landabex.backend.dto.PaginatedResponse;

public interface AuditService {

    /**
     * Record an audit entry.
     */
    void record(String entityType, Long entityId, String action);

    /**
     * Record an audit entry with a snapshot of the entity's state before the
     * change attached.
     */
    void recordWithSnapshot(String entityType, Long entityId, String action, Object beforeSnapshot);

    /**
     * Get audit history for a specific entity.
     */
    PaginatedResponse<AuditLogDto> getHistory(String entityType, Long entityId, int page, int size);
}
