/*
 * Tracks the smoothed RSSI of each scanned device and decides whether it is approaching,
 * publishing both raw samples and state changes. processDevice is called once per scan result. It
 * finds or creates the RssiDevice for that cidpu and feeds its combined buffer and the buffer for
 * the sample's channel, weighted by a value that depends on whether the phone is immobile. It then
 * publishes a ScanSample, which CalibManager consumes, and compares the combined mean against
 * per-device thresholds, publishing the RssiDevice on change. Thresholds are built lazily from
 * calibrated channel values plus stored offsets and cached until reset. currentChannel,
 * hasNotified and forceUpdate are shared by all devices.
 */
package com.jallazo.inblue.splocalization.sdk.inblue.buffer;

import android.content.Context;
import android.content.SharedPreferences;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.splocalization.sdk.inblue.IBSpLocalization;
import com.jallazo.inblue.splocalization.sdk.inblue.motion.MovementManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class LocationManager2 {

    static final String TAG = "InBlue.LocationManager";
    public static final String PERSISTENT_VALUES = "inblue_spLoc_v2_persistent_values";
    /**
     * Names of preference files in which each value is keyed by the device's cidpu.
     */
    public static final String START_APPROACH_PREF = "start_approach_storage_preference";
    public static final String START_LEAVE_PREF = "start_leave_storage_preference";
    public static final String PONDERATOR_MIN_PREF = "ponderator_min_storage_preference";
    public static final String PONDERATOR_MAX_PREF = "ponderator_max_storage_preference";

    /**
     * Used by isSlow: the buffer size is round(2000 / (2 * delay ms)), clamped to 4..10. For
     * example, a 100 ms delay gives 2000 / 200 = 10.
     */
    public static final int ADV_DELAY_NUMERATOR = 2000;
    public static final int DEFAULT_FACTOR = 2;
    public static final int MIN_BUFFER_SIZE = 4;
    public static final int MAX_BUFFER_SIZE = 10;
    /**
     * Default offsets added to each calibrated channel value: with a calibrated value of -60, the
     * approach threshold is -66 and the leave threshold is -68.
     */
    public static final float DEFAULT_APPROACH_RSSI = -6.0f;
    public static final float DEFAULT_LEAVE_RSSI = -8.0f;
    /**
     * Subtracted from the calibrated value to form the limits that isLeaving reads.
     */
    public static final float APPROACH_OFFSET = 18.0f;
    public static final float LEAVE_OFFSET = 25.0f;
    /**
     * Default weights passed to the buffers' update: max while the phone is immobile, min while it
     * moves.
     */
    public static final float DEFAULT_MIN_PONDERATOR = 0.3f;
    public static final float DEFAULT_MAX_PONDERATOR = 0.7f;

    private Context context;
    private MovementManager movementManager;
    private PublishSubject<IBSpLocalization.ScanSample> scanSubject;
    /**
     * Emits an RssiDevice each time processDevice decides its state must be reported.
     */
    private PublishSubject<RssiDevice> stateSubject;
    private ArrayList<DeviceState> deviceStates;
    private ArrayList<RssiDevice> rssiDevices;

    /**
     * When true, every evaluated sample publishes a state, even if nothing changed.
     */
    private boolean forceUpdate = false;
    /**
     * Forces one publication on the first evaluation of any device; after that, publication needs
     * a change or forceUpdate.
     */
    private boolean hasNotified = false;

    /**
     * Last channel used for the slow-mode offset adjustment; it changes only for devices that
     * isSlow reports as slow.
     */
    private ScanInfo.ChannelId currentChannel = ScanInfo.ChannelId.CHANNEL_37;

    public LocationManager2(Context context, MovementManager movementManager) {
        this.movementManager = movementManager;
        this.context = context;
        deviceStates = new ArrayList<>();
        rssiDevices = new ArrayList<>();
        scanSubject = PublishSubject.create();
        stateSubject = PublishSubject.create();
    }

    /**
     * Drops the cached thresholds and buffers, so stored calibration and offsets are read again on
     * next use; subjects, flags and currentChannel are kept.
     */
    public void reset() {
        this.deviceStates = new ArrayList<>();
        this.rssiDevices = new ArrayList<>();
    }

    /**
     * Returns the updated RssiDevice; callers can also observe the results through
     * getScanObservable and getStateObservable.
     */
    public RssiDevice processDevice(InBlueDevice device) {

        RssiDevice rssiDevice = findOrAddRssiDevice(device);

        rssiDevice.setDevice(device);
        // The combined buffer takes every sample whatever its channel; the next line feeds only
        // the buffer for this sample's channel.
        rssiDevice.getCombined().update(device.getScanInfo().getAntennaId(), device.getRssi(), getPonderator(device.getCidpu()));
        rssiDevice.getChannelRssi(device.getScanInfo().getChannelId()).update(device.getScanInfo().getAntennaId(), device.getRssi(), getPonderator(device.getCidpu()));

        // The published rssi is that channel buffer's mean, not device.getRssi().
        scanSubject.onNext(new IBSpLocalization.ScanSample(device.getMacAddress(), device.getScanInfo().getAntennaId(), device.getScanInfo().getChannelId(), rssiDevice.getChannelRssi(device.getScanInfo().getChannelId()).getMean()));

        // isSlow may recreate all four buffers empty the first time they are all filled, which
        // drops the samples just added above.
        if (rssiDevice.isSlow() && !currentChannel.equals(device.getScanInfo().getChannelId())) {
            if (rssiDevice.isCombinedReady()) {
                // While approaching, a move to a channel with a higher approach threshold adds a
                // sample raised by the gap. For example, thresholds -66 on the old channel and -63
                // on the new one add mean + 3.
                float currentOffset = getOrCreateThresholds(device.getCidpu()).getChannel(currentChannel).getRange().approachRssi;
                float newOffset = getOrCreateThresholds(device.getCidpu()).getChannel(device.getScanInfo().getChannelId()).getRange().approachRssi;
                if (newOffset > currentOffset) {
                    float factor = (newOffset - currentOffset);
                    rssiDevice.addCombinedSample(rssiDevice.getCombined().getMean() + factor);
                }
            }
            else {
                // While not approaching, a move to a channel with a lower leave threshold adds a
                // sample lowered by the gap; other moves add nothing.
                float currentOffset = getOrCreateThresholds(device.getCidpu()).getChannel(currentChannel).getRange().leaveRssi;
                float newOffset = getOrCreateThresholds(device.getCidpu()).getChannel(device.getScanInfo().getChannelId()).getRange().leaveRssi;
                if (newOffset < currentOffset) {
                    float factor = (currentOffset - newOffset);
                    rssiDevice.addCombinedSample(rssiDevice.getCombined().getMean() - factor);
                }
            }
            currentChannel = device.getScanInfo().getChannelId();
        }

        // Get current date
        Date d = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.SECOND, -10);
        // Cutoff ten seconds in the past: a combined buffer whose latest sample is older leaves
        // isApproaching false.
        Date tenSecondsAgo = c.getTime();

        boolean isApproaching = false;
        // No decision or publication happens until the combined buffer reports it is filled.
        if (rssiDevice.getCombined().isFilled() && rssiDevice.getCombined().isFilled()) {
            if (rssiDevice.getCombined().getLatestTime() != null && rssiDevice.getCombined().getLatestTime().after(tenSecondsAgo)) {
                // Slow devices are compared with the thresholds of this sample's channel; others
                // with the thresholds of the channel average.
                if (rssiDevice.isSlow()) {
                    isApproaching = isApproaching(device.getCidpu(), device.getScanInfo().getChannelId(), rssiDevice.getCombined().getMean(), rssiDevice.isCombinedReady());
                }
                else {
                    isApproaching = isApproaching(device.getCidpu(), null, rssiDevice.getCombined().getMean(), rssiDevice.isCombinedReady());
                }
            }

            // Publishes on a state change, on the first evaluation of any device, or while
            // forceUpdate is set.
            if (isApproaching != rssiDevice.isCombinedReady() || !hasNotified || forceUpdate) {
                hasNotified = true;
                rssiDevice.setCombinedReady(isApproaching);
                stateSubject.onNext(rssiDevice);
            }
        }

        return rssiDevice;
    }

    /**
     * Hysteresis: a device already approaching is held to the lower leave threshold, and one that
     * is not must exceed the approach threshold. With approach -66 and leave -68, a mean of -67
     * turns a device on only if it is already on.
     */
    public boolean isApproaching(String cidpu, ScanInfo.ChannelId channelId, float rssi, boolean isCurrentlyEnabled) {
        DeviceState deviceState = getOrCreateThresholds(cidpu);

        float threshold;
        if(channelId != null) {
            DeviceThresholds.ThresholdRange range = deviceState.getChannel(channelId).range;
            threshold = (isCurrentlyEnabled) ? range.leaveRssi : range.approachRssi;
        }
        else {
            DeviceThresholds.ThresholdRange range = deviceState.getAverage().range;
            threshold = (isCurrentlyEnabled) ? range.leaveRssi : range.approachRssi;
        }

        return (deviceState != null && rssi > threshold);
    }

    public boolean isLeaving(String cidpu, ScanInfo.ChannelId channelId, float rssi, boolean isCurrentlyEnabled) {
        DeviceState deviceState = getOrCreateThresholds(cidpu);
        // Uses the limits: leaveLimit (calibrated value - 25) while enabled, approachLimit
        // (calibrated value - 18) otherwise. Returns true when rssi is above the chosen limit.
        DeviceThresholds.ThresholdLimits range = deviceState.getChannel(channelId).limits;
        float threshold = (isCurrentlyEnabled) ? range.leaveLimit : range.approachLimit;

        return (deviceState != null && rssi > threshold);
    }

    // SETTERS AND GETTERS
    ////////////////////////

    // Approach RSSI
    public float getStartApproachRssi(String cidpu) {
        SharedPreferences settings = context.getSharedPreferences(START_APPROACH_PREF, Context.MODE_PRIVATE);
        // Returns DEFAULT_APPROACH_RSSI when no value is stored for this cidpu.
        return settings.getFloat(cidpu, DEFAULT_APPROACH_RSSI);
    }

    public void setStartApproachRssi(String cidpu, float approchingRssi) {
        SharedPreferences settings = context.getSharedPreferences(START_APPROACH_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        // apply writes asynchronously. A DeviceState already cached keeps its old thresholds until
        // reset(), because DeviceThresholds reads this value only when it is constructed.
        ed.putFloat(cidpu, approchingRssi);
        ed.apply();
    }

    /**
     * See forceUpdate: while set, every evaluation publishes.
     */
    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    // Leaving RSSI
    public float getStartLeaveRssi(String cidpu) {
        SharedPreferences settings = context.getSharedPreferences(START_LEAVE_PREF, Context.MODE_PRIVATE);
        return settings.getFloat(cidpu, DEFAULT_LEAVE_RSSI);
    }

    public void setStartLeaveRssi(String cidpu, float leavingRssi) {
        SharedPreferences settings = context.getSharedPreferences(START_LEAVE_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putFloat(cidpu, leavingRssi);
        ed.apply();
    }

    // Ponderator min
    public float getPonderatorMin(String deviceCidpu) {
        SharedPreferences settings = context.getSharedPreferences(PONDERATOR_MIN_PREF, Context.MODE_PRIVATE);
        return settings.getFloat(deviceCidpu, DEFAULT_MIN_PONDERATOR);
    }

    public void setPonderatorMin(String deviceCidpu, float ponderator) {
        SharedPreferences settings = context.getSharedPreferences(PONDERATOR_MIN_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putFloat(deviceCidpu, ponderator);
        ed.apply();
    }

    // Ponderator max
    public float getPonderatorMax(String deviceCidpu) {
        SharedPreferences settings = context.getSharedPreferences(PONDERATOR_MAX_PREF, Context.MODE_PRIVATE);
        return settings.getFloat(deviceCidpu, DEFAULT_MAX_PONDERATOR);
    }

    public void setPonderatorMax(String deviceCidpu, float ponderator) {
        SharedPreferences settings = context.getSharedPreferences(PONDERATOR_MAX_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        ed.putFloat(deviceCidpu, ponderator);
        ed.apply();
    }

    // METHODS
    ///////////

    private DeviceState getOrCreateThresholds(String cidpu) {
        // Linear search by cidpu. On a miss it builds thresholds from stored calibration and
        // caches them, so later changes to the stored values are ignored until reset().
        DeviceState thresholds = null;
        boolean found = false;
        if (deviceStates.size() > 0) {
            int i = 0;
            while (i < deviceStates.size() && found == false) {
                if (deviceStates.get(i).getCidpu().equals(cidpu)) {
                    thresholds = deviceStates.get(i);
                    found = true;
                }
                i = i + 1;
            }
        }
        if (!found) {
            CalibManager calibManager = new CalibManager(this.context, this);

            // A fresh CalibManager is used only to read stored values; a channel that was never
            // calibrated reads 0, so its thresholds reduce to the offsets alone (approach -6,
            // leave -8).
            float channel37Rssi = calibManager.getChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_37);
            float channel38Rssi = calibManager.getChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_38);
            float channel39Rssi = calibManager.getChannelRssi(cidpu, ScanInfo.ChannelId.CHANNEL_39);
            thresholds = new DeviceState(cidpu, channel37Rssi, channel38Rssi, channel39Rssi);
            deviceStates.add(thresholds);
        }

        return thresholds;
    }

    // Ponderator
    private double toLinearPower(float rssi) {
        // Computes 10^(-(rssi + 61) / 20) through exp and ln: an rssi of -61 gives 1.0, and -81
        // gives 10.0.
        return Math.exp(-(Math.log(10.0) * (rssi + 61.0f)) / 20.0);
    }
    private float linearToRssi(double linear) {
        // Inverse of toLinearPower: 10.0 maps back to -81 and 1.0 to -61.
        return (float) (-61.0 - Math.log10(linear) * 20.0);
    }
    /**
     * Uses the weights stored per device: immobile gives max (default 0.7), moving gives min
     * (default 0.3).
     */
    private float getPonderator(String cidpu) {
        if (movementManager.isImmobile()) {
            return getPonderatorMax(cidpu);
        }
        else {
            return getPonderatorMin(cidpu);
        }
    }

    // RSSI Device
    ///////////////
    private RssiDevice findOrAddRssiDevice(InBlueDevice device) {
        // Matches by the cidpu of the device last stored in each RssiDevice; processDevice then
        // replaces that device with the latest scan result.
        boolean found = false;

        RssiDevice rssiDevice = null;

        if (rssiDevices.size() > 0) {
            int i = 0;
            while (i < rssiDevices.size() && found == false) {
                if (rssiDevices.get(i).getDevice().getCidpu().equals(device.getCidpu())) {
                    rssiDevice = rssiDevices.get(i);
                    found = true;
                }
                i = i + 1;
            }
        }

        // The new device's buffers start at MIN_BUFFER_SIZE until isSlow sizes them.
        if (rssiDevice == null) {
            rssiDevice = new RssiDevice(device);
            rssiDevices.add(rssiDevice);
            LogManager.i(TAG, "New RSSIDevice added");
        }

        return rssiDevice;
    }

    /**
     * Hot subject: subscribers receive only states published after they subscribe.
     */
    public Observable<RssiDevice> getStateObservable() {
        return stateSubject;
    }

    /**
     * Carries one ScanSample per processed scan result; CalibManager filters it per device.
     */
    public Observable<IBSpLocalization.ScanSample> getScanObservable() {
        return scanSubject;
    }

    // INTERNAL CLASSES
    /////////////////////

    private class DeviceState {

        private String cidpu;
        private DeviceThresholds average;
        private DeviceThresholds channel37;
        private DeviceThresholds channel38;
        private DeviceThresholds channel39;

        /**
         * Each channel gets thresholds from its own calibrated value; the average uses their mean,
         * for example (-60 - 62 - 64) / 3 = -62.
         */
        public DeviceState(String cidpu, float channel37, float channel38, float channel39) {

            this.cidpu = cidpu;
            this.channel37 = new DeviceThresholds(cidpu, channel37);
            this.channel38 = new DeviceThresholds(cidpu, channel38);
            this.channel39 = new DeviceThresholds(cidpu, channel39);
            this.average = new DeviceThresholds(cidpu, (channel37 + channel38 + channel39) / 3.0f);
        }

        public String getCidpu() {
            return cidpu;
        }

        public DeviceThresholds getChannel(ScanInfo.ChannelId channelId) {
            if (channelId.equals(ScanInfo.ChannelId.CHANNEL_37)) {
                return channel37;
            }
            else if (channelId.equals(ScanInfo.ChannelId.CHANNEL_38)) {
                return channel38;
            }
            else {
                return channel39;
            }
        }

        public DeviceThresholds getAverage() { return average; }
    }

    private class DeviceThresholds {
        public class ThresholdRange {
            public float approachRssi;
            public float leaveRssi;

            public ThresholdRange(float approach, float leave) {
                approachRssi = approach;
                leaveRssi = leave;
            }
        }

        public class ThresholdLimits {
            public float approachLimit;
            public float leaveLimit;

            public ThresholdLimits(float approach, float leave) {
                approachLimit = approach;
                leaveLimit = leave;
            }
        }

        private ThresholdRange range;
        private ThresholdLimits limits;

        /**
         * With a calibrated value of -62 and default offsets: approach -68, leave -70,
         * approachLimit -80, leaveLimit -87. The offsets are read from preferences once, here.
         */
        public DeviceThresholds(String cidpu, float averageRssi) {
            float approach = averageRssi + getStartApproachRssi(cidpu);
            float leave = averageRssi + getStartLeaveRssi(cidpu);
            range = new ThresholdRange(approach, leave);
            limits = new ThresholdLimits(averageRssi - APPROACH_OFFSET, averageRssi - LEAVE_OFFSET);
        }

        public ThresholdRange getRange() {
            return range;
        }

        public ThresholdLimits getLimits() { return limits; }
    }

    /**
     * Smoothing buffers and slow-channel sizing for one device: a combined buffer plus one buffer
     * for each of channels 37, 38 and 39.
     */
    public class RssiDevice {

        private InBlueDevice device;
        private MeanRingBuffer combined;
        private MeanRingBuffer slow37;
        private MeanRingBuffer slow38;
        private MeanRingBuffer slow39;
        private BufferState buffer;

        public RssiDevice(InBlueDevice device) {

            this.device = device;
            // All four buffers start with capacity 4; isSlow may later replace them with buffers
            // of the computed size.
            this.combined = new MeanRingBuffer(MIN_BUFFER_SIZE);
            this.slow37 = new MeanRingBuffer(MIN_BUFFER_SIZE);
            this.slow38 = new MeanRingBuffer(MIN_BUFFER_SIZE);
            this.slow39 = new MeanRingBuffer(MIN_BUFFER_SIZE);
            this.buffer = new BufferState();

        }

        /**
         * Any channel other than 37 or 38 maps to slow39.
         */
        public MeanRingBuffer getChannelRssi(ScanInfo.ChannelId channelId) {
            if (channelId.equals(ScanInfo.ChannelId.CHANNEL_37)) {
                return slow37;
            }
            else if (channelId.equals(ScanInfo.ChannelId.CHANNEL_38)) {
                return slow38;
            }
            else {
                return slow39;
            }
        }

        public BufferState getBuffer() {
            return buffer;
        }

        public void setDevice(InBlueDevice device) {
            this.device = device;
        }

        public void setChannelReady(ScanInfo.ChannelId channelId, boolean ready) {
            getChannelRssi(channelId).setEnabled(ready);
        }

        public void setCombinedReady(boolean ready) {
            this.combined.setEnabled(ready);
        }

        public void addCombinedSample(float rssi) {
            getCombined().fill(rssi);
        }

        // Returns true if the selected channel is a slow channel
        public boolean isSlow() {
            //only compute buffers sizes once, when buffers are filled
            if (buffer.getSize() == 0 && slow37.isFilled() && slow38.isFilled() && slow39.isFilled()) {

                // This block runs at most once per device: only while the size is still 0 and all
                // three channel buffers are filled. Afterwards the size is at least 4, so it never
                // repeats. Before it runs, isSlow returns false.
                float advertisingDelay = getAdvertisingDelay();

                //calculate initial buffer size estimation
                LogManager.i(TAG, "advertisingDelay: " + advertisingDelay);
                // For example, a 50 ms delay gives 2000 / 100 = 20, which the cap below reduces to
                // 10.
                buffer.setSize(roundValue(ADV_DELAY_NUMERATOR / (DEFAULT_FACTOR * advertisingDelay)));

                LogManager.i(TAG, "mBufferSize: " + buffer.getSize());
                //resize buffer to a valid size
                if (buffer.getSize() > MAX_BUFFER_SIZE) {
                    buffer.setSize(MAX_BUFFER_SIZE);
                }
                LogManager.i(TAG, "mBufferSize resized: " + buffer.getSize());
                //check if it is a slow channel
                boolean slow = false;
                // A short delay estimate is not slow. For example, a 300 ms delay gives 3.33,
                // which rounds to 3 and is raised to 4.
                if (buffer.getSize() <= MIN_BUFFER_SIZE) {
                    buffer.setSize(MIN_BUFFER_SIZE);
                    slow = false;
                }
                else {
                    // period between the channels' earliest and latest advertising dates
                    Date channelFirstAdv = getEarliestTime();
                    Date channelLastAdv = getLatestTime();
                    // Spread in milliseconds between the least and the most recent channel
                    // updates.
                    float channelPeriod = (channelLastAdv.getTime() - channelFirstAdv.getTime());
                    LogManager.i(TAG, "channelPeriod: " + channelPeriod);
                    LogManager.i(TAG, "channelPeriod >? " + (buffer.getSize() * advertisingDelay * 2 * 1.5));

                    //if channel hasn't advertised within an accepted period, nor reassembled a complete buffer
                    if ((buffer.getSize() * advertisingDelay * 2 * 1.5) < channelPeriod) {
                        // Slow when the spread exceeds size × delay × 3. For example, size 10 at
                        // 50 ms allows 1500 ms, so a spread of 2000 ms is slow.
                        slow = true;
                    }
                    else {
                        // Re-estimates the size from the spread. For example, 900 ms / (2 × 50 ×
                        // 1.5) = 6, which lies strictly between 4 and 10, so the size becomes 6
                        // and the device counts as slow.
                        int tempValue = (int) (channelPeriod / (DEFAULT_FACTOR * advertisingDelay * 1.5));
                        tempValue = roundValue(tempValue);
                        LogManager.i(TAG, "tempValue: " + tempValue);

                        //Slow if tempValue in min-max range
                        if (tempValue > MIN_BUFFER_SIZE && tempValue < MAX_BUFFER_SIZE) {
                            buffer.setSize(tempValue);
                            LogManager.i(TAG, "new mBufferSize: " + buffer.getSize());
                            slow = true;
                        }
                        else {
                            slow = false;
                        }
                    }
                    LogManager.i(TAG, "isSlow?: " + slow);
                }

                buffer.setSlow(slow);
                //re-create buffers to match the newly calculated sizes
                combined = new MeanRingBuffer(buffer.getSize());
                slow37 = new MeanRingBuffer(buffer.getSize());
                slow38 = new MeanRingBuffer(buffer.getSize());
                slow39 = new MeanRingBuffer(buffer.getSize());
            }

            // Returns the flag stored once sizing has run; it is false before that.
            return buffer.isSlow();
        }

        // UTILITIES
        /////////////

        private int roundValue(float initialValue) {
            // Rounds to hundredths, then the long division drops the fraction: 3.33 becomes 3, and
            // 9.999 becomes 10.
            return (int) (Math.round(initialValue * 100) / 100);
        }

        public float getAdvertisingDelay() {
            // Average spacing in milliseconds between combined samples. For example, a 400 ms span
            // over capacity 4 gives 100 ms.
            return (combined.getLatestTime().getTime() - combined.getOldestTime().getTime()) / combined.getCapacity();
        }

        public Date getEarliestTime() {
            MeanRingBuffer first;

            // Picks the channel buffer whose latest sample is the oldest of the three.
            if (slow37.getLatestTime().before(slow38.getLatestTime())) {
                if (slow37.getLatestTime().before(slow39.getLatestTime())) {
                    first =  slow37;
                }
                else {
                    first =  slow39;
                }
            }
            else {
                if (slow38.getLatestTime().before(slow39.getLatestTime())) {
                    first =  slow38;
                }
                else {
                    first =  slow39;
                }
            }

            return first.getLatestTime();
        }

        public Date getLatestTime() {
            MeanRingBuffer first;

            // Picks the channel buffer whose latest sample is the newest of the three.
            if (slow37.getLatestTime().before(slow38.getLatestTime())) {
                if (slow38.getLatestTime().before(slow39.getLatestTime())) {
                    first =  slow39;
                }
                else {
                    first =  slow38;
                }
            }
            else {
                if (slow37.getLatestTime().before(slow39.getLatestTime())) {
                    first =  slow39;
                }
                else {
                    first =  slow37;
                }
            }

            return first.getLatestTime();
        }

        // Getters
        //////////

        public MeanRingBuffer getCombined() {
            return combined;
        }

        public InBlueDevice getDevice() {
            return device;
        }

        public boolean isCombinedReady() {
            return combined.isEnabled();
        }

        public boolean isChannelReady(ScanInfo.ChannelId channelId) {
            return getChannelRssi(channelId).isEnabled();
        }

        public class BufferState {
            /**
             * A size of 0 marks the buffers as not yet sized by isSlow.
             */
            private int size = 0;
            private boolean slow = false;

            public int getSize() {
                return size;
            }

            public void setSize(int size) {
                this.size = size;
            }

            public void setSlow(boolean slow) {
                this.slow = slow;
            }

            public boolean isSlow() {
                return slow;
            }
        }
    }
}
