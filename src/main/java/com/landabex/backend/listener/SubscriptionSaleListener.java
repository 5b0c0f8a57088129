/*
 * Spring bean that receives SaleCancelledEvent and forwards only its sale id to
 * SubscriptionService.onSaleCancelled. It holds no state, and because @EventListener is
 * synchronous by default it runs on the publishing thread.
 */
package com.landabex.backend.listener;

import com.landabex.accounting.event.SaleCancelledEvent;
import com.landabex.backend.service.SubscriptionService;

import lombok.RequiredArgsConstructor;

import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Passes sale cancellations on to the subscription service so subscriptions
 * tied to a cancelled sale can be reversed.
 */
@Component
@RequiredArgsConstructor
public class SubscriptionSaleListener {

    private final SubscriptionService subscriptionService;

    @EventListener
    public void onSaleCancelled(SaleCancelledEvent event) {
        subscriptionService.onSaleCancelled(event.getSaleId());
    }
}
