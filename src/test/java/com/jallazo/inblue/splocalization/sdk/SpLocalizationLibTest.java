package com.jallazo.inblue.splocalization.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLibListener;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueDevice;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.hosts.TeeKeyStore;
import com.jallazo.inblue.hosts.VehicleStandIn;
import com.jallazo.inblue.hosts.VirtualKey;
import com.jallazo.inblue.splocalization.sdk.inblue.buffer.LocationManager2;
import com.jallazo.inblue.splocalization.sdk.inblue.buffer.MeanRingBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Inside or outside the vehicle, from the RSSI of its advertising (a vehicle stand-in, -50 dBm on
 * antenna 1) and the phone's motion (accelerometer events).
 */
@RunWith(RobolectricTestRunner.class)
public class SpLocalizationLibTest {

    private static final String CIDPU = "0A1B2C3D4E5F60718293A4B5C6D7E8F90A1B2C3D4E5F60718293A4B5C6D7E8F9";

    private final List<LocDevice> positions = new CopyOnWriteArrayList<>();
    private Context context;
    private SensorManager sensors;
    private InBlueComLib comLib;
    private VehicleStandIn vehicle;
    private SpLocalizationLib localization;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        VirtualKey key = new VirtualKey(CIDPU, new byte[16]);
        vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key);
        comLib = new InBlueComLib(context, new NoComEvents(), new TeeKeyStore(key));
        localization = new SpLocalizationLib(context, new SpLocalizationLibListener() {
            @Override
            public void onNewPosition(LocDevice position) {
                positions.add(position);
            }

            @Override
            public void onError(SpLocalizationLib.Error error) {
            }

            @Override
            public void onCalibrationEvent(String cidpu, SpLocalizationLib.CalibrationEvent event) {
            }
        }, comLib, SpLocalizationLib.AlgorithmType.INBLUE);
        comLib.setScanFilter("VAL001FR", new ArrayList<>(Collections.singletonList(CIDPU)));
        comLib.startScan();
        localization.start(CIDPU, true);
    }

    @After
    public void tearDown() {
        comLib.finalize(context);
    }

    @Test
    public void insideWhileStillNearTheVehicleOutsideOnceMoving() throws Exception {
        // Not calibrated, so the thresholds are the offsets: in above -53.5 dBm, out below -54.
        localization.setSettings(CIDPU, new LocSettings(-53.5f, -54f, 0.3f, 0.7f));
        accelerometer(0f, 0f, 9.8f); // still: the RSSI is weighted by the max ponderator, -51.5 dBm

        assertPosition(LocDevice.SpPosition.INSIDE);

        // Stillness holds for 7 events before a movement counts.
        Thread.sleep(110);
        for (int i = 0; i < 7; i++) {
            accelerometer(0f, 0f, 9.8f);
        }
        Thread.sleep(110);
        accelerometer(4f, 3f, 12f); // moving: the min ponderator gives -55.2 dBm
        assertPosition(LocDevice.SpPosition.OUT_OF_ZONE);
    }

    @Test
    public void settingsMoveTheThresholds() {
        accelerometer(0f, 0f, 9.8f);
        assertPosition(LocDevice.SpPosition.OUT_OF_ZONE); // -50 dBm is below the default -6 dBm approach

        localization.setSettings(CIDPU, new LocSettings(-60f, -62f, 0.3f, 0.7f));
        assertPosition(LocDevice.SpPosition.INSIDE);
        assertEquals(-60f, localization.getSettings(CIDPU).getApproachOffset(), 0f);
    }

    @Test
    public void ringBufferAveragesOnlyOnceFilledAndCombinesBothAntennas() {
        MeanRingBuffer buffer = new MeanRingBuffer(2);
        buffer.update(ScanInfo.AntennaId.ANTENNA_1, -60f, 1f);
        assertEquals("not filled yet", 0f, buffer.getMean(), 0f);
        buffer.update(ScanInfo.AntennaId.ANTENNA_2, -60f, 1f);
        // two antennas at -60 dBm: sqrt(2) times the power, about -58.5 dBm; the first sample had
        // only antenna 1 (-60 dBm)
        assertEquals(-58.5f, buffer.getLatestValue(), 0.1f);
        assertEquals(-59.25f, buffer.getMean(), 0.1f);

        buffer.update(ScanInfo.AntennaId.ANTENNA_1, 0f, 1f); // not a reading: dropped
        assertEquals(-58.5f, buffer.getLatestValue(), 0.1f);
        buffer.update(ScanInfo.AntennaId.ANTENNA_1, -60f, 0.5f); // half the power: 3 dB less
        assertEquals(-61.5f, buffer.getLatestValue(), 0.1f);
    }

    @Test
    public void channelTimesSpanFromTheOldestToTheNewestChannel() throws Exception {
        LocationManager2.RssiDevice device = new LocationManager2(context, null).new RssiDevice(null);
        for (ScanInfo.ChannelId channel : new ScanInfo.ChannelId[]{
                ScanInfo.ChannelId.CHANNEL_37, ScanInfo.ChannelId.CHANNEL_38, ScanInfo.ChannelId.CHANNEL_39}) {
            Thread.sleep(10);
            while (!device.getChannelRssi(channel).isFilled()) {
                device.getChannelRssi(channel).update(ScanInfo.AntennaId.ANTENNA_1, -60f, 1f);
            }
        }

        assertEquals(device.getChannelRssi(ScanInfo.ChannelId.CHANNEL_37).getLatestTime(), device.getEarliestTime());
        assertEquals(device.getChannelRssi(ScanInfo.ChannelId.CHANNEL_39).getLatestTime(), device.getLatestTime());
    }

    /**
     * Advertises until the last reported position is the one expected (the first report comes
     * once the 4-sample buffer is filled), for at most five seconds.
     */
    private void assertPosition(LocDevice.SpPosition expected) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!expected.equals(lastPosition()) && System.currentTimeMillis() < deadline) {
            vehicle.advertise();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertEquals(expected, lastPosition());
    }

    private LocDevice.SpPosition lastPosition() {
        return positions.isEmpty() ? null : positions.get(positions.size() - 1).getSpPosition();
    }

    private void accelerometer(float x, float y, float z) {
        SensorEvent event = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                new float[]{x, y, z}).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    private static final class NoComEvents implements InBlueComLibListener {
        @Override
        public void onConnectionEvent(InBlueConnection connection) {
        }

        @Override
        public void onPairingEvent(InBlueConnection connection, String name, InBlueComLib.PairingEvent event) {
        }

        @Override
        public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId id, byte[] data) {
        }

        @Override
        public void onDeviceStatusEvent(InBlueDevice device) {
        }

        @Override
        public void onScanEvent(InBlueDevice device) {
        }

        @Override
        public void onError(InBlueComLib.Error error) {
        }
    }
}
