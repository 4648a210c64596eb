package com.bralelio.kiwilib;

/**
 * An enumerator used to disable/enable sensor log to the server
 *
 */
public enum LoggingOptions {
    /**
     * Disable logging
     */
    LOG_DISABLED,

    /**
     * Logging only
     */
    LOG_ONLY,

    /**
     * Logging enabled
     */
    LOG_ENABLED
}
