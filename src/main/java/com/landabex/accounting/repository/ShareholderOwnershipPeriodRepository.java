package com.landabex.accounting.repository;

import com.landabex.accounting.entity.ShareholderOwnershipPeriod;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * Repository for {@link ShareholderOwnershipPeriod} rows (ownership %
 * history).
 */
public interface ShareholderOwnershipPeriodRepository extends JpaRepository<ShareholderOwnershipPeriod, Long> {

    /** Current-open ownership period row (the row with {@code valid_to IS NULL}). */
    Optional<ShareholderOwnershipPeriod> findByShareholder_IdAndValidToIsNull(Long shareholderId);

    /** All ownership rows for a shareholder, newest first. */
    List<ShareholderOwnershipPeriod> findAllByShareholder_IdOrderByValidFromDesc(Long shareholderId);

    /** Ownership row covering a given date. */
    @Query("""
            SELECT p FROM ShareholderOwnershipPeriod p
            WHERE p.shareholder.id = :shareholderId
              AND p.validFrom <= :date
              AND (p.validTo IS NULL OR p.validTo > :date)
            """)
    Optional<ShareholderOwnershipPeriod> findAsOf(@Param("shareholderId") Long shareholderId,
                                                  @Param("date") LocalDate date);
}
