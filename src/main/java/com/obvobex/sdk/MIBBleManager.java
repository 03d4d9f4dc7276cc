package com.obvobex.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Process-wide singleton over InBlue's BLE scan and the phone's Bluetooth adapter. It starts and
 * stops the scan for the application and, while its observer runs, reports each change of the scan
 * status through MIBListener.onBleScanStatus.
 */
public class MIBBleManager {

    public enum MIBBleScanStatus {
        ON,
        OFF
    }

    private static final String TAG = "MIBBleManager";
    private static final int OBSERVER_PERIOD_MS = 1000;

    private static MIBBleManager instance;

    /**
     * Set while the application wants the scan to run.
     */
    private boolean scanStarted;
    private boolean lastScanning;
    private DelayedAction observer;

    private MIBBleManager() {
    }

    static synchronized MIBBleManager getInstance() {
        if (instance == null) {
            instance = new MIBBleManager();
        }
        return instance;
    }

    /**
     * @return true if the application started the scan and has not stopped it since.
     */
    boolean isScanStarted() {
        return scanStarted;
    }

    boolean isBluetoothEnabled() {
        Context context = MIBManager.getInstance().getContext();
        if (context == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return true if InBlue is scanning; false as well before InBlue is started.
     */
    boolean isManagerScanning() {
        try {
            return MIBManager.getInBlueLib().isScanning();
        } catch (RuntimeException e) {
            MIBLog.logDebug(TAG, "Scan state not available", e);
            return false;
        }
    }

    void startScan2() throws MIBException {
        MIBLog.logEnter(TAG);
        if (!isBluetoothEnabled()) {
            throw new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE);
        }
        try {
            MIBManager.getInBlueLib().startScan();
        } catch (RuntimeException e) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED, e);
        }
        scanStarted = true;
    }

    void stopScan2() {
        MIBLog.logEnter(TAG);
        scanStarted = false;
        try {
            MIBManager.getInBlueLib().stopScan();
        } catch (RuntimeException e) {
            MIBLog.logDebug(TAG, "Scan not stopped", e);
        }
    }

    /**
     * Checks the scan status every OBSERVER_PERIOD_MS. Only one observer runs.
     */
    synchronized void startBleObserver() {
        MIBLog.logEnter(TAG);
        if (observer != null) {
            return;
        }
        lastScanning = isManagerScanning();
        observer = new DelayedAction(new Runnable() {
            @Override
            public void run() {
                checkScanStatus();
                synchronized (MIBBleManager.this) {
                    if (observer != null) {
                        observer.restart();
                    }
                }
            }
        }, OBSERVER_PERIOD_MS);
    }

    synchronized void stopBleObserver() {
        MIBLog.logEnter(TAG);
        if (observer != null) {
            observer.cancel();
            observer = null;
        }
    }

    /**
     * A scan that stops because Bluetooth was turned off is reported with BLE_NOT_ENABLED_ON_DEVICE.
     */
    private void checkScanStatus() {
        boolean enabled = isBluetoothEnabled();
        boolean scanning = enabled && isManagerScanning();
        if (scanning == lastScanning) {
            return;
        }
        lastScanning = scanning;
        MIBBleScanStatus status = scanning ? MIBBleScanStatus.ON : MIBBleScanStatus.OFF;
        MIBException error = !enabled && scanStarted ? new MIBException(MIBError.Name.BLE_NOT_ENABLED_ON_DEVICE) : null;
        MIBLog.logInfo(TAG, "BLE scan status: " + status);

        MIBListener listener = MIBManager.getInstance().getListener();
        if (listener != null) {
            listener.onBleScanStatus(status, error);
            MIBListener.logOnBleScanStatus(status, error);
        }
    }
}
