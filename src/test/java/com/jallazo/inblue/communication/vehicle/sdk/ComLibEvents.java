package com.jallazo.inblue.communication.vehicle.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jallazo.inblue.hosts.VehicleStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Records what InBlueComLib reports to its listeners. Scan events come on scanner threads,
 * connection events and data on the main looper, which {@link #await} runs.
 */
final class ComLibEvents implements InBlueComLibListener {

    final List<InBlueDevice> scanned = new CopyOnWriteArrayList<>();
    final List<InBlueComLib.ConnectionStatus> statuses = new CopyOnWriteArrayList<>();
    final List<InBlueComLib.ApplicationId> dataIds = new CopyOnWriteArrayList<>();
    final List<byte[]> data = new CopyOnWriteArrayList<>();
    final List<InBlueComLib.Error> errors = new CopyOnWriteArrayList<>();
    final List<InBlueComLib.PairingEvent> pairings = new CopyOnWriteArrayList<>();

    @Override
    public void onScanEvent(InBlueDevice device) {
        scanned.add(device);
    }

    @Override
    public void onDeviceStatusEvent(InBlueDevice device) {
    }

    @Override
    public void onConnectionEvent(InBlueConnection connection) {
        statuses.add(connection.getConnectionStatus());
    }

    @Override
    public void onPairingEvent(InBlueConnection connection, String deviceName, InBlueComLib.PairingEvent pairingEvent) {
        pairings.add(pairingEvent);
    }

    @Override
    public void onDataReceived(InBlueConnection connection, InBlueComLib.ApplicationId applicationId, byte[] bytes) {
        dataIds.add(applicationId);
        data.add(bytes);
    }

    @Override
    public void onError(InBlueComLib.Error error) {
        errors.add(error);
    }

    /** The device found for that vehicle, which advertises again and again, as vehicles do, until it is found. */
    InBlueDevice scannedDevice(String cidpu, VehicleStandIn vehicle) {
        await(() -> {
            if (find(cidpu) == null) {
                vehicle.advertise();
            }
            return find(cidpu) != null;
        });
        return find(cidpu);
    }

    private InBlueDevice find(String cidpu) {
        for (InBlueDevice device : scanned) {
            if (device.getCidpu().equals(cidpu)) {
                return device;
            }
        }
        return null;
    }

    List<InBlueComLib.ConnectionStatus> statuses() {
        return new ArrayList<>(statuses);
    }

    /**
     * Runs the main looper until the condition holds, for at most five seconds.
     */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
