/*
 * Lists every subscription plan for display, inactive ones included.
 */
package com.landabex.backend.repository;

import com.landabex.backend.entity.SubscriptionPlan;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Ordering active descending puts true before false, and names sort alphabetically within each
 * group.
 */
public interface SubscriptionPlanRepository extends JpaRepository<SubscriptionPlan, Long> {

    /** All plans, active ones first, then by name. */
    List<SubscriptionPlan> findAllByOrderByActiveDescNameAsc();
}
