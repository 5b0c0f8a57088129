package com.landabex.backend.repository;

import com.landabex.backend.entity.AuditLog;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface AuditLogRepository extends JpaRepository<AuditLog, Long> {

    /** Exact-match filter — e.g. entityType="PRODUCT", entityId=5 */
    Page<AuditLog> findByEntityTypeAndEntityIdOrderByCreatedAtDesc(
            String entityType, Long entityId, Pageable pageable);

    /** Multi-type filter — any of the given entity types for one entity id, newest first. */
    Page<AuditLog> findByEntityTypeInAndEntityIdOrderByCreatedAtDesc(
            java.util.List<String> entityTypes, Long entityId, Pageable pageable);

    /** Paginated browse of all audit records, newest first */
    Page<AuditLog> findAllByOrderByCreatedAtDesc(Pageable pageable);
}
