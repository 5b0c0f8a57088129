/*
 * Gives Spring Data JPA access to Quotation rows keyed by Long, plus one paged and filtered
 * listing query.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Quotation;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface QuotationRepository extends JpaRepository<Quotation, Long> {
    /**
     * A null status matches every status. A null or empty search skips the name test; otherwise
     * clientName must contain it, ignoring case, and a null name counts as empty. Newest createdAt
     * comes first.
     */
    @Query("SELECT q FROM Quotation q WHERE " +
           "(:status IS NULL OR q.status = :status) AND " +
           "(:search IS NULL OR :search = '' OR " +
           "LOWER(COALESCE(q.clientName,'')) LIKE LOWER(CONCAT('%',:search,'%'))) " +
           "ORDER BY q.createdAt DESC")
    Page<Quotation> findFiltered(@Param("status") Quotation.QuotationStatus status,
                                  @Param("search") String search,
                                  Pageable pageable);
}
