/*
 * Spring application event that carries only the source object it was published with.
 */
package com.landabex.backend.event;

import org.springframework.context.ApplicationEvent;

public class LicenseActivatedEvent extends ApplicationEvent {
    public LicenseActivatedEvent(Object source) {
        super(source);
    }
}
