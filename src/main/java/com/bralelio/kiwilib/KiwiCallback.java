package com.bralelio.kiwilib;

/**
 * Interface containing callback methods for when the {@link com.bralelio.kiwilib.Kiwi#initUser(String, String, KiwiCallback)} method
 * is completed.
 *
 */
public interface KiwiCallback {

    /**
     * This method is called when the initialization of the user is completed. The user can
     * then extract information from the {@link com.bralelio.kiwilib.Kiwi#getMotions()} call.
     */
    void onUserInit();

    /**
     * Called if an error occurs during {@link com.bralelio.kiwilib.Kiwi#initUser(String, String, KiwiCallback)}
     *
     * @param t - An exception that occurred during the user creation process.
     */
    void onError(Throwable t);
}
