/*
 * Looks up the freeze spans recorded against a subscription, by that subscription's id.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.SubscriptionFreeze;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/** Freeze spans of a subscription; an open span has no toDate. */
public interface SubscriptionFreezeRepository extends JpaRepository<SubscriptionFreeze, Long> {

    /**
     * Returns the open span, the one with a null toDate. If several are open, the one with the
     * highest id wins, and an empty Optional means the subscription is not frozen.
     */
    Optional<SubscriptionFreeze> findFirstBySubscriptionIdAndToDateIsNullOrderByIdDesc(Long subscriptionId);

    /**
     * The whole freeze history of one subscription, latest start first, with open and closed spans
     * alike.
     */
    List<SubscriptionFreeze> findBySubscriptionIdOrderByFromDateDesc(Long subscriptionId);
}
