package com.bralelio.kiwilib;

import java.util.List;

/**
 * Both methods are posted to the main thread. onMotionRefresh runs after the enabled motions have
 * been cleared.
 */
public interface RefreshMotionCallback {
    /**
     * Called when the list of motions has been refreshed.
     *
     * @param motions the motions downloaded from the server
     */
    void onMotionRefresh(List<Motion> motions);

    /**
     * Called if an error occurs during the {@link Kiwi#refreshMotions(RefreshMotionCallback)}
     *
     * @param t - An exception that occurred during the refresh process.
     */
    void onError(Throwable t);
}
