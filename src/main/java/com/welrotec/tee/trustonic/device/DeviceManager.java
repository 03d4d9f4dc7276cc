/*
 * Keeps one process-wide record of whether the TEE device is open, and opens or closes it by
 * submitting the shared task objects to a single-thread executor and waiting for each result. The
 * methods are synchronized and block on get(), so one task runs at a time. A failed task leaves
 * the opened flag unchanged.
 */
package com.welrotec.tee.trustonic.device;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public enum DeviceManager {

    INSTANCE;
    public static final boolean DEBUG = false;
    /**
     * Defaults to 0. Set it before opening, because close uses whatever id is current.
     */
    private int teeDeviceId = 0;
    private boolean opened;

    DeviceCommand<Boolean> openTask = new OpenDeviceTask();
    DeviceCommand<Boolean> closeTask = new CloseDeviceTask();

    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    public void setTeeDeviceId(int id) {
        this.teeDeviceId = id;
    }

    /**
     * Probes by opening and then closing again, so the result is whether the open succeeded.
     */
    public synchronized boolean isTrustonicTeePresent() {

        boolean result = false;

        if (opened) {
            return true;
        }

        try {
            openTeeDevice();
            result = opened;
            closeTeeDevice();
        } catch (LinkageError ignored) {
        }


        return result;
    }

    public synchronized void openTeeDevice() {

        if (!opened) {
            openTask.setDeviceId(teeDeviceId);
            Future<Boolean> handle = executor.submit(openTask);
            try {
                boolean opened = handle.get();
                if (opened) {
                    this.opened = opened;
                }
            } catch (InterruptedException | ExecutionException e) {
            }
        }
    }

    public synchronized void closeTeeDevice() {

        if (opened) {
            closeTask.setDeviceId(teeDeviceId);
            Future<Boolean> result = executor.submit(closeTask);
            try {
                boolean closed = result.get();
                if (closed) {
                    this.opened = false;
                }
            } catch (InterruptedException | ExecutionException e) {
            }
        }
    }
}
