/*
 * Writes debug-level messages to the Android log only while the Kiwi singleton exists and has
 * debugging switched on.
 */
package com.bralelio.kiwilib;

import android.util.Log;

/**
 * Logger class containing methods for debug logging
 *
 */
class Logger {
    public static void debugLog(String tag, String message) {
        if(isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    private static boolean isDebugEnabled() {
        return ((Kiwi.singleton != null) && Kiwi.singleton.debugging);
    }
}
