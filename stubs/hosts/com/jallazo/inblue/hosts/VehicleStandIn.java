// Stand-in (test host): a vehicle's BLE transceiver, driven through Robolectric's Bluetooth shadows.
package com.jallazo.inblue.hosts;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.ble.GattUuids;
import com.jallazo.inblue.sdk.vehiclemanager.access.challenge.CommandType;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a vehicle's BLE transceiver, driven through Robolectric's Bluetooth shadows. It
 * advertises its crypted id and encrypted status in the manufacturer data (protocol 2, 3 or 4),
 * accepts GATT connections on the vehicle service, and on the vehicle side of the handshake sends
 * a challenge for the phone's derivation parameters and checks the response with the virtual key
 * it is given. A right response gets the command's result (and for protocol 4 the status message);
 * a wrong one drops the link. Protocols 3 and 4 use the segmented transport, protocol 4 also the
 * application id byte and message types of the session layer. Lock and unlock are carried out for
 * protocol 4 only.
 */
public final class VehicleStandIn {

    private static final int MANUFACTURER_ID = 0x01EE;
    private static final byte[] CRYPTED_ID_SUFFIX = {(byte) 0xbc, 0x14, 0x53, 0x56, (byte) 0xba, (byte) 0xfe, 0x00, 0x28};
    private static final byte OEM_MIB = 1;

    private final String address;
    private final int version;
    private final VirtualKey key;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SecureRandom random = new SecureRandom();
    private final List<byte[]> received = new ArrayList<>();

    private boolean inRange = true;
    private boolean locked = true;

    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean linked;
    private int mtu;
    private byte[] incoming;
    private int incomingSize;
    private byte[] derivation;
    private byte[] challenge;
    private byte[] challengeMac;
    private boolean authenticated;

    /**
     * @param address the vehicle's Bluetooth address
     * @param version advertising and connection protocol: 2, 3 or 4
     * @param key     the virtual key the vehicle checks responses with
     */
    public VehicleStandIn(Context context, String address, int version, VirtualKey key) {
        this.address = address;
        this.version = version;
        this.key = key;
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setGattConnectionInterceptor(this::accept);
    }

    /**
     * Sends one advertisement to every running scan whose filters it passes.
     */
    public void advertise() {
        byte[] data = advertisingData();
        byte[] record = ByteBuffer.allocate(3 + 4 + data.length)
                .put(new byte[]{2, 0x01, 0x06})
                .put((byte) (3 + data.length)).put((byte) 0xFF)
                .put((byte) (MANUFACTURER_ID & 0xFF)).put((byte) (MANUFACTURER_ID >> 8))
                .put(data).array();
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = Shadow.extract(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            if (scan.scanCallback() != null && passes(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /**
     * The manufacturer data of a fresh advertisement: header, random, crypted id and, from
     * protocol 3 on, the encrypted status (and in protocol 4 the OEM id in clear).
     */
    public byte[] advertisingData() {
        byte[] cidpuKey = Arrays.copyOf(hex(key.getCidpu()), 16);
        byte body = (byte) ((locked ? 0x05 : 0x00) | 0x0A); // lock and trunk lock, doors and trunk closed
        if (version == 2) {
            byte[] data = new byte[21];
            data[0] = 2;
            data[1] = 0x01; // antenna 1, RKE mode
            data[4] = body;
            byte[] rand = randomBytes(9);
            byte[] block = new byte[16];
            System.arraycopy(rand, 0, block, 0, 9);
            for (int i = 0; i < 7; i++) {
                block[9 + i] = (byte) ~rand[i];
            }
            System.arraycopy(rand, 0, data, 5, 9);
            System.arraycopy(aes(Cipher.ENCRYPT_MODE, cidpuKey, block), 2, data, 14, 7);
            return data;
        }
        byte[] data = new byte[34];
        data[0] = (byte) version;
        data[1] = (byte) 0xC0; // antenna 1 (sent inverted), channel 37
        data[4] = 0x00; // RKE mode
        byte[] rand = randomBytes(8);
        System.arraycopy(rand, 0, data, 5, 8);
        byte[] block = ByteBuffer.allocate(16).put(rand).put(CRYPTED_ID_SUFFIX).array();
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, cidpuKey, block), 2, data, 13, 4);
        byte[] status = randomBytes(16);
        status[4] = body;
        status[5] = version == 3 ? OEM_MIB : (byte) 0x80; // protocol 3: OEM id; 4: key fixed
        status[6] = (byte) 0x80; // protocol 3: key fixed
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, cidpuKey, status), 0, data, 17, 16);
        data[33] = OEM_MIB;
        return data;
    }

    /**
     * The vehicle drives off: connection requests are no longer answered.
     */
    public void leave() {
        inRange = false;
    }

    public boolean isLocked() {
        return locked;
    }

    /**
     * Sends application data to the connected phone.
     */
    public void sendAppData(InBlueComLib.ApplicationId applicationId, byte[] data) {
        send(version == 4 ? concat(new byte[]{applicationId.toByte(), 0x04}, data) : data);
    }

    /**
     * Application data received from the phone after the handshake, payloads only.
     */
    public List<byte[]> receivedAppData() {
        return received;
    }

