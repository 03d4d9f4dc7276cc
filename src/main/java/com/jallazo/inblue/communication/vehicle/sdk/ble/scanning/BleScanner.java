/*
 * Drives Bluetooth LE scanning for advertisements that carry manufacturer data under one company
 * ID, and publishes matching devices, adapter state and scan errors through RxJava subjects.
 * Calling initialize wires adapter state changes into startScanning and stopScanning. Each scan
 * result is parsed on BackgroundExecutor with ScanRecordParser and AdvertisingDataParser, then
 * filtered by RSSI, OEM, pairing mode and address whitelist before it reaches deviceSubject. Every
 * scan start is timestamped in a history persisted to SharedPreferences; on Android N and later, a
 * start is refused once five starts fall within 30 s. While scanning, a 15 s timer restarts the
 * scan if no start occurred in the last 7 s.
 */
package com.jallazo.inblue.communication.vehicle.sdk.ble.scanning;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.communication.vehicle.sdk.device.OemIdMap;
import com.jallazo.inblue.communication.vehicle.sdk.advertising.parser.AdvertisingDataParser;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth scanning manager.
 *
 */
@SuppressWarnings("WeakerAccess")
public final class BleScanner {
    static final String logTag = "InBlueC.BleScanning";

    /**
     * Company ID used both in the platform scan filters and when extracting manufacturer data from
     * a raw scan record.
     */
    static final int manufacturerId = 0x01EE;

    public static final String PREFS_NAME = "jallazo_com_sdk_persistent_values";

    private static final String STATS_PREF_KEY = "ble_scanning_stats_storage_preference";


    private static final int ZERO_CONST_A = 0x00;
    private static final int ZERO_CONST_B = 0x00;
    private static final int ZERO_CONST_C = 0x00;
    private static final int ZERO_CONST_D = 0x00;

    /**
     * Period of the restart timer. With this value, timer ticks alone add at most two starts per
     * 30 s window.
     */
    private static final int SCAN_RESTART_INTERVAL_MS = 15 * 1000;

    /**
     * How long a scan failure waits before it is reported; a scan result arriving in the meantime
     * cancels the report.
     */
    private static final int SCAN_RETRY_DELAY_MS = 5 * 1000;

    /**
     * Results must be strictly stronger than this, so -85 dBm passes while -90 and -95 dBm are
     * dropped.
     */
    private static final int MIN_RSSI = -90;

    /**
     * Reflects the last start or stop request, not whether the platform scan is actually running;
     * startScanning sets it even when the adapter is off.
     */
    private boolean scanning;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner leScanner;
    private Context context;
    private String oemId = "";
    /**
     * Identifiers tried against each advertisement; an advertisement matching none of them is
     * dropped.
     */
    private ArrayList<String> cidpuList = new ArrayList<>();
    /**
     * Addresses whose devices bypass the OEM filter, compared by exact string equality.
     */
    private ArrayList<String> addressWhitelist = new ArrayList<>();

    /**
     * Used only to delay failure reports, which lets a later scan result cancel them with
     * removeCallbacksAndMessages.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        @SuppressLint("CheckResult")
        public void onScanFailed(final int errorCode) {
            // The error is only logged and emitted after the delay; no retry is started from here.
            if (mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogManager.e(logTag, "onScanFailed(): " + errorCode);
                        if (errorSubject != null) {
                            errorSubject.onNext(InBlueComLib.Error.BLE_SCAN_FAIL_ERROR);
                        }
                    }
                }, SCAN_RETRY_DELAY_MS);
            }

        }

        @Override
        @SuppressLint("CheckResult")
        public void onScanResult(final int callbackType, final ScanResult result) {
            if (mainHandler != null) {
                // Cancel a pending scan failure report
                mainHandler.removeCallbacksAndMessages(null);
            }
            // Parsing runs on the shared pool, so device observers receive items on pool threads,
            // one at a time.
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    processScanResult(result);
                }
            });
        }

        // Only logged, because buildScanSettings sets a zero report delay, so results arrive one
        // at a time through onScanResult.
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {
            LogManager.i(logTag, "onBatchScanResults()" + results.size());
        }
    };

    /**
     * Feeds adapter state changes into bleStateSubject, whose subscriber from subscribeBleEvents
     * starts or stops scanning.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @SuppressLint("CheckResult")
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        LogManager.i(logTag, "New BLE State: OFF");
                        bleStateSubject.onNext(BleState.BLE_DISABLED);
                        break;
                    // Turning off is treated as already disabled, so scanning stops before the
                    // adapter finishes shutting down.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        LogManager.i(logTag, "New BLE State: OFF");
                        bleStateSubject.onNext(BleState.BLE_DISABLED);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        LogManager.i(logTag, "New BLE State: ON");
                        bleStateSubject.onNext(BleState.BLE_ENABLED);
                        break;
                    // Intermediate states such as turning on, and the ERROR default for a missing
                    // extra, emit nothing.
                    default:
                        //do nothing
                }
            }
        }
    };
    /**
     * PublishSubject does not replay, so subscribers only see devices found after they subscribe.
     */
    private PublishSubject<ScannedDevice> deviceSubject = PublishSubject.create();
    private PublishSubject<BleState> bleStateSubject = PublishSubject.create();
    private PublishSubject<InBlueComLib.Error> errorSubject = PublishSubject.create();

