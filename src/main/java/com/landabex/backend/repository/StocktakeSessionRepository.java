/*
 * Spring Data JPA repository for stocktake sessions: it loads one session with its items and their
 * products fetched in the same query, lists sessions by status, finds the most recently opened
 * session with a status, and pages through all sessions newest first.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.StocktakeSession;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface StocktakeSessionRepository extends JpaRepository<StocktakeSession, Long> {

    /** Loads the session together with its items and their products in one query. */
    @Query("SELECT s FROM StocktakeSession s " +
           "LEFT JOIN FETCH s.items i " +
           "LEFT JOIN FETCH i.product " +
           "WHERE s.id = :id")
    Optional<StocktakeSession> findByIdWithItems(Long id);

    List<StocktakeSession> findByStatus(StocktakeSession.SessionStatus status);

    /**
     * Sorts the sessions with the given status by openedAt descending and keeps only the first,
     * giving empty when none match.
     */
    Optional<StocktakeSession> findTopByStatusOrderByOpenedAtDesc(
            StocktakeSession.SessionStatus status);

    /**
     * The order comes from the method name, so callers pass only page and size in the Pageable.
     */
    Page<StocktakeSession> findAllByOrderByOpenedAtDesc(Pageable pageable);
}
