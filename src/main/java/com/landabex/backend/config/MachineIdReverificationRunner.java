package com.landabex.backend.config;

import com.landabex.backend.service.LicenseService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Re-checks the activation's Machine ID against the live hardware off the startup thread
 * (see {@link LicenseService#reverifyAgainstHardware()}).
 *
 * <p>The check runs on a daemon worker thread started from an {@code ApplicationReadyEvent}
 * listener, so startup is never held up by it.
 */
@Component
@RequiredArgsConstructor
@Slf4j
public class MachineIdReverificationRunner {

    private final LicenseService licenseService;

    @EventListener(ApplicationReadyEvent.class)
    public void verifyInBackground() {
        Thread worker = new Thread(() -> {
            try {
                long started = System.currentTimeMillis();
                licenseService.reverifyAgainstHardware();
                long took = System.currentTimeMillis() - started;
                // Only slow re-checks are worth a log line.
                if (took > 1_000L) {
                    log.info("Hardware Machine ID re-check finished in {} ms", took);
                }
            } catch (Exception e) {
                // Best-effort recheck — a failure is logged and never propagates.
                log.warn("Hardware Machine ID re-check failed — license left as boot determined it", e);
            }
        }, "daman-machine-id-recheck");
        worker.setDaemon(true);
        worker.start();
    }
}