    /**
     * Start timestamps shared by startOrStopScan, isScanIdle and isScanLimitReached; all three are
     * synchronized on this scanner because the restart timer calls them off the main thread.
     */
    private ScanHistory scanHistory;
    private Disposable restartSubscription;

    /**
     * Runs on a pool thread. It drops the result when the record or our manufacturer data is
     * absent, when no CIDPU matches, or when the RSSI is too weak, and emits the device only if at
     * least one filter condition accepts it.
     */
    private void processScanResult(ScanResult result) {
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            LogManager.w(logTag, "Null Android ScanRecord in ScanResult");
            return;
        }
        // Parses the raw bytes itself, rather than using ScanRecord's own accessors, and takes the
        // payload after the two company ID bytes.
        byte[] advertisingData = new ScanRecordParser(scanRecord.getBytes()).getManufacturerData(manufacturerId);
        if (advertisingData == null) {
            LogManager.w(logTag, "Null scanRecordData in ScanResult");
            return;
        }
        try {
            final String cidpuId = AdvertisingDataParser.getMatchingCidpu(advertisingData, cidpuList);
            // Past this check cidpuId is non-empty, so ScannedDevice.isUnidentified() is false and
            // filterDevice reduces to the version test or the OEM map lookup.
            if (cidpuId.isEmpty()) {
                LogManager.w(logTag, "No Matching cidpu" + cidpuId);
                return;
            }
            LogManager.w(logTag, "Matching cidpu : " + cidpuId);

            final ScanInfo scanInfo = AdvertisingDataParser.parse(advertisingData, cidpuId);
            boolean isBonded = result.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
            final ScannedDevice device = new ScannedDevice(cidpuId, scanInfo, result.getDevice(), result.getRssi(), isBonded);

            if (device.getRssi() > MIN_RSSI) {
                // The conditions are ORed: with no OEM filter configured every device above the
                // RSSI floor passes; otherwise it passes on the OEM check, pairing mode, or
                // whitelist membership.
                if (!isOemFilterConfigured() || filterDevice(device) || device.getScanInfo().getMode().isPairing() || isInWhitelist(device)) {
                    LogManager.w(logTag, "Device onNext: " + device);
                    // Several pool threads can reach this point at once, and Rx observers require
                    // onNext calls to be serialized.
                    synchronized (deviceSubject) {
                        deviceSubject.onNext(device);
                    }
                }
            } else {
                LogManager.w(logTag, "RSSI is too low: " + device.getRssi());
            }
        } catch (IllegalArgumentException iae) {
            LogManager.w(logTag, "Error while parsing advertisingData: " + iae.getMessage());
        }
    }

    /**
     * Synchronized because it is reached from both isScanLimitReached and startOrStopScan, which
     * may run on different threads.
     */
    private synchronized void persistScanHistory(ScanHistory history) {
        String valueString = new Gson().toJson(history);
        SharedPreferences.Editor editor = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE).edit();

        editor.putString(STATS_PREF_KEY, valueString);
        editor.apply();
    }

    /**
     * Returns null when nothing was stored yet, which initialize turns into an empty history.
     */
    private ScanHistory loadScanHistory() {
        String value = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(STATS_PREF_KEY, null);

        if (value != null) {
            return new Gson().fromJson(value, ScanHistory.class);
        }
        return null;
    }

    /**
     * The limit check applies to starts only. While five starts fall within 30 s, a start request
     * returns without calling startScan.
     */
    private synchronized void startOrStopScan(boolean start) {
        if (start && isScanLimitReached()) {
            LogManager.w(logTag, "Number max of restart is reached");
            return;
        }
        // The LE scanner is fetched lazily and cached; it can be unavailable, in which case both
        // start and stop become no-ops.
        if (leScanner == null) {
            leScanner = bluetoothAdapter.getBluetoothLeScanner();
        }
        if (leScanner == null) {
            LogManager.e(logTag, "Can't get BluetoothLeScanner");
            return;
        }
        if (start) {
            // The timestamp is recorded and persisted before startScan, so the attempt counts
            // toward the idle and limit checks even if the platform call fails.
            scanHistory.getTimestamps().add(new Date());
            persistScanHistory(scanHistory);

            leScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback);
        } else {
            leScanner.stopScan(scanCallback);
            // Flushing after the stop hands any results the controller still holds to the
            // callback.
            leScanner.flushPendingScanResults(scanCallback);
        }
    }

    private boolean filterDevice(ScannedDevice device) {
        // Version 2 advertisements pass regardless of OEM; other versions need the advertised OEM
        // ID to be supported for the configured oemId according to OemIdMap.
        boolean pass = device.getScanInfo().getVersion() == 2
                || (!device.isUnidentified() && OemIdMap.supportsOemId(oemId, device.getScanInfo().getOemId()));
        LogManager.d(logTag, "filterDevice(), device address: " + device.getAddress() + ", pass ? " + pass);
        return pass;
    }

    private boolean isInWhitelist(ScannedDevice device) {
        if (addressWhitelist == null || addressWhitelist.isEmpty()) {
            return false;
        }

        for (int i = 0; i < addressWhitelist.size(); i++) {
            if (addressWhitelist.get(i).equals(device.getAddress())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Both a non-empty oemId and a non-empty CIDPU list are required; if either is missing,
     * processScanResult skips OEM filtering entirely.
     */
    private boolean isOemFilterConfigured() {
        return !TextUtils.isEmpty(oemId) && (cidpuList != null && !cidpuList.isEmpty());
    }

    private void cancelRestartTimer() {
        if (restartSubscription != null) {
            restartSubscription.dispose();
            restartSubscription = null;
        }
    }

    /**
     * Any earlier timer is disposed first, so only one timer runs. Ticks arrive on RxJava's
     * computation scheduler, not the main thread.
     */
    private void scheduleRestartTimer() {
        cancelRestartTimer();
        restartSubscription = createRestartTicks()
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) {
                        // A tick with the adapter off is skipped, but the timer keeps running
                        // until stopScanning cancels it.
                        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            LogManager.w(logTag, "Restarting BLE Scanning failed: Not enabled");
                        } else {
                            // Example: after a start at t=0, the tick at t=15 s finds no start in
                            // the last 7 s and fewer than five in 30 s, so it stops and restarts,
                            // which records a new start at t=15 s.
                            if (isScanIdle() && !isScanLimitReached()) {
                                LogManager.d(logTag, "Restarting BLE Scanning");

                                // Stopping before starting keeps startScan from being called with
                                // a callback that is already registered.
                                startOrStopScan(false);
                                startOrStopScan(true);
                            } else {
                                LogManager.d(logTag, "Restarting BLE Scanning is not needed");
                            }
                        }
                    }
                });
    }

    /**
     * Must subscribe before initialize emits the initial state, because a PublishSubject drops
     * items sent before anyone subscribes.
     */
    private void subscribeBleEvents() {
        bleStateSubject.subscribe(new Observer<BleState>() {
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onNext(BleState bleState) {
                LogManager.i(logTag, "BLEEVENT " + bleState + " " + scanning);

                switch (bleState) {
                    case BLE_ENABLED:
                        startScanning();
                        break;
                    case BLE_DISABLED:
                        stopScanning();
                        break;
                    default:
                        //do nothing
                        break;

                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(logTag, "systemConnectivityEvents: " + e.getMessage());
            }

            @Override
            public void onComplete() {
            }
        });
    }

    private Observable<Long> createRestartTicks() {
        // First tick after 15 s, then every 15 s, until the subscription is disposed.
        return Observable.interval(SCAN_RESTART_INTERVAL_MS, SCAN_RESTART_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private ScanSettings buildScanSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder();
        // Match settings exist only from API 23 on; older devices use the defaults for callback
        // type and matching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }
        builder.setReportDelay(0L);  // make it immediately
        builder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return builder.build();
    }

    /**
     * The platform reports a result when any one of the three filters matches. Each filter pairs a
     * pattern with a mask of the same length, as ScanFilter.Builder requires: 5 bytes for A and 17
     * for B and C.
     */
    List<ScanFilter> buildScanFilters() {
        ScanFilter.Builder builderA = new ScanFilter.Builder();
        builderA.setManufacturerData(manufacturerId, filterPatternA(), filterMaskA());
        ScanFilter.Builder builderB = new ScanFilter.Builder();
        builderB.setManufacturerData(manufacturerId, filterPatternB(), filterMaskB());
        ScanFilter.Builder builderC = new ScanFilter.Builder();
        builderC.setManufacturerData(manufacturerId, filterPatternC(), filterMaskB());
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(builderA.build());
        filters.add(builderB.build());
        filters.add(builderC.build());
        return filters;

    }

    private byte[] filterPatternA() {
        return new byte[]{0x02,
                ZERO_CONST_A, ZERO_CONST_B, ZERO_CONST_C, ZERO_CONST_D};
    }

    private byte[] filterMaskA() {
        return new byte[]{ZERO_CONST_A, ZERO_CONST_B, ZERO_CONST_C, ZERO_CONST_D, ZERO_CONST_A};
    }

    private byte[] filterPatternB() {
        return new byte[]{0x03,
                ZERO_CONST_A, ZERO_CONST_B, ZERO_CONST_C, ZERO_CONST_D,
                ZERO_CONST_A, ZERO_CONST_B,
                ZERO_CONST_A, ZERO_CONST_B,
                ZERO_CONST_A, ZERO_CONST_B,
                ZERO_CONST_A, ZERO_CONST_B,
                ZERO_CONST_A, ZERO_CONST_B,
                ZERO_CONST_A, ZERO_CONST_B};
    }

    private byte[] filterMaskB() {
        return new byte[]{ZERO_CONST_A, ZERO_CONST_B, ZERO_CONST_C, ZERO_CONST_D, ZERO_CONST_D, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A,
                ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A
        };
    }

    private byte[] filterPatternC() {
        return new byte[]{0x04,
                ZERO_CONST_A, ZERO_CONST_B, ZERO_CONST_C, ZERO_CONST_D, ZERO_CONST_D, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A,
                ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A
        };
    }

    private byte[] filterMaskC() {
        return new byte[]{ZERO_CONST_A, ZERO_CONST_B, ZERO_CONST_C, ZERO_CONST_D, ZERO_CONST_D, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A,
                ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A, ZERO_CONST_A
        };
    }

    /**
     * Must be called before any scanning method, because it sets the context, scan history and
     * adapter that those methods use without null checks.
     */
    public void initialize(Context context) {
        this.context = context;

        scanHistory = loadScanHistory();
        if (scanHistory == null) {
            scanHistory = new ScanHistory();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Subscribing before registering the receiver and emitting the initial state makes sure no
        // state event goes unhandled.
        subscribeBleEvents();

        // Register for broadcasts on BluetoothAdapter state change
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothStateReceiver, filter);

        LogManager.i(logTag, "Scanning Manager initialized");

        // Pushes the current adapter state through the same path as broadcasts, so an enabled
        // adapter starts scanning immediately.
        bleStateSubject.onNext(bluetoothAdapter.isEnabled() ? BleState.BLE_ENABLED : BleState.BLE_DISABLED);
    }

    public void setOemFilter(String oemId, ArrayList<String> cidpuList) {
        // Null or empty arguments are ignored and keep the previous values, so this cannot clear
        // an existing filter.
        if (!TextUtils.isEmpty(oemId)) {
            this.oemId = oemId;
        }

        if (cidpuList != null && !cidpuList.isEmpty()) {
            this.cidpuList = cidpuList;
        }
    }

    public void setAddressWhitelist(ArrayList<String> whitelist) {
        // A null or empty list leaves the current whitelist in place.
        if (whitelist != null && !whitelist.isEmpty()) {
            this.addressWhitelist = whitelist;
        }
    }

    /**
     * @return whether the scanner is scanning.
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Starts scanning.
     */
    public void startScanning() {
        // When the adapter is off, nothing starts and no timer is scheduled, yet scanning is still
        // marked true; the enabled broadcast later calls this method again.
        LogManager.i(logTag, "startScanning()");

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogManager.w(logTag, "startScanning() failed: Not enabled");
        } else {
            startOrStopScan(true);
            scheduleRestartTimer();
        }

        scanning = true;
    }

    public void unregister(Context context) {
        // Pairs with the registerReceiver call in initialize; it does not stop scanning or cancel
        // the restart timer.
        context.unregisterReceiver(bluetoothStateReceiver);
    }

    /**
     * Restarts scanning.
     */
    public void restartScanning() {
        LogManager.i(logTag, "restartScanning()");

        // Uses the same gate as the timer: a restart happens only when no start occurred in the
        // last 7 s and the 30 s limit is not reached.
        if (!isScanIdle() || isScanLimitReached()) {
            LogManager.w(logTag, "Restarting BLE Scanning is not needed.");
            return;
        }

        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogManager.w(logTag, "Restarting BLE Scanning (force) failed: Not enabled");
        } else {
            LogManager.d(logTag, "Restarting BLE Scanning (force)");

            // stopScanning cancels the restart timer and startScanning schedules a fresh one, so
            // the 15 s timer is restarted from now.
            stopScanning();
            startScanning();
        }

        scanning = true;
    }

    /**
     * Stops scanning.
     */
    public void stopScanning() {
        LogManager.i(logTag, "stopScanning()");

        // The platform stop is skipped when the adapter is off, but the timer is still cancelled
        // and the flag cleared.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            LogManager.w(logTag, "stopScanning() failed: Not enabled");
        } else {
            startOrStopScan(false);
        }

        cancelRestartTimer();

        scanning = false;
    }

    /**
     * @return BLE state observable.
     */
    public PublishSubject<BleState> getBleStateSubject() {
        // Returning the subject itself lets callers push states too, which drives startScanning
        // and stopScanning like a broadcast would.
        return bleStateSubject;
    }

    /**
     * @return device scan observable.
     */
    public Observable<ScannedDevice> getDeviceObservable() {
        return deviceSubject;
    }

    /**
     * @return error observable.
     */
    public Observable<InBlueComLib.Error> getErrorObservable() {
        return errorSubject;
    }

    /**
     * @return whether the scan is idle.
     */
    public synchronized boolean isScanIdle() {
        // Before Android N the history is not consulted, so the scan always counts as idle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }

        Calendar sevenSecondsAgo = Calendar.getInstance();
        sevenSecondsAgo.setTime(new Date());
        sevenSecondsAgo.add(Calendar.SECOND, -7);

        boolean isIdle = true;

        // Idle means no recorded start is newer than seven seconds ago; for example, a start 5 s
        // ago makes this return false.
        for (int i = 0; i < scanHistory.getTimestamps().size(); i++) {
            if (scanHistory.getTimestamps().get(i).after(sevenSecondsAgo.getTime())) {
                isIdle = false;
            }
        }

        return isIdle;
    }

    /**
     * @return whether the scan limit is reached.
     */
    public synchronized boolean isScanLimitReached() {
        // Before Android N there is no limit, so timer ticks restart the scan on every tick.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        Calendar thirtySecondsAgo = Calendar.getInstance();
        thirtySecondsAgo.setTime(new Date());
        thirtySecondsAgo.add(Calendar.SECOND, -30);
        boolean updateStatsValue = false;
        int scanCount = 0;

        // Timestamps older than 30 s are removed while counting, so the index steps back after
        // each removal to avoid skipping the next entry.
        for (int i = 0; i < scanHistory.getTimestamps().size(); i++) {
            if (scanHistory.getTimestamps().get(i).after(thirtySecondsAgo.getTime())) {
                scanCount++;
            } else {
                scanHistory.getTimestamps().remove(i);
                i--;
                updateStatsValue = true;
            }
        }
        // Persists only when pruning changed the history. Example: starts 40, 20 and 10 s ago
        // leave two entries after pruning, so the result is false.
        if (updateStatsValue) {
            persistScanHistory(scanHistory);
        }

        return scanCount >= 5;
    }

    /**
     * Holds only the list of start times and is serialized to JSON by Gson for SharedPreferences.
     */
    private class ScanHistory {
        private ArrayList<Date> timestamps = new ArrayList<>();

        public ScanHistory() {
        }

        public ArrayList<Date> getTimestamps() {
            return timestamps;
        }
    }
}
