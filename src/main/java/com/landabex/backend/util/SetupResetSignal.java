package com.landabex.backend.util;

import org.springframework.stereotype.Component;

/**
 * In-process flag telling whether the backend booted right after a reset.
 * A volatile field is enough for a single boolean; kept as a @Component so
 * it can be injected where needed.
 */
@Component
public class SetupResetSignal {

    /** Persisted-flag key in the Settings table. */
    public static final String PERSISTED_KEY = "setup.awaiting_user_choice";

    /**
     * True for the lifetime of the current backend process if it booted
     * right after a reset.
     */
    private volatile boolean postResetBoot = false;

    public void setPostResetBoot(boolean postResetBoot) {
        this.postResetBoot = postResetBoot;
    }

    public boolean isPostResetBoot() {
        return postResetBoot;
    }
}
