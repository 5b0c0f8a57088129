/*
 * Writes audit_logs rows (who did which action on which entity, with an optional JSON snapshot of
 * the state before the change) and pages through an entity's audit history, newest first.
 */
package com.landabex.backend.service.impl;

import com.landabex.backend.dto.AuditLogDto;
import com.landabex.backend.dto.PaginatedResponse;
import com.landabex.backend.entity.AuditLog;
import com.landabex.backend.repository.AuditLogRepository;
import com.landabex.backend.service.AuditService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

import tools.jackson.databind.ObjectMapper;

/**
 * Audit trail.
 *
 * <p>An entry written while a business transaction is running joins it, so the audit row commits
 * or rolls back together with the change it describes. The event listener records its entries
 * {@code AFTER_COMMIT}: the surrounding transaction is then already committed but still bound to
 * the thread, and joining it would silently lose the row, so such entries get a transaction of
 * their own.
 */
@Slf4j
@Service
public class AuditServiceImpl implements AuditService {

    /** Other entity types whose entries are filed under the same id as the requested type. */
    private static final Map<String, List<String>> RELATED_TYPES = Map.of(
            // Sale-line removals are recorded as "SaleItem" against the sale id.
            "Sale", List.of("Sale", "SaleItem"));

    private static final int DEFAULT_PAGE_SIZE = 20;

    private final AuditLogRepository auditLogRepository;
    private final ObjectMapper objectMapper;
    private final TransactionTemplate joinOrStart;
    private final TransactionTemplate ownTransaction;

    public AuditServiceImpl(AuditLogRepository auditLogRepository,
                            ObjectMapper objectMapper,
                            PlatformTransactionManager transactionManager) {
        this.auditLogRepository = auditLogRepository;
        this.objectMapper = objectMapper;
        this.joinOrStart = new TransactionTemplate(transactionManager);
        this.joinOrStart.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        this.ownTransaction = new TransactionTemplate(transactionManager);
        this.ownTransaction.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
    }

    @Override
    public void record(String entityType, Long entityId, String action) {
        save(entityType, entityId, action, null);
    }

    @Override
    public void recordWithSnapshot(String entityType, Long entityId, String action, Object beforeSnapshot) {
        save(entityType, entityId, action, toJson(beforeSnapshot));
    }

    @Override
    @Transactional(readOnly = true)
    public PaginatedResponse<AuditLogDto> getHistory(String entityType, Long entityId, int page, int size) {
        PageRequest pageable = PageRequest.of(Math.max(page, 0), size > 0 ? size : DEFAULT_PAGE_SIZE);

        Page<AuditLog> result;
        if (entityType == null || entityType.isBlank()) {
            result = auditLogRepository.findAllByOrderByCreatedAtDesc(pageable);
        } else {
            if (entityId == null) {
                throw new IllegalArgumentException("entityId is required when entityType is given");
            }
            List<String> types = RELATED_TYPES.get(entityType.trim());
            result = types != null
                    ? auditLogRepository.findByEntityTypeInAndEntityIdOrderByCreatedAtDesc(types, entityId, pageable)
                    : auditLogRepository.findByEntityTypeAndEntityIdOrderByCreatedAtDesc(
                            entityType.trim(), entityId, pageable);
        }

        List<AuditLogDto> content = result.getContent().stream().map(this::toDto).toList();
        return new PaginatedResponse<>(content, result.getNumber(), result.getSize(),
                result.getTotalElements(), result.getTotalPages(),
                result.isFirst(), result.isLast());
    }

    // ── Writing ───────────────────────────────────────────────────────────────

    private void save(String entityType, Long entityId, String action, String snapshot) {
        AuditLog entry = new AuditLog();
        entry.setEntityType(entityType);
        entry.setEntityId(entityId);
        entry.setAction(action);
        entry.setUsername(currentUsername());
        entry.setSnapshot(snapshot);
        entry.setCreatedAt(LocalDateTime.now());

        // After commit the old transaction's resources are still bound but synchronization has
        // been cleared: that is the only state in which a fresh transaction is needed.
        boolean afterCompletion = TransactionSynchronizationManager.isActualTransactionActive()
                && !TransactionSynchronizationManager.isSynchronizationActive();
        TransactionTemplate tx = afterCompletion ? ownTransaction : joinOrStart;
        tx.executeWithoutResult(status -> auditLogRepository.save(entry));
        log.debug("Audit: {} #{} {} by {}", entityType, entityId, action, entry.getUsername());
    }

    private String toJson(Object snapshot) {
        if (snapshot == null) return null;
        if (snapshot instanceof CharSequence text) return text.toString();
        try {
            return objectMapper.writeValueAsString(snapshot);
        } catch (RuntimeException e) {
            // A snapshot that cannot be serialised still leaves a readable trace.
            log.warn("Audit snapshot could not be written as JSON ({}); storing its text form", e.getMessage());
            return String.valueOf(snapshot);
        }
    }

    private static String currentUsername() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        if (auth == null || !auth.isAuthenticated() || auth.getName() == null
                || "anonymousUser".equals(auth.getName())) {
            return null;   // a system action: boot runners, schedulers
        }
        return auth.getName();
    }

    private AuditLogDto toDto(AuditLog entry) {
        AuditLogDto dto = new AuditLogDto();
        dto.setId(entry.getId());
        dto.setEntityType(entry.getEntityType());
        dto.setEntityId(entry.getEntityId());
        dto.setAction(entry.getAction());
        dto.setUsername(entry.getUsername());
        dto.setSnapshot(entry.getSnapshot());
        dto.setCreatedAt(entry.getCreatedAt());
        return dto;
    }
}
