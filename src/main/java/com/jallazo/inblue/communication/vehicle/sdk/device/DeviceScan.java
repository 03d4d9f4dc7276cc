package com.jallazo.inblue.communication.vehicle.sdk.device;

import android.content.Context;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ble.scanning.BleScanner;
import com.jallazo.inblue.communication.vehicle.sdk.ble.scanning.BleState;
import com.jallazo.inblue.communication.vehicle.sdk.ble.scanning.ScannedDevice;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/**
 * Class to orchestrate scanning for devices. This is a facade for {@link BleScanner} which exposes
 * scan operations.
 */
public final class DeviceScan {

    private static final String TAG = "InBlueC.DeviceScan";
    private PublishSubject<InBlueComLib.Error> errors;
    private PublishSubject<InBlueDevice> devices;
    private BleScanner scanner;

    /**
     * This single observer is reused for every resubscription. Each scan result becomes a new
     * InBlueDevice.
     */
    private Observer<ScannedDevice> bleDeviceObserver = new Observer<ScannedDevice>() {
        @Override
        public void onSubscribe(final Disposable d) {

        }

        @Override
        public void onNext(final ScannedDevice i) {
            InBlueDevice device = new InBlueDevice(i);
            devices.onNext(device);
        }

        @Override
        public void onError(final Throwable e) {
            // An error resubscribes straight away, so repeated scanner errors keep resubscribing
            // without limit.
            LogManager.e(TAG, "Error in BleDevice Observer, resubscribing");
            subscribeScanner();
        }

        @Override
        public void onComplete() {
            // Whenever the device observer gets completed, resubscribe.
            subscribeScanner();
        }
    };

    public DeviceScan() {
        devices = PublishSubject.create();
        errors = PublishSubject.create();
        scanner = new BleScanner();
    }

    /**
     * Subscribes to get scanned devices and forwards them to the device stream as {@link InBlueDevice}s.
     */
    private void subscribeScanner() {
        if (scanner != null) {
            // Subscription and delivery run on thread pools of four. Subscribers to getDevices
            // receive devices on those threads, not on the caller's thread.
            scanner.getDeviceObservable()
                   .subscribeOn(Schedulers.from(Executors.newFixedThreadPool(4)))
                   .observeOn(Schedulers.from(Executors.newFixedThreadPool(4)))
                   .subscribe(bleDeviceObserver);
        }
    }

    private void subscribeErrors() {
        if (scanner != null) {
            // The errors subject is subscribed directly, so an error or completion from the
            // scanner's error stream terminates it for all subscribers.
            scanner.getErrorObservable()
                   .subscribeOn(Schedulers.io())
                   .observeOn(Schedulers.io())
                   .subscribe(errors);
        }
    }

    /**
     * Initializes the scanner and subscribes to its devices and errors.
     *
     * @param context The context in which this is called.
     */
    public void start(Context context) {
        // Device and error forwarding begins only here. Nothing is emitted before start is called.
        if (scanner != null) {
            scanner.initialize(context);
            subscribeScanner();
            subscribeErrors();
        }
    }

    /**
     * Sets the OEM filter of the scanner.
     *
     * @param oemId   The OEM ID filter.
     * @param spCodes The SP codes to filter for.
     */
    public void addFilter(String oemId, ArrayList<String> spCodes) {
        if (scanner != null) {
            scanner.setOemFilter(oemId, spCodes);
        }
    }


    public void setFilter(ArrayList<String> oemIds) {
        if (scanner != null) {
            scanner.setAddressWhitelist(oemIds);
        }
    }

    /**
     * Returns whether this scanner is currently scanning.
     *
     * @return Returns true if this scanner is currently scanning, false otherwise.
     */
    public boolean isScanning() {
        return scanner != null && scanner.isScanning();
    }

    public void startScanning() {
        // Skipped while a scan runs, so a second scan is never started on top of it.
        if (scanner != null && scanner.isScanning() == false) {
            scanner.startScanning();
        }
    }

    /**
     * Stops scanning.
     */
    public void stop(Context context) {
        if (scanner != null) {
            scanner.unregister(context);
        }
    }

    /**
     * Resets ongoing scanning and restarts it.
     */
    public void resetScan() {
        if (scanner != null) {
            scanner.restartScanning();
        }
    }

    public void pauseScanning() {
        if (scanner != null && scanner.isScanning()) {
            scanner.stopScanning();
        }
    }

    /**
     * Returns whether the scanner has reached its limit of scan starts.
     *
     * @return True if the scan limit is reached; false when there is no scanner.
     */
    public boolean isScanLimitReached() {
        if (scanner != null) {
            return scanner.isScanLimitReached();
        }
        return false;
    }

    /**
     * A PublishSubject with no replay: subscribers only get devices found after they subscribe.
     */
    public Observable<InBlueDevice> getDevices() {
        return devices;
    }

    public Observable<InBlueComLib.Error> getErrors() {
        return errors;
    }

    public Observable<BleState> getBleStates() {
        // Returns the scanner's own subject. DeviceStatusMonitor subscribes to it in its
        // constructor.
        return scanner.getBleStateSubject();
    }

}
