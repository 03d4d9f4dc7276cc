package com.jallazo.inblue.communication.vehicle.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jallazo.inblue.hosts.TeeKeyStore;
import com.jallazo.inblue.hosts.VehicleStandIn;
import com.jallazo.inblue.hosts.VirtualKey;
import com.jallazo.inblue.sdk.vehiclemanager.access.challenge.CommandType;
import com.jallazo.inblue.sdk.vehiclemanager.response.InsyncMessage;
import com.jallazo.inblue.sdk.vehiclemanager.response.ResultResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The vehicle SDK's BLE jobs through InBlueComLib, against vehicle stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class InBlueComLibTest {

    static final String CIDPU_2 = cidpu(0x22);
    static final String CIDPU_3 = cidpu(0x33);
    static final String CIDPU_4 = cidpu(0x44);

    private Context context;
    private InBlueComLib comLib;
    private final ComLibEvents events = new ComLibEvents();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        if (comLib != null) {
            comLib.finalize(context);
        }
    }

    static String cidpu(int seed) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            hex.append(String.format("%02X", (seed + 7 * i) & 0xFF));
        }
        return hex.toString();
    }

    static VirtualKey key(String cidpu) {
        return new VirtualKey(cidpu, cidpu.substring(0, 16).getBytes());
    }

    private void startComLib(VirtualKey... phoneKeys) {
        comLib = new InBlueComLib(context, events, new TeeKeyStore(phoneKeys));
        ArrayList<String> cidpus = new ArrayList<>();
        for (VirtualKey key : phoneKeys) {
            cidpus.add(key.getCidpu());
        }
        comLib.setScanFilter("VAL001FR", cidpus);
        comLib.startScan();
    }

    @Test
    public void scanFindsAndParsesProtocol2And3Vehicles() {
        VehicleStandIn v2 = new VehicleStandIn(context, "AA:00:00:00:00:02", 2, key(CIDPU_2));
        VehicleStandIn v3 = new VehicleStandIn(context, "AA:00:00:00:00:03", 3, key(CIDPU_3));
        startComLib(key(CIDPU_2), key(CIDPU_3));

        InBlueDevice found2 = events.scannedDevice(CIDPU_2, v2);
        assertEquals("AA:00:00:00:00:02", found2.getMacAddress());
        assertEquals(2, found2.getScanInfo().getVersion());
        assertTrue(found2.getScanInfo().getMode().isRKE());
        assertTrue(found2.getScanInfo().isLocked());
        InBlueDevice found3 = events.scannedDevice(CIDPU_3, v3);
        assertEquals("AA:00:00:00:00:03", found3.getMacAddress());
        assertEquals(3, found3.getScanInfo().getVersion());
        assertTrue(found3.getScanInfo().getMode().isRKE());
        assertTrue(found3.getScanInfo().isLocked());
        assertFalse(found3.getScanInfo().isAnyDoorOpened());
        assertEquals(1, found3.getScanInfo().getOemId());
        assertEquals(ScanInfo.AntennaId.ANTENNA_1, found3.getScanInfo().getAntennaId());
        assertEquals(ScanInfo.ChannelId.CHANNEL_37, found3.getScanInfo().getChannelId());
    }

    @Test
    public void truncatedAdvertisementIsSkippedWithoutCrashing() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
            startComLib(key(CIDPU_4));
            // a nearby advertisement cut short: flags, then a manufacturer field (id 0x01EE) that claims 27 bytes, 4 left
            byte[] cut = {2, 0x01, 0x06, 27, (byte) 0xFF, (byte) 0xEE, 0x01, 0x04, (byte) 0xC0};
            ScanResult truncated = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:00:00:00:00:09"),
                    ScanRecord.parseFromBytes(cut), -50, 0);
            ShadowBluetoothLeScanner scanner = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, truncated);
            }

            assertEquals("AA:00:00:00:00:04", events.scannedDevice(CIDPU_4, vehicle).getMacAddress());
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private InBlueConnection connect(VehicleStandIn vehicle, String cidpu, byte command) {
        InBlueDevice device = events.scannedDevice(cidpu, vehicle);
        InBlueConnection connection = comLib.connect(InBlueComLib.ApplicationId.ACCESS, device,
                InBlueComLib.CommunicationType.BLE, new byte[]{command});
        assertNotNull(connection);
        return connection;
    }

    @Test
    public void connectReportsConnectingThenConnected() {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));

        InBlueConnection connection = connect(vehicle, CIDPU_4, (byte) 0);

        ComLibEvents.await(() -> events.statuses.contains(InBlueComLib.ConnectionStatus.CONNECTED));
        assertEquals(Arrays.asList(InBlueComLib.ConnectionStatus.CONNECTING, InBlueComLib.ConnectionStatus.CONNECTED),
                events.statuses().subList(0, 2));
        assertEquals(CIDPU_4, connection.getDevice().getCidpu());
    }

    @Test
    public void handshakeAuthenticatesWithEachProtocol() {
        VehicleStandIn[] vehicles = {
                new VehicleStandIn(context, "AA:00:00:00:00:02", 2, key(CIDPU_2)),
                new VehicleStandIn(context, "AA:00:00:00:00:03", 3, key(CIDPU_3)),
                new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4))};
        String[] cidpus = {CIDPU_2, CIDPU_3, CIDPU_4};
        startComLib(key(CIDPU_2), key(CIDPU_3), key(CIDPU_4));

        for (int i = 0; i < vehicles.length; i++) {
            InBlueConnection connection = connect(vehicles[i], cidpus[i], (byte) 0);
            ComLibEvents.await(() -> connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED);
            comLib.disconnect(connection);
            ComLibEvents.await(() -> connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.DISCONNECTED);
        }
        assertTrue(events.errors.toString(), events.errors.isEmpty());
    }

    @Test
    public void commandGetsItsResult() throws Exception {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));

        connect(vehicle, CIDPU_4, CommandType.UNLOCK.getCode());

        ComLibEvents.await(() -> !events.data.isEmpty());
        assertEquals(InBlueComLib.ApplicationId.ACCESS, events.dataIds.get(0));
        assertEquals(ResultResponse.ResultCode.OK, new ResultResponse(events.data.get(0)).getResultCode());
        assertFalse(vehicle.isLocked());
    }

    @Test
    public void statusAndApplicationDataReachTheListener() throws Exception {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));
        connect(vehicle, CIDPU_4, CommandType.LOCK.getCode());
        ComLibEvents.await(() -> events.data.size() == 2);

        vehicle.sendAppData(InBlueComLib.ApplicationId.LOCALIZATION, new byte[]{0x11, 0x22});

        assertTrue(new InsyncMessage(events.data.get(1)).isLocked());
        ComLibEvents.await(() -> events.data.size() == 3);
        assertEquals(InBlueComLib.ApplicationId.LOCALIZATION, events.dataIds.get(2));
        assertArrayEquals(new byte[]{0x11, 0x22}, events.data.get(2));
    }

    @Test
    public void disconnectReportsDisconnectedStatus() {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));
        InBlueConnection connection = connect(vehicle, CIDPU_4, (byte) 0);
        ComLibEvents.await(() -> connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED);

        comLib.disconnect(connection);

        ComLibEvents.await(() -> events.statuses.contains(InBlueComLib.ConnectionStatus.DISCONNECTED));
        assertEquals(InBlueComLib.ConnectionStatus.DISCONNECTED, connection.getConnectionStatus());
        assertTrue(events.errors.toString(), events.errors.isEmpty());
    }

    @Test
    public void disconnectWithAReasonAlsoEndsTheLink() {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));
        InBlueConnection connection = connect(vehicle, CIDPU_4, (byte) 0);
        ComLibEvents.await(() -> connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED);

        comLib.disconnect(connection, 0x13);

        ComLibEvents.await(() -> events.statuses.contains(InBlueComLib.ConnectionStatus.DISCONNECTED));
        assertEquals(InBlueComLib.ConnectionStatus.DISCONNECTED, connection.getConnectionStatus());
    }

    @Test
    public void longMessagesAreSegmentedBothWays() {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));
        InBlueConnection connection = connect(vehicle, CIDPU_4, (byte) 0);
        ComLibEvents.await(() -> events.data.size() == 2);
        byte[] toVehicle = new byte[400];
        byte[] toPhone = new byte[300];
        for (int i = 0; i < toVehicle.length; i++) {
            toVehicle[i] = (byte) i;
        }
        for (int i = 0; i < toPhone.length; i++) {
            toPhone[i] = (byte) (3 * i);
        }

        comLib.send(InBlueComLib.ApplicationId.ACCESS, connection, toVehicle);
        vehicle.sendAppData(InBlueComLib.ApplicationId.ACCESS, toPhone);

        ComLibEvents.await(() -> vehicle.receivedAppData().size() == 1 && events.data.size() == 3);
        assertArrayEquals(toVehicle, vehicle.receivedAppData().get(0));
        assertArrayEquals(toPhone, events.data.get(2));
    }

    @Test
    public void responseWithAnotherKeyIsRefusedInEachProtocol() {
        VehicleStandIn[] vehicles = {
                new VehicleStandIn(context, "AA:00:00:00:00:02", 2, key(CIDPU_2)),
                new VehicleStandIn(context, "AA:00:00:00:00:03", 3, key(CIDPU_3)),
                new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4))};
        String[] cidpus = {CIDPU_2, CIDPU_3, CIDPU_4};
        startComLib(new VirtualKey(CIDPU_2, new byte[16]), new VirtualKey(CIDPU_3, new byte[16]),
                new VirtualKey(CIDPU_4, new byte[16]));

        for (int i = 0; i < vehicles.length; i++) {
            InBlueConnection connection = connect(vehicles[i], cidpus[i], CommandType.LOCK.getCode());
            ComLibEvents.await(() -> connection.getConnectionStatus() == InBlueComLib.ConnectionStatus.DISCONNECTED
                    && events.statuses.contains(InBlueComLib.ConnectionStatus.AUTHENTICATING));
            events.statuses.clear();
        }
        assertEquals(Collections.nCopies(3, InBlueComLib.Error.CONNECTION_INTERRUPTED), events.errors);
        assertTrue(events.data.isEmpty());
    }

    @Test
    public void vehicleThatDoesNotAnswerTimesOut() {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));
        InBlueDevice device = events.scannedDevice(CIDPU_4, vehicle);
        vehicle.leave();

        comLib.connect(InBlueComLib.ApplicationId.ACCESS, device, InBlueComLib.CommunicationType.BLE, new byte[]{0});
        ComLibEvents.await(() -> events.statuses.contains(InBlueComLib.ConnectionStatus.CONNECTING));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        assertEquals(Collections.singletonList(InBlueComLib.Error.TIMEOUT_OCCURRED), events.errors);
        assertFalse(events.statuses.contains(InBlueComLib.ConnectionStatus.CONNECTED));
    }

    @Test
    public void secondConnectWhileConnectedIsRefusedAsBusy() {
        VehicleStandIn vehicle = new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4));
        startComLib(key(CIDPU_4));
        InBlueConnection first = connect(vehicle, CIDPU_4, (byte) 0);
        ComLibEvents.await(() -> first.getConnectionStatus() == InBlueComLib.ConnectionStatus.AUTHENTICATED);

        InBlueConnection second = comLib.connect(InBlueComLib.ApplicationId.ACCESS, first.getDevice(),
                InBlueComLib.CommunicationType.BLE, new byte[]{0});

        assertSame(first, second);
        assertEquals(Collections.singletonList(InBlueComLib.Error.CONNECTION_BUSY), events.errors);
    }

    /** The phone's Bluetooth stack asks for the vehicle's PIN; the vehicle refuses the PIN given, so the bond ends. */
    private void refuseThePin(String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        context.sendOrderedBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN), null);
        ComLibEvents.await(() -> shadowOf(device).getPin() != null);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
    }

    @Test
    public void refusedPinEndsThePairingAsFailedInEachProtocol() {
        VehicleStandIn[] vehicles = {
                new VehicleStandIn(context, "AA:00:00:00:00:03", 3, key(CIDPU_3)),
                new VehicleStandIn(context, "AA:00:00:00:00:04", 4, key(CIDPU_4))};
        String[] cidpus = {CIDPU_3, CIDPU_4};
        startComLib(key(CIDPU_3), key(CIDPU_4));

        for (int i = 0; i < vehicles.length; i++) {
            InBlueDevice device = events.scannedDevice(cidpus[i], vehicles[i]);
            comLib.pair(device, InBlueComLib.CommunicationType.BLE, "1234");
            ComLibEvents.await(() -> events.statuses.contains(InBlueComLib.ConnectionStatus.CONNECTED));
            events.statuses.clear();
            int reports = i + 1;
            refuseThePin(device.getMacAddress());
            ComLibEvents.await(() -> events.pairings.size() + events.errors.size() >= reports);
        }
        assertEquals(Collections.nCopies(2, InBlueComLib.PairingEvent.FAILED), events.pairings);
        assertTrue(events.errors.toString(), events.errors.isEmpty());
    }
}
