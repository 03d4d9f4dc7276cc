/*
 * Runs Runnables on one process-wide ThreadPoolExecutor that is created lazily by the first
 * execute call. The pool has one core thread per available processor, a maximum of twice that, a
 * 10 second keep-alive and an unbounded LinkedBlockingQueue.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble.scanning;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Global thread pool for executing background tasks.
 */
public class BackgroundExecutor {
    private static BackgroundExecutor instance;
    private static int maxPoolSize;
    private static final int KEEP_ALIVE_SECONDS = 10;
    private ThreadPoolExecutor executor;

    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();

    private BackgroundExecutor() {
        maxPoolSize = Runtime.getRuntime().availableProcessors() * 2;
        executor = new ThreadPoolExecutor(
                Runtime.getRuntime().availableProcessors(),
                maxPoolSize,
                KEEP_ALIVE_SECONDS,
                TimeUnit.SECONDS,
                workQueue);
    }

    /**
     * Shuts down the instance that an earlier execute call created, so call it only after at least
     * one execute.
     */
    public static void shutdown() {
        instance.executor.shutdown();
    }

    /**
     * Synchronized so that concurrent first calls create exactly one pool.
     */
    public static synchronized void execute(Runnable r) {
        if (instance == null) {
            instance = new BackgroundExecutor();
        }

        instance.executor.execute(r);
    }
}
