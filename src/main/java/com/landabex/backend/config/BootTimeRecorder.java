/*
 * Records the startup duration from Spring's ready event in a volatile field and converts it to
 * whole seconds on request. Callers get null before the event fires, or when the duration is
 * negative or too large for an int.
 */
package com.landabex.backend.config;

import java.time.Duration;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Captures how long the application took to become ready, as reported by
 * {@link ApplicationReadyEvent#getTimeTaken()}.
 */
@Component
public class BootTimeRecorder {

    /**
     * Volatile so that a reader on another thread sees the value the event listener wrote.
     */
    private volatile Duration bootDuration;

    @EventListener
    public void onReady(ApplicationReadyEvent event) {
        this.bootDuration = event.getTimeTaken();
    }

    /** Boot time in whole seconds, or {@code null} if not measured yet or out of range. */
    public Integer bootSeconds() {
        // Read once into a local so the null check and the conversion see the same value.
        Duration d = bootDuration;
        if (d == null || d.isNegative()) {
            return null;
        }
        long seconds = d.toSeconds();
        // toSeconds truncates, so 90.7 s becomes 90.
        return seconds > Integer.MAX_VALUE ? null : (int) seconds;
    }
}
