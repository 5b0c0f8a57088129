/*
 * One audit-log entry as returned by the audit history: who did which action on which entity,
 * when, with the optional JSON snapshot of the entity's state before the change.
 */
package com.landabex.backend.dto;

import java.time.LocalDateTime;

import lombok.Data;

@Data
public class AuditLogDto {
    private Long id;
    private String entityType;
    private Long entityId;
    private String action;
    private String username;
    /** JSON text of the state before the change; null for plain entries. */
    private String snapshot;
    private LocalDateTime createdAt;
}
