/*
 * Runs DetectionTasks on a cached thread pool, which reuses idle threads and creates new ones when
 * all are busy.
 */
package com.bralelio.kiwilib;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

class ThreadPool {
    private final ExecutorService executor;

    public ThreadPool() {
        executor = Executors.newCachedThreadPool();
    }

    public Future submit(DetectionTask task) {
        return executor.submit(task);
    }

}
