/*
 * Read queries over client check-ins. Every list query fetch-joins the client so callers can use
 * it without further loading, and every list comes back newest first.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.CheckIn;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface CheckInRepository extends JpaRepository<CheckIn, Long> {

    @Query("SELECT c FROM CheckIn c JOIN FETCH c.client WHERE c.checkedInAt >= :from ORDER BY c.checkedInAt DESC")
    List<CheckIn> findSince(@Param("from") LocalDateTime from);

    /**
     * The Pageable limits how many rows come back, for example PageRequest.of(0, 10) for the
     * latest ten, while ordering comes from the query's ORDER BY.
     */
    @Query("SELECT c FROM CheckIn c JOIN FETCH c.client WHERE c.client.id = :clientId ORDER BY c.checkedInAt DESC")
    List<CheckIn> findByClient(@Param("clientId") Long clientId,
                               Pageable pageable);

    /** Admitted check-ins of a client since the given time, newest first. */
    @Query("SELECT c FROM CheckIn c JOIN FETCH c.client WHERE c.client.id = :clientId "
    +      "AND c.admitted = true AND c.checkedInAt >= :from ORDER BY c.checkedInAt DESC")
    List<CheckIn> findAdmittedSince(@Param("clientId") Long clientId,
                                    @Param("from") LocalDateTime from);

    /**
     * Counts the same rows findAdmittedSince returns, without loading them or their clients; the
     * from bound is inclusive.
     */
    @Query("SELECT COUNT(c) FROM CheckIn c WHERE c.client.id = :clientId "
    +      "AND c.admitted = true AND c.checkedInAt >= :from")
    long countAdmittedSince(@Param("clientId") Long clientId,
                            @Param("from") LocalDateTime from);
}
