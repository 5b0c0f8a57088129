/*
 * Spring Data JPA repository for stocktake session items: it finds one item by session and
 * product, counts items for many sessions in one grouped query, and bulk-deletes every item of a
 * session. Each Object[] row from the count holds a session id and its Long count, and sessions
 * with no items produce no row.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.StocktakeSessionItem;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface StocktakeSessionItemRepository extends JpaRepository<StocktakeSessionItem, Long> {
    /**
     * Returns empty when no item matches; if more than one item matched the pair, Spring Data
     * would throw rather than pick one.
     */
    Optional<StocktakeSessionItem> findBySessionIdAndProductId(Long sessionId, Long productId);

    /** Per-session item count. */
    @Query("SELECT i.session.id, COUNT(i.id) FROM StocktakeSessionItem i " +
           "WHERE i.session.id IN :sessionIds GROUP BY i.session.id")
    List<Object[]> countsBySessionIds(@Param("sessionIds") Collection<Long> sessionIds);

    /**
     * Runs as a bulk JPQL delete without loading the entities, so item instances already held in
     * the persistence context are not updated by it.
     */
    @Modifying
    @Query("DELETE FROM StocktakeSessionItem i WHERE i.session.id = :sessionId")
    void deleteBySessionId(@Param("sessionId") Long sessionId);
}
