/*
 * Loads the events of several subscriptions in one query, newest first, with id breaking ties
 * between equal timestamps.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.SubscriptionEvent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The order is global, so events of different subscriptions come back interleaved, and callers
 * group them by subscriptionId themselves.
 */
public interface SubscriptionEventRepository extends JpaRepository<SubscriptionEvent, Long> {

    /** Events for a set of subscriptions, newest first — one query. */
    @Query("SELECT e FROM SubscriptionEvent e WHERE e.subscriptionId IN :ids ORDER BY e.createdAt DESC, e.id DESC")
    List<SubscriptionEvent> findForSubscriptions(@Param("ids") List<Long> ids);
}
