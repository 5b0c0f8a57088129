package com.landabex.backend.service;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * Re-runs {@link LicenseService#revalidateExpiry()} every hour on a daemon thread, so a backend that
 * is left running notices when the installed licence expires.
 */
@Component
@Slf4j
public class LicenseExpiryWatchdog implements CommandLineRunner {

    private final LicenseService licenseService;

    private volatile ScheduledExecutorService scheduler;

    public LicenseExpiryWatchdog(LicenseService licenseService) {
        this.licenseService = licenseService;
    }

    @Override
    public void run(String... args) {
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "daman-license-watchdog");
            t.setDaemon(true);
            return t;
        });
        // First check one hour after startup, then hourly.
        scheduler.scheduleAtFixedRate(this::checkNow, 1, 1, TimeUnit.HOURS);
    }

    @PreDestroy
    public void shutdown() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    void checkNow() {
        try {
            if (!licenseService.revalidateExpiry()) {
                log.warn("License watchdog: licence is not valid (reason={})", licenseService.getLockReason());
            }
        } catch (Throwable t) {
            // An exception escaping here would cancel all later runs of the scheduled task.
            log.error("License watchdog tick failed; will retry next interval", t);
        }
    }
}
