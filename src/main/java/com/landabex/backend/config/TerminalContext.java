/*
 * Holds the name of the POS terminal that sent the current request, bound to the request thread.
 * TerminalContextFilter sets it from the X-Daman-Terminal header and clears it after the chain;
 * get() returns null when the request carried no terminal name (the main station).
 */
package com.landabex.backend.config;

/**
 * Thread-bound terminal name for the request being served.
 */
public final class TerminalContext {

    private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

    private TerminalContext() {}

    public static void set(String terminalName) {
        CURRENT.set(terminalName);
    }

    /** The terminal name bound to this thread, or null when none is bound. */
    public static String get() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }
}