    private void accept(BluetoothGatt newGatt) {
        if (!inRange) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = Shadow.extract(newGatt);
        gatt = newGatt;
        phone = shadowGatt.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(GattUuids.SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(GattUuids.WRITE_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(GattUuids.READ_CHARACTERISTIC_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattUuids.DESCRIPTOR_UUID),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        shadowGatt.setGattCallback(new Relay());
        main.post(() -> {
            resetLink();
            linked = true;
            shadowGatt.notifyConnection(address);
        });
    }

    private void resetLink() {
        mtu = 23;
        incoming = null;
        derivation = new byte[32];
        challenge = null;
        authenticated = false;
    }

    /**
     * A write from the phone; protocols 3 and 4 reassemble segmented messages (4-byte length in
     * front of the first segment, which fills the MTU).
     */
    private void receive(byte[] packet) {
        if (version == 2) {
            onMessage(packet);
            return;
        }
        if (incoming == null) {
            if (packet.length < mtu - 3) {
                onMessage(packet);
                return;
            }
            incoming = new byte[ByteBuffer.wrap(packet, 0, 4).getInt()];
            incomingSize = 0;
            packet = Arrays.copyOfRange(packet, 4, packet.length);
        }
        int length = Math.min(packet.length, incoming.length - incomingSize);
        System.arraycopy(packet, 0, incoming, incomingSize, length);
        incomingSize += length;
        if (incomingSize == incoming.length) {
            byte[] message = incoming;
            incoming = null;
            onMessage(message);
        }
    }

    private void onMessage(byte[] message) {
        if (authenticated) {
            received.add(version == 4 ? Arrays.copyOfRange(message, 2, message.length) : message);
        } else if (version == 2) {
            if (message[2] == 1 || message[2] == 2) { // derivation parameters, two halves
                System.arraycopy(message, 3, derivation, message[2] == 1 ? 0 : 16, 16);
            }
            if (message[2] == 2) {
                challenge = randomBytes(16);
                byte type = (byte) random.nextInt();
                send(concat(new byte[]{type, (byte) (type + 1), 3}, concat(challenge, new byte[1])));
            } else if (message[2] == 4) {
                check(Arrays.copyOfRange(message, 3, 19));
            }
        } else if (version == 3) {
            if (message[0] == 0x01) {
                derivation = Arrays.copyOfRange(message, 1, 33);
                challenge = randomBytes(16);
                send(concat(new byte[]{0x02}, challenge));
            } else if (message[0] == 0x03) {
                check(Arrays.copyOfRange(message, 1, 17));
            }
        } else if (message[1] == 0x01) {
            derivation = Arrays.copyOfRange(message, 4, 68);
            challenge = randomBytes(16);
            challengeMac = randomBytes(2);
            send(concat(new byte[]{message[0], 0x02, message[2]}, concat(challenge, challengeMac)));
        } else if (message[1] == 0x03 && Arrays.equals(challengeMac, Arrays.copyOfRange(message, message.length - 2, message.length))) {
            check(Arrays.copyOfRange(message, 2, 18));
        } else {
            refuse();
        }
    }

    private void check(byte[] response) {
        byte command = response[0];
        if (challenge == null || !Arrays.equals(response, key.respond(derivation, challenge, command))) {
            refuse();
            return;
        }
        authenticated = true;
        if (version == 4 && command == CommandType.LOCK.getCode()) {
            locked = true;
        } else if (version == 4 && command == CommandType.UNLOCK.getCode()) {
            locked = false;
        }
        if (version == 2) {
            send(new byte[]{0, 0, 0x05, 0x00, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}); // result packet, OK
        } else if (version == 3) {
            send(new byte[]{0x04, 0x00}); // result message, OK
        } else {
            sendAppData(InBlueComLib.ApplicationId.ACCESS, new byte[]{0x00, 0x00}); // result, OK
            byte[] status = new byte[22]; // insync message
            status[0] = 0x04;
            status[1] = (byte) (locked ? 0x40 : 0x00);
            status[2] = 50; // fuel
            status[3] = 80; // battery
            sendAppData(InBlueComLib.ApplicationId.ACCESS, status);
        }
    }

    private void refuse() {
        main.post(() -> {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            shadowGatt.notifyDisconnection(address);
        });
    }

    /**
     * Notifies the phone, segmenting for protocols 3 and 4 what does not fit one notification.
     */
    private void send(byte[] message) {
        main.post(() -> {
            if (!linked) {
                return;
            }
            List<byte[]> chunks = new ArrayList<>();
            if (version == 2 || message.length < mtu - 3) {
                chunks.add(message);
            } else {
                chunks.add(ByteBuffer.allocate(mtu - 3).putInt(message.length).put(message, 0, mtu - 7).array());
                for (int i = mtu - 7; i < message.length; i += mtu - 3) {
                    chunks.add(Arrays.copyOfRange(message, i, Math.min(message.length, i + mtu - 3)));
                }
            }
            for (byte[] chunk : chunks) {
                notifyCharacteristic.setValue(chunk);
                phone.onCharacteristicChanged(gatt, notifyCharacteristic);
            }
        });
    }

    private static boolean passes(List<ScanFilter> filters, ScanResult result) {
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return filters.isEmpty();
    }

    private byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    private static byte[] aes(int mode, byte[] key, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] concat(byte[] first, byte[] second) {
        return ByteBuffer.allocate(first.length + second.length).put(first).put(second).array();
    }

    /**
     * Passes the phone's GATT callbacks on, and takes the phone's writes and MTU for the vehicle.
     */
    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = false;
            }
            phone.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            phone.onCharacteristicWrite(g, characteristic, status);
            byte[] value = characteristic.getValue().clone();
            main.post(() -> receive(value));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            phone.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            mtu = newMtu;
            phone.onMtuChanged(g, newMtu, status);
        }
    }
}
