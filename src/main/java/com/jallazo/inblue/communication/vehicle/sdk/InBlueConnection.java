/*
 * Holds one connection's fixed device and communication type, plus a status that can change, and
 * passes transport protocol events to subscribers. A new connection starts DISCONNECTED and only
 * changes through setConnectionStatus; InBlueComLib reads that status when a connection event
 * arrives. updateEvent pushes an event into a PublishSubject, and tpEvents hands that subject out
 * as an Observable.
 */
package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Information of the successful connected device.
 */
public final class InBlueConnection {

    private static final String TAG = "InBlueC.Connection";
    private final InBlueDevice device;
    private final InBlueComLib.CommunicationType communicationType;
    private InBlueComLib.ConnectionStatus connectionStatus;
    /**
     * A PublishSubject sends each event only to observers subscribed at that moment, so anyone who
     * subscribes after updateEvent does not get the earlier events.
     */
    private final PublishSubject<TransportProtocolEvent> transportEvents;

    /**
     * ENUM defining transport protocol events.
     */
    public enum TransportProtocolEvent {
        /**
         * Each constant carries a byte code that getValue returns, running from 0x00 to 0x06 in
         * declaration order.
         */
        CONNECTING((byte) 0x00),
        CONNECTED((byte) 0x01),
        DISCONNECTED((byte) 0x02),
        PAIRED((byte) 0x03),
        UNPAIRED((byte) 0x04),
        OS_CONNECTION_ERROR((byte) 0x05),
        RCV_PACKET_TIMEOUT((byte) 0x06);

        private final byte value;

        TransportProtocolEvent(byte value) {
            this.value = value;
        }

        public byte getValue() {
            return value;
        }
    }

    public InBlueConnection(InBlueDevice device, InBlueComLib.CommunicationType communicationType) {
        this.device = device;
        this.communicationType = communicationType;
        connectionStatus = InBlueComLib.ConnectionStatus.DISCONNECTED;
        transportEvents = PublishSubject.create();
    }

    /**
     * @return communication type.
     */
    public InBlueComLib.CommunicationType getCommunicationType() {
        return communicationType;
    }

    /**
     * @return connection status.
     */
    public InBlueComLib.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * @return Information of the connected device.
     */
    public InBlueDevice getDevice() {
        return device;
    }

    public void setConnectionStatus(InBlueComLib.ConnectionStatus connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Expose observable of the transport protocol events.
     *
     * @return {@link Observable}
     */
    public Observable<TransportProtocolEvent> tpEvents() {
        // The subject is returned with the Observable type, so callers of this method are not
        // offered onNext; events come in through updateEvent.
        return transportEvents;
    }

    public void updateEvent(TransportProtocolEvent transportProtocolEvent){
        transportEvents.onNext(transportProtocolEvent);
    }

}
