/*
 * Signs a user in by running the network request as a task on one shared background thread, then
 * blocking the caller until that task returns its credentials.
 */
package com.bralelio.kiwilib;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class SignInFetcher {
    private static final String TAG = SignInFetcher.class.getSimpleName();

    /**
     * With a single worker, sign-ins from several callers queue up and run one at a time, in the
     * order they were submitted.
     */
    private final static ExecutorService executor = Executors.newFixedThreadPool(1);

    static Credentials signIn(final String email, final String password) throws InterruptedException, ExecutionException {
        Future<Credentials> credentialsFuture = submitSignIn(email, password);
        // An exception from the request comes out here wrapped in ExecutionException; an interrupt
        // of the waiting thread throws InterruptedException, which does not cancel the queued
        // task.
        Credentials credentials = credentialsFuture.get(); // Blocking until the result is ready
        Logger.debugLog(TAG, "fetched user:" + credentials.email);
        return credentials;
    }

    private static Credentials requestSignIn(String email, String password) {
        NetService service = NetFactory.defaultService();
        return service.userSignIn(NetFactory.basicAuth(email, password));
    }

    private static Future<Credentials> submitSignIn(final String email, final String password) {
        // The anonymous task captures email and password, which is why the parameters are final.
        Callable<Credentials> task = new Callable<Credentials>() {
            public Credentials performSignIn() {
                return requestSignIn(email, password);
            }

            @Override
            public Credentials call() {
                return performSignIn();
            }
        };

        return executor.submit(task);
    }

}
