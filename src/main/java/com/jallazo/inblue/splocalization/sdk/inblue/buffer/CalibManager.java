/*
 * Calibrates one device by averaging the RSSI values that LocationManager2 publishes for it and
 * storing one average per advertising channel in SharedPreferences. calibrate resets the shared
 * min/max fields and CalibrationData, then returns a stream that subscribes after a 2 s delay. The
 * filter and map in observeDeviceRssi fill those fields as each sample passes, and the final
 * mapping in calibrate reads them to decide the result. getChannelRssi and isCalibrated read the
 * stored values back, and LocationManager2 uses getChannelRssi to seed its thresholds.
 */
package com.jallazo.inblue.splocalization.sdk.inblue.buffer;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.inblue.IBSpLocalization;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import hu.akarnokd.rxjava2.math.MathObservable;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class CalibManager {

    static final String TAG = "InBlue.CalibManager";

    /**
     * How many matching samples take() lets through; averageFloat emits only once all of them have
     * arrived.
     */
    public static final int SAMPLE_COUNT = 180;
    /**
     * Fewest combined samples each channel needs before its average is stored; a channel with
     * fewer makes calibrate's stream end in an error.
     */
    public static final int MIN_SAMPLES = 30;
    /**
     * The timeout is placed on the averaged stream, which emits a single value, so all 180 samples
     * must arrive within 120 s of subscription or the stream fails.
     */
    public static final int TIMEOUT_SECONDS = 2 * 60;
    /**
     * Wait in seconds between subscribing to calibrate's result and subscribing to the scan
     * stream.
     */
    public static final int DELAY_SECONDS = 2;

    /**
     * Name of the preference file that holds every stored channel value.
     */
    private static final String STORAGE_PREF_KEY = "CALIBRATION_STORAGE_PREF_KEY";
    private static final String ANTENNA_KEY_FORMAT = "CALIBRATION_%s_ANTENNA_%d";
    /**
     * Key for one stored channel value, for example "CALIBRATION_<cidpu>_CHANNEL_<ordinal>"; the
     * ordinal is formatted with the default locale.
     */
    private static final String CHANNEL_KEY_FORMAT = "CALIBRATION_%s_CHANNEL_%d";

    /**
     * Lowest and highest RSSI seen in the current calibration; 0 means unset, so the first sample
     * sets both.
     */
    private float minRssi;
    private float maxRssi;

    private Context context;
    private LocationManager2 locationManager;
    /**
     * Samples of the current calibration; resetState replaces it, and the scan stream's map writes
     * into it.
     */
    private CalibrationData calibrationData;



    /**
     * Reset here so that calibrationData is non-null before any stream or any getChannelRssi call
     * uses it.
     */
    public CalibManager(Context context, LocationManager2 locationManager) {
        this.context = context;
        this.locationManager = locationManager;

        resetState();
    }

    /**
     * Emits true after all three channel averages are saved, false if every sample had the same
     * RSSI, and an error if any channel lacks samples. The emitted average itself is not used; the
     * result comes from the side data. resetState runs when calibrate is called, not when the
     * stream is subscribed.
     */
    public Observable<Boolean> calibrate(final InBlueDevice device, final String calibrationKey) {
        resetState();

        return this.averageRssi(device).map(new Function<Float, Boolean>() {
            @Override
            public Boolean apply(Float rssi) {
                boolean calibrationSuccess = false;

                // Equal extremes mean the samples never varied, or none updated the fields;
                // nothing is saved in that case.
                if (minRssi == maxRssi) {
                    LogManager.i(TAG, "Average Rssi constant");
                    calibrationSuccess = false;
                } else {
                    // combined holds the paired two-antenna values from addAntennaRssi; its
                    // average is NaN when the channel is empty.
                    float channel37Rssi = calibrationData.combined.getChannelAverage(ScanInfo.ChannelId.CHANNEL_37);
                    if (calibrationData.combined.getSampleCount(ScanInfo.ChannelId.CHANNEL_37) >= MIN_SAMPLES && !Float.isNaN(channel37Rssi)) {
                        saveChannelRssi(calibrationKey, channel37Rssi, ScanInfo.ChannelId.CHANNEL_37);
                    }
                    else {
                        // A RuntimeException thrown in map reaches subscribers as onError.
                        // Channels are saved in the order 37, 38, 39, so a failure on 38 leaves
                        // the new value for 37 already stored.
                        throw new RuntimeException("The calibration failed: Not enought values");
                    }
                    float channel38Rssi = calibrationData.combined.getChannelAverage(ScanInfo.ChannelId.CHANNEL_38);
                    if (calibrationData.combined.getSampleCount(ScanInfo.ChannelId.CHANNEL_38) >= MIN_SAMPLES && !Float.isNaN(channel38Rssi)) {
                        saveChannelRssi(calibrationKey, channel38Rssi, ScanInfo.ChannelId.CHANNEL_38);
                    }
                    else {
                        throw new RuntimeException("The calibration failed: Not enought values");
                    }
                    float channel39Rssi = calibrationData.combined.getChannelAverage(ScanInfo.ChannelId.CHANNEL_39);
                    if (calibrationData.combined.getSampleCount(ScanInfo.ChannelId.CHANNEL_39) >= MIN_SAMPLES && !Float.isNaN(channel39Rssi)) {
                        saveChannelRssi(calibrationKey, channel39Rssi, ScanInfo.ChannelId.CHANNEL_39);
                    }
                    else {
                        throw new RuntimeException("The calibration failed: Not enought values");
                    }
                    calibrationSuccess = true;
                }

                return calibrationSuccess;
            }
        }).delaySubscription(DELAY_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Returns 0 when no value was stored for this id and channel.
     */
    public float getChannelRssi(String cidpu, ScanInfo.ChannelId channelId) {
        String key = String.format(Locale.getDefault(), CHANNEL_KEY_FORMAT, cidpu, channelId.ordinal());
        return getFloatPref(STORAGE_PREF_KEY, key, 0);
    }

    public void saveChannelRssi(String cidpu, float rssi, ScanInfo.ChannelId channelId) {
        LogManager.i(TAG, "saveCalibrationRssiV2 for " + channelId + ": " + rssi);
        String key = String.format(Locale.getDefault(), CHANNEL_KEY_FORMAT, cidpu, channelId.ordinal());
        putFloatPref(STORAGE_PREF_KEY, key, rssi);
    }

    /**
     * Checks channel 37 only; a stored value of exactly 0 reads as not calibrated.
     */
    public boolean isCalibrated(String cidpu) {
        return getChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_37) != 0;
    }

    public void removeChannelRssi(String cidpu, ScanInfo.ChannelId channelId) {
        LogManager.i(TAG, "removeCalibrationRssiV2 for " + cidpu + ": " + channelId);
        String key = String.format(Locale.getDefault(), CHANNEL_KEY_FORMAT, cidpu, channelId.ordinal());
        SharedPreferences.Editor editor = context.getSharedPreferences(STORAGE_PREF_KEY, Context.MODE_PRIVATE).edit();
        // commit writes synchronously, unlike putFloatPref, which uses apply.
        editor.remove(key).commit();
    }

    // Internal functions
    private Observable<Float> averageRssi(InBlueDevice device) {
        LogManager.i(TAG, "Start calib for device " + device.getCidpu());
        // The values averaged here are ScanSample.rssi, which processDevice fills with the mean of
        // the per-channel buffer rather than with the raw reading.
        return MathObservable.averageFloat(this.observeDeviceRssi(device).take(SAMPLE_COUNT))
                .timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Clears the extremes to the unset marker 0 and discards all collected samples.
     */
    private void resetState() {
        this.minRssi = 0;
        this.maxRssi = 0;
        calibrationData = new CalibrationData();
    }

    /**
     * Filters the shared scan stream down to this device and records each sample into the extremes
     * and calibrationData as a side effect of map.
     */
    private Observable<Float> observeDeviceRssi(final InBlueDevice device) {
        return this.locationManager.getScanObservable()
                .filter(new Predicate<IBSpLocalization.ScanSample>() {
                    @Override
                    public boolean test(IBSpLocalization.ScanSample sample) {
                        LogManager.i(TAG, "BleDevice " + device.getMacAddress());
                        // Keeps a sample when the device's MAC address equals the sample's cidpu
                        // field.
                        return (device.getMacAddress().equals(sample.cidpu));
                    }
                })
                .map(new Function<IBSpLocalization.ScanSample, Float>() {
                    @Override
                    public Float apply(IBSpLocalization.ScanSample scanSample) {
                        LogManager.i(TAG, "BleDevice " + scanSample.cidpu + ", RSSI = " + scanSample.rssi);
                        // A minRssi of 0 is treated as unset, so the first sample always replaces
                        // it; the same holds for maxRssi below.
                        if (scanSample.rssi < minRssi  || minRssi == 0) {
                            minRssi = scanSample.rssi;
                        }
                        if (scanSample.rssi > maxRssi || maxRssi == 0) {
                            maxRssi = scanSample.rssi;
                        }
                        // Each sample goes into combined, where it is paired with the other
                        // antenna's last reading, and also as a raw value into the set for its own
                        // antenna.
                        calibrationData.combined.addAntennaSample(scanSample.channelId, scanSample.antennaId, scanSample.rssi);
                        (scanSample.antennaId.equals(ScanInfo.AntennaId.ANTENNA_1) ? calibrationData.antenna1 : calibrationData.antenna2)
                                .addSample(scanSample.channelId, scanSample.rssi);

                        return scanSample.rssi;
                    }
                });
    }

    private void putFloatPref(String prefName, String key, float value) {
        SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putFloat(key, value);
        ed.apply();
    }

    private float getFloatPref(String prefName, String key, float defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return preferences.getFloat(key, defaultValue);
    }

    /**
     * Three per-channel views of the same samples: paired two-antenna values, and raw values from
     * antenna 1 and from antenna 2.
     */
    private class CalibrationData {

        private class ChannelRssi {

            /**
             * Mean of the three channel averages; NaN if any channel is empty.
             */
            public float averageRssi() {
                return (channel37.getAverage() + channel38.getAverage() + channel39.getAverage()) / 3.0f;
            }

            /**
             * Any channel other than 37 or 38 is mapped to channel 39, here and in the methods
             * below.
             */
            public float getChannelAverage(ScanInfo.ChannelId channelId) {
                AntennaRssi rssi;
                if (channelId.equals(ScanInfo.ChannelId.CHANNEL_37)) {
                    rssi = channel37;
                }
                else if (channelId.equals(ScanInfo.ChannelId.CHANNEL_38)) {
                    rssi = channel38;
                }
                else {
                    rssi = channel39;
                }
                return rssi.getAverage();
            }

            public void addSample(ScanInfo.ChannelId channelId, float rssi) {
                AntennaRssi obj;
                if (channelId.equals(ScanInfo.ChannelId.CHANNEL_37)) {
                    obj = channel37;
                }
                else if (channelId.equals(ScanInfo.ChannelId.CHANNEL_38)) {
                    obj = channel38;
                }
                else {
                    obj = channel39;
                }
                obj.addSample(rssi);
            }

            public void addAntennaSample(ScanInfo.ChannelId channelId, ScanInfo.AntennaId antennaId, float rssi) {
                AntennaRssi obj;
                if (channelId.equals(ScanInfo.ChannelId.CHANNEL_37)) {
                    obj = channel37;
                }
                else if (channelId.equals(ScanInfo.ChannelId.CHANNEL_38)) {
                    obj = channel38;
                }
                else {
                    obj = channel39;
                }
                obj.addAntennaRssi(antennaId, rssi);
            }

            /**
             * Returns the count as a float; calibrate compares it with the int MIN_SAMPLES.
             */
            public float getSampleCount(ScanInfo.ChannelId channelId) {
                AntennaRssi rssi;
                if (channelId.equals(ScanInfo.ChannelId.CHANNEL_37)) {
                    rssi = channel37;
                }
                else if (channelId.equals(ScanInfo.ChannelId.CHANNEL_38)) {
                    rssi = channel38;
                }
                else {
                    rssi = channel39;
                }
                return rssi.getSampleCount();
            }

            /**
             * Values for one channel, plus the most recent raw reading from each antenna, which
             * addAntennaRssi uses to pair readings.
             */
            private class AntennaRssi {
                private ArrayList<Float> samples = new ArrayList<>();
                /**
                 * Start at -100, so an antenna's first reading is paired with -100 until the other
                 * antenna reports.
                 */
                private float lastAntenna1 = -100f;
                private float lastAntenna2 = -100f;

                /**
                 * Plain arithmetic mean; an empty list gives 0f/0 = NaN.
                 */
                public float getAverage() {
                    float sum = 0f;

                    for (int i = 0; i < samples.size(); i++) {
                        sum += samples.get(i);
                    }

                    return sum / samples.size();
                }

                public void addSample(float rssi) {
                    samples.add(rssi);
                }

                public void addAntennaRssi(ScanInfo.AntennaId antennaId, float rssi) {
                    float ref;
                    // ref is the other antenna's last reading. This antenna's last value is
                    // updated so the next reading from the other antenna pairs with it.
                    if (antennaId.equals(ScanInfo.AntennaId.ANTENNA_1)) {
                        ref = lastAntenna2;
                        lastAntenna1 = rssi;
                    }
                    else {
                        ref = lastAntenna1;
                        lastAntenna2 = rssi;
                    }
                    // 10 * log10( sqrt( (10^(Ai/10) * 10^(Ai/10) + 10^(Bi/10) * 10^(Bi/10))/2 ) )

                    double antenna1Power = Math.pow(10.0, (ref / 10.0f)) * Math.pow(10.0, (ref / 10.0f));
                    double antenna2Power = Math.pow(10.0, (rssi / 10.0f)) * Math.pow(10.0, (rssi / 10.0f));
                    // Squares each linear power, averages the two, takes the square root and
                    // converts back to dB. Equal readings return unchanged: -70 and -70 give -70.
                    // With rssi -60 and ref -100: (1e-12 + 1e-20)/2 ≈ 5e-13, its root ≈ 7.07e-7,
                    // and the result ≈ -61.5.
                    float ratio = (float) (10.0 * Math.log10(Math.sqrt((antenna1Power + antenna2Power) / 2.0)));
                    samples.add(ratio);
                }

                public float getSampleCount() {
                    return samples.size();
                }
            }

            public AntennaRssi channel37 = new AntennaRssi();
            public AntennaRssi channel38 = new AntennaRssi();
            public AntennaRssi channel39 = new AntennaRssi();
        }

        /**
         * Only combined is read by calibrate; the per-antenna sets are filled but not read in this
         * class.
         */
        private ChannelRssi combined = new ChannelRssi();
        private ChannelRssi antenna1 = new ChannelRssi();
        private ChannelRssi antenna2 = new ChannelRssi();
    }
}
