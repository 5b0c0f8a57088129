/*
 * Looks up journal entries by the document they point to, a referenceType plus referenceId pair.
 * Derived finders and JPQL queries cover listing, existence checks and the latest entry of a type.
 * JpaSpecificationExecutor lets callers build dynamic filters. findByReferenceWithLines loads
 * lines in the same query and uses DISTINCT so each entry appears once despite the join.
 */
package com.landabex.accounting.repository;

import com.landabex.accounting.entity.JournalEntry;
import com.landabex.accounting.enums.EntryStatus;
import com.landabex.accounting.enums.ReferenceType;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface JournalEntryRepository extends JpaRepository<JournalEntry, Long>,
                                                JpaSpecificationExecutor<JournalEntry> {

    /**
     * Returns every entry for the reference whatever its status, including entries whose
     * reversalOf is set.
     */
    List<JournalEntry> findByReferenceTypeAndReferenceId(ReferenceType referenceType,
                                                          Long referenceId);

    /** All referenceIds for a given type. */
    @Query("SELECT e.referenceId FROM JournalEntry e WHERE e.referenceType = :type")
    Set<Long> findReferenceIdsByType(@Param("type") ReferenceType type);

    /** Fetch entries + lines in a single query. */
    @Query("SELECT DISTINCT e FROM JournalEntry e LEFT JOIN FETCH e.lines " +
           "WHERE e.referenceType = :type AND e.referenceId = :refId AND e.status = :status")
    List<JournalEntry> findByReferenceWithLines(@Param("type") ReferenceType type,
                                                @Param("refId") Long refId,
                                                @Param("status") EntryStatus status);

    /**
     * Returns entries for any of the given reference types, with no status or date filter.
     */
    List<JournalEntry> findByReferenceTypeIn(Collection<ReferenceType> referenceTypes);

    /** True if a non-reversal entry of the given type and status exists for the reference. */
    boolean existsByReferenceTypeAndReferenceIdAndStatusAndReversalOfIsNull(
            ReferenceType referenceType, Long referenceId, EntryStatus status);

    /** Most recent entry of a given type. */
    Optional<JournalEntry> findTopByReferenceTypeOrderByIdDesc(ReferenceType referenceType);
}
