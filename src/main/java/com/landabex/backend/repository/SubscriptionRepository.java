/*
 * Reads subscriptions by client, sale, date window and frozen state, and also finds the highest
 * issued number. The list queries JOIN FETCH the client, so each row's client is loaded in the
 * same query.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.Subscription;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * maxNumber returns 0 rather than null on an empty table. findLiveSince is inclusive, so a
 * subscription ending exactly on from is kept, and it drops deleted clients. findFrozen keeps them
 * and uses a non-null frozenSince as the frozen marker. findBySaleId is a derived query with no
 * client fetch.
 */
public interface SubscriptionRepository extends JpaRepository<Subscription, Long> {

    /** Highest subscription number issued; 0 when empty. */
    @Query("SELECT COALESCE(MAX(s.subscriptionNumber), 0) FROM Subscription s")
    Integer maxNumber();

    /** A client's subscriptions, newest first. */
    @Query("SELECT s FROM Subscription s JOIN FETCH s.client WHERE s.client.id = :clientId ORDER BY s.startDate DESC, s.id DESC")
    List<Subscription> findByClientNewestFirst(@Param("clientId") Long clientId);

    /** Subscriptions linked to a sale. */
    List<Subscription> findBySaleId(Long saleId);

    /** Uncancelled subscriptions of non-deleted clients that end on or after {@code from},
     *  with the client fetched. */
    @Query("SELECT s FROM Subscription s JOIN FETCH s.client c " +
            "WHERE s.cancelled = false AND c.deleted = false AND s.endDate >= :from")
    List<Subscription> findLiveSince(@Param("from") LocalDate from);

    /** Uncancelled subscriptions that are currently frozen, with the client fetched. */
    @Query("SELECT s FROM Subscription s JOIN FETCH s.client c " +
            "WHERE s.cancelled = false AND s.frozenSince IS NOT NULL")
    List<Subscription> findFrozen();
}
