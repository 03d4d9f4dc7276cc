/*
 * Sits between a BleConnection and the layer above. It turns GATT events into
 * TransportProtocolEvents and splits outgoing messages into MTU-sized writes. When encryption is
 * enabled it also reassembles incoming segmented messages before publishing them on
 * getIncomingPackets. The mtu field, updated from the connection's MTU events, is shared by
 * sending and receiving, and both use a usable payload of mtu - 3 bytes. connectTo or
 * pairAndConnect set the flags that steer the event observer through the MTU request, the
 * notification subscription and the CONNECTED or PAIRED events.
 */
package com.jallazo.inblue.communication.vehicle.sdk.transport;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleEvent;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BlePacket;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.LinkedList;

public class SegmentedTransport {

    private final String logTag = "InBlueC.TransportP";

    /**
     * Longest gap allowed between segments before reassembly is abandoned.
     */
    private final static int SEGMENT_TIMEOUT_MS = 500;
    /**
     * Publishes complete incoming messages; it is exposed through getIncomingPackets.
     */
    private final PublishSubject<byte[]> outgoingPackets;
    private final PublishSubject<InBlueConnection.TransportProtocolEvent> transportEvents;
    /**
     * Starts at the BLE default ATT MTU of 23, giving 20 payload bytes per write once the 3-byte
     * ATT header is removed; later values come from getMtuEvents.
     */
    private int mtu = 23;
    private int connectDelay = 150;
    private ReceiveState receiveState = ReceiveState.IDLE;
    /**
     * Chunks of the message being reassembled, in arrival order; the first chunk is stored without
     * its 4-byte length header.
     */
    private LinkedList<byte[]> receivedChunks = new LinkedList<byte[]>();
    private BleConnection bleConnection;
    private BleEvent lastBleEvent;
    private BleEvent previousBleEvent;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Number of packets still expected after the first segment.
     */
    private int expectedPacketCount = 0;
    /**
     * True after pairAndConnect and false after connectTo; selects which event sequence the
     * observer follows.
     */
    private boolean connectionRequested = false;
    /**
     * In pairing mode, set by the first of GATT_CHARACTERISTIC_SUBSCRIBED or GATT_DISCOVERED; the
     * next of these events emits PAIRED.
     */
    private boolean pairingRequested = false;
    /**
     * In plain mode, set by the first of GATT_CONNECTED or GATT_DISCOVERED; the next of these
     * events requests the MTU.
     */
    private boolean connectedNotified = false;
    /**
     * Fixed at construction: when true, incoming packets go through reassembly, and otherwise each
     * one is emitted as received.
     */
    private boolean encryptionEnabled = false;
    private Observer<BleEvent> bleEventObserver = new Observer<BleEvent>() {
        @Override
        public void onComplete() {

        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(logTag, "mBleEventObserver(): Error on Ble: " + e.getMessage());
            e.printStackTrace();
        }

        @Override
        public void onNext(BleEvent bleEvent) {
            switch (bleEvent) {
                // Reset so that a new connection again needs both GATT_CONNECTED and
                // GATT_DISCOVERED before the MTU is requested.
                case GATT_CONNECTING:
                    connectedNotified = false;
                    transportEvents.onNext(InBlueConnection.TransportProtocolEvent.CONNECTING);
                    break;
                case GATT_CONNECTED:
                    // Plain mode requests the MTU only on the second of GATT_CONNECTED and
                    // GATT_DISCOVERED, in either order.
                    if (!connectionRequested) {
                        if (connectedNotified) {
                            bleConnection.requestMtu(connectDelay);
                        } else {
                            connectedNotified = true;
                        }
                    } else {
                        // Pairing mode reports CONNECTED as soon as the GATT link is up.
                        transportEvents.onNext(InBlueConnection.TransportProtocolEvent.CONNECTED);

                    }
                    break;
                // The step after an MTU update is to enable notifications.
                case GATT_MTU_UPDATED:
                    bleConnection.subscribeToNotifications(true);
                    break;
                // In plain mode the subscription completes the connection. In pairing mode PAIRED
                // waits until both this event and GATT_DISCOVERED have arrived.
                case GATT_CHARACTERISTIC_SUBSCRIBED:
                    if (!connectionRequested) {
                        transportEvents.onNext(InBlueConnection.TransportProtocolEvent.CONNECTED);
                    } else {
                        if (pairingRequested) {
                            transportEvents.onNext(InBlueConnection.TransportProtocolEvent.PAIRED);
                        } else {
                            pairingRequested = true;
                        }
                    }
                    break;
                // The same two-event gates as above, entered from the discovery side.
                case GATT_DISCOVERED:
                    if (!connectionRequested) {
                        if (connectedNotified) {
                            bleConnection.requestMtu(connectDelay);
                        } else {
                            connectedNotified = true;
                        }
                    } else {
                        if (pairingRequested) {
                            transportEvents.onNext(InBlueConnection.TransportProtocolEvent.PAIRED);
                        } else {
                            pairingRequested = true;
                        }
                    }
                    break;
                case GATT_UNPAIRED:
                    transportEvents.onNext(InBlueConnection.TransportProtocolEvent.UNPAIRED);
                    break;
                case GATT_DISCONNECTED:
                    transportEvents.onNext(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
                    break;
                // All three failure kinds are reported upward as a single OS_CONNECTION_ERROR.
                case GATT_FAILED:
                case GATT_DISCOVERY_FAILED:
                case GATT_PAIRED_FAILED:
                    transportEvents.onNext(InBlueConnection.TransportProtocolEvent.OS_CONNECTION_ERROR);
                    break;
                // After pairing succeeds, setup continues with the MTU request.
                case GATT_PAIRED_SUCCESS:
                    bleConnection.requestMtu(connectDelay);
                    break;
                default:
                    break;
            }
            previousBleEvent = lastBleEvent;
            lastBleEvent = bleEvent;

        }

        @Override
        public void onSubscribe(Disposable d) {
        }

    };
    private Observer<BlePacket> packetObserver = new Observer<BlePacket>() {
        @Override
        public void onComplete() {
            LogManager.w(logTag, "Shouldn't complete");
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(logTag, "onError in BLE packet : " + e.getMessage());
        }

        @Override
        public void onNext(BlePacket blePacket) {
            // Only encrypted mode uses the segmentation header; otherwise every BLE packet is
            // passed on as one message.
            if (encryptionEnabled) {
                handleIncomingPacket(blePacket.getData());
            } else {
                emitPacket(blePacket.getData());
            }
        }

        @Override
        public void onSubscribe(Disposable d) {

        }
    };

    /**
     * Pass a non-null connection if any send, connect or disconnect method will be called; with
     * null no subscriptions are made and bleConnection stays null.
     */
    public SegmentedTransport(BleConnection bleConnection, boolean encryptionEnabled) {
        this.encryptionEnabled = encryptionEnabled;
        outgoingPackets = PublishSubject.create();
        transportEvents = PublishSubject.create();
        if (null != bleConnection) {
            this.bleConnection = bleConnection;
            bleConnection.getGattEvents().subscribe(bleEventObserver);

            this.bleConnection.getMtuEvents().subscribe(new Consumer<Integer>() {
                @Override
                public void accept(Integer mtuValue) {
                    mtu = mtuValue;
                    LogManager.d(logTag, "MtuObservable(): New MTU: " + mtu);
                }
            });

            // retry() resubscribes after an error, so a failing characteristic stream does not
            // stop packet delivery.
            this.bleConnection.getCharacteristicEvents().retry().subscribe(packetObserver);
        }
    }

    /**
     * Joins the chunks in list order; an empty list gives an empty array.
     */
    private byte[] concatChunks(LinkedList<byte[]> chunks) {
        byte[] concatenatedBytes = new byte[]{};

        for (byte[] chunk : chunks) {
            concatenatedBytes = Utils.concat(concatenatedBytes, chunk);
        }

        return concatenatedBytes;
    }

    /**
     * @param val The integer value
     * @return The byte array representation of the int taken on 4 bytes
     */
    private byte[] intToBytes(int val) {
        return Utils.intToByteArray(val);
    }

    public void disconnect() {
        bleConnection.disconnect();
    }

    public void postDisconnect(int delayMs) {
        bleConnection.postDisconnect(delayMs);
    }

    public void requestMtu(int mtu) {
        bleConnection.requestMtu(mtu);
    }

    /**
     * Only toggles the notification subscription; encryptionEnabled, which controls reassembly, is
     * not changed.
     */
    public void setEncryption(boolean on) {
        bleConnection.subscribeToNotifications(on);
    }

    public void sendSegmented(byte[] packet) {
        int packetSize = packet.length;
        // A message shorter than mtu - 3 goes as one write, so a packet of exactly mtu - 3 bytes
        // always marks the start of a segmented message on the receiving side.
        if (packetSize < mtu - 3) {
            sendSinglePacket(packet);
        } else {
            // For first Packets, extra 4 bytes are added to length
            double numToSend = (double) (packetSize + 4.);
            // Worked example with mtu 23 and a 50-byte message: ceil((50 + 4) / 20) = 3 writes,
            // carrying 4 + 16, then 20, then 14 bytes.
            int numOfPackets = (int) Math.ceil(numToSend / (double) (mtu - 3));
            int fullPackSize = mtu - 3;

            // The 4 header bytes come from intToBytes as-is; the receiver reads them back with
            // Utils.getIntFromByteArray.
            byte[] packetLength = intToBytes(packetSize);
            for (int i = 0; i < numOfPackets; i++) {
                byte[] fullPacket;
                if (i == 0) {
                    // The 20-byte buffer (mtu 23) holds the 4-byte header plus the first mtu - 7 =
                    // 16 message bytes, which fills it exactly.
                    fullPacket = ByteBuffer.allocate(fullPackSize).put(packetLength).put(Arrays.copyOfRange(packet, 0, mtu - 7)).order(ByteOrder.LITTLE_ENDIAN).array();
                    sendSinglePacket(fullPacket);
                } else if (i == numOfPackets - 1) {
                    // Later segments start after the first segment's mtu - 7 bytes, each following
                    // mtu - 3; with mtu 23 the last of 3 writes starts at 20 + 16 = 36.
                    fullPacket = Arrays.copyOfRange(packet, (i - 1) * (mtu - 3) + (mtu - 7), packet.length);
                    sendSinglePacket(fullPacket);
                } else {
                    // With mtu 23, segment 1 covers message bytes 16 to 35.
                    fullPacket = Arrays.copyOfRange(packet, (i - 1) * (mtu - 3) + (mtu - 7), (mtu - 3) * (i) + (mtu - 7));
                    sendSinglePacket(fullPacket);
                }
                LogManager.d(logTag, "send: creating segmented packet " + i + " : " + Utils.getHexString(fullPacket));
            }
        }
    }

    /**
     * Writes the caller's packets as given, without segmentation or a length header.
     */
    public void sendPackets(byte[][] packets) {
        bleConnection.writeBatch(packets);
    }

    public boolean connectTo(String s) {
        connectedNotified = false;
        connectionRequested = false;
        return bleConnection.connect(s);
    }

    public boolean pairAndConnect(String s, String pin) {
        connectionRequested = true;
        pairingRequested = false;
        return bleConnection.connectWithPin(s, pin);
    }

    public Observable<InBlueConnection.TransportProtocolEvent> getTransportEvents() {
        return transportEvents;
    }

    public void pair(String s) {
        bleConnection.unpairDevice(s);

    }

    public void sendSinglePacket(byte[] fullPacket) {
        bleConnection.writeBatch(new byte[][]{fullPacket});
    }

    /**
     * This method starts a timeout which, when elapsed, signals RCV_PACKET_TIMEOUT and resets the receive state
     *
     * @param timeout The duration of the timeout in milliseconds
     */
    protected void startTimeout(int timeout) {
        // When the timeout fires it reports RCV_PACKET_TIMEOUT and drops any partial message, so
        // the next packet is treated as a fresh start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogManager.d(logTag, "startTimeOut: TIMEOUT OCCURRED");
                transportEvents.onNext(InBlueConnection.TransportProtocolEvent.RCV_PACKET_TIMEOUT);
                // Discards the data packets received so far due to elapsed timer
                receivedChunks.clear();
                receiveState = ReceiveState.IDLE;
            }
        }, timeout);
    }

    public String getDeviceAddress() {
        return bleConnection.getAdapterName();
    }

    /**
     * An incoming packet can be the first packet of a frame or a middle/end packet depending on the receiving state in
     * transport protocol. According to the state deal with received packets
     *
     * @param packet incoming packet from opponent
     */
    protected void handleIncomingPacket(byte[] packet) {
        switch (receiveState) {
            // In IDLE, length alone decides whether a packet is a whole message or the first
            // segment.
            case IDLE:

                // Is a single complete packet
                if (packet.length < mtu - 3) {
                    emitPacket(packet);
                } else {
                    // This is the first packet for a segmented message,
                    // its first 4 bytes hold the message length and are removed
                    int length = Utils.getIntFromByteArray(Arrays.copyOfRange(packet, 0, 4));

                    double numToSend = (double) length + 4;
                    // Example with mtu 23 and header length 50: ceil(54 / 20) - 1 = 2 more packets
                    // expected.
                    int packetCount = (int) Math.ceil(numToSend / (mtu - 3)) - 1;
                    // The packet is dropped and the state stays IDLE when the header claims fewer
                    // bytes than this first chunk already holds, or when it needs no further
                    // packet.
                    if (length < packet.length - 4 || packetCount < 1) {
                        LogManager.w(logTag, "handleIncomingPacket: invalid segmented message length: " + length);
                        break;
                    }
                    expectedPacketCount = packetCount;
                    receivedChunks.clear();
                    receivedChunks.add(Arrays.copyOfRange(packet, 4, packet.length));

                    receiveState = ReceiveState.WAITING_FOR_SEGMENTED_PACKETS;
                    // The timeout is armed only after the state switches, so the reset it performs
                    // applies to this message.
                    startTimeout(SEGMENT_TIMEOUT_MS);
                    LogManager.d(logTag, "handleIncomingPacket: mDataReceivedLength: " + receivedChunks + ", numberPfPacketsToBeReceived: " + expectedPacketCount);
                }
                break;

            case WAITING_FOR_SEGMENTED_PACKETS:

                // A new packet has been received, restart the timeout
                restartTimeout(SEGMENT_TIMEOUT_MS);
                // Completion is decided by the packet count alone; the joined length is not
                // compared with the header value.
                expectedPacketCount--;

                receivedChunks.add(packet);

                if (expectedPacketCount <= 0) {
                    // Cancelled before emitting, so a pending timeout cannot clear the chunks of a
                    // finished message.
                    cancelTimeout();
                    byte[] messageReceived = concatChunks(receivedChunks);
                    LogManager.d(logTag, "handleIncomingPacket: All packets are received: " + Utils.getHexString(messageReceived));
                    emitPacket(messageReceived);
                    // We need to reset the receive state
                    receiveState = ReceiveState.IDLE;
                }
                break;
        }
    }

    public void close() {
        bleConnection.cancelDisconnect();

    }

    /**
     * This methods calls cancel and start on timeout with specified duration
     *
     * @param timeout the new duration of the timeout
     */
    protected void restartTimeout(int timeout) {
        LogManager.i(logTag, "restartTimeOut()");
        cancelTimeout();
        startTimeout(timeout);
    }

    /**
     * Emits a packet completely received
     *
     * @param bytes the reconstructed representation of the response packets
     */
    protected void emitPacket(byte[] bytes) {
        outgoingPackets.onNext(bytes);
    }

    public Observable<byte[]> getIncomingPackets() {
        return outgoingPackets;
    }

    /**
     * This method cancels the timeout
     */
    protected void cancelTimeout() {
        // Removes every pending runnable on this handler; only the timeout posts to it.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Reassembly state read and written by handleIncomingPacket and reset by the timeout.
     */
    private enum ReceiveState {

        // No packet received for processing
        IDLE,

        // The first packet of segmented message is received
        WAITING_FOR_SEGMENTED_PACKETS;

    }
}
