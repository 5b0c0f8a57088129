/*
 * On startup, creates a single daemon thread that calls LicenseRenewalClient.checkForRenewal five
 * minutes after launch and then every 12 hours, and stops that thread when the bean is destroyed.
 * run must be called before shutdown has anything to stop.
 */
package com.landabex.backend.service;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Runs the licence renewal check every 12 hours, starting 5 minutes after
 * startup, through {@link LicenseRenewalClient}.
 *
 * <p>Profile-gated to {@code desktop}. Only a {@code Renewed} outcome is
 * logged; every failure is caught, logged, and retried on the next tick, on a
 * daemon thread.
 */
@Slf4j
@Component
@Profile("desktop")
public class LicenseRenewalScheduler implements CommandLineRunner {

    /** Normal cadence: one check every 12 hours. */
    static final long INTERVAL_HOURS = 12;
    static final long EAGER_WINDOW_DAYS = 14;

    private final LicenseService licenseService;
    private final LicenseRenewalClient client;
    /**
     * volatile because run writes it on the startup thread and shutdown may read it on another
     * thread.
     */
    private volatile ScheduledExecutorService scheduler;

    public LicenseRenewalScheduler(LicenseService licenseService, LicenseRenewalClient client) {
        this.licenseService = licenseService;
        this.client = client;
    }

    @Override
    public void run(String... args) {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "daman-license-renewal");
            t.setDaemon(true);
            return t;
        });
        // The period is 12 × 60 = 720 minutes. With one thread, ticks never overlap, and a slow
        // tick delays the next one.
        scheduler.scheduleAtFixedRate(this::checkNow, 5, INTERVAL_HOURS * 60, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void shutdown() {
        // The null check covers shutdown before run has been called; shutdownNow interrupts any
        // tick in progress.
        if (scheduler != null) scheduler.shutdownNow();
    }

    /** One renewal tick. Never throws. */
    void checkNow() {
        try {
            LicenseRenewalClient.Outcome outcome = client.checkForRenewal();
            // Unchanged, Refused and Unreachable outcomes are dropped without logging.
            if (outcome instanceof LicenseRenewalClient.Outcome.Renewed renewed) {
                log.info("Licence renewed automatically; now expires {}", renewed.expiresAt());
            }
        } catch (Throwable t) {
            log.error("Licence renewal tick failed; will retry next interval", t);
        }
    }
}
