/*
 * Drives the BLE handshake and the session that follows it as a state machine fed by transport
 * events, timeouts and incoming bytes. A CONNECTED event moves to WAIT_PACKET_THREE and normally
 * starts derivation. The 20-byte challenge that then arrives is parsed and answered, and sending a
 * MAC packet moves the state to WAIT_APP_MESSAGE_ONE. The first app message acknowledges the
 * challenge, and it and later ones are passed to onReceivedAppData. Disconnects, OS errors,
 * timeouts and malformed packets return the state to IDLE, and the authenticated flag plus a short
 * timer make AUTHENTICATED reported once per connection attempt.
 */
package com.jallazo.inblue.communication.vehicle.sdk.handshake;

import com.jallazo.inblue.communication.vehicle.sdk.Credential;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.communication.vehicle.sdk.connection.BaseController;
import com.jallazo.inblue.communication.vehicle.sdk.ble.BleConnection;
import com.jallazo.inblue.communication.vehicle.sdk.device.DeviceScan;
import com.jallazo.inblue.communication.vehicle.sdk.handshake.packet.ChallengePacket;
import com.jallazo.inblue.communication.vehicle.sdk.handshake.packet.Packet;
import com.jallazo.inblue.communication.vehicle.sdk.handshake.packet.PacketFactory;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class HandshakeController extends BaseController {

    /**
     * Handshake progress; only this class writes it, and IDLE means no handshake or session is
     * running, which onTransportEvent checks to decide whether a disconnect is an error.
     */
    private enum State {
        IDLE,
        WAIT_PACKET_THREE,
        WAIT_APP_MESSAGE_ONE,
        WAIT_APP_MESSAGE_TWO,
        WAIT_APP_MESSAGE_OTHERS
    }

    private static final int MAC_LENGTH = 16;

    private final String TAG = logTag;

    private State state = State.IDLE;

    /**
     * Set by markAuthenticated and cleared only on CONNECTING, so AUTHENTICATED is reported at
     * most once per attempt, whichever of the first app message or the timer gets there first.
     */
    private boolean authenticated = false;
    /**
     * Last parsed challenge, kept so onTimeout can answer the same challenge again while waiting
     * for the second app message.
     */
    private ChallengePacket challengePacket;
    /**
     * Handle of the pending 500 ms timer started by transmitBytesWithType; null when none is
     * pending.
     */
    private Disposable timeoutTimerDisposable;


    public HandshakeController(DeviceScan device, BleConnection bleConnection, Credential credential) {
        super(device, bleConnection, credential, false);
    }


    @Override
    protected void onDisconnectRequested() {
        LogManager.i(TAG, "set to idle");
        disposeTimeoutTimer();
        state = State.IDLE;
    }

    @Override
    protected void onTransportEvent(InBlueConnection.TransportProtocolEvent tpEvent) {
        LogManager.i(TAG, "handleTPEvent: TPEvent = " + tpEvent.toString()
                + ", controllerState = " + state.toString());

        switch (tpEvent) {
            case CONNECTING:
                // Reset so the new attempt can report AUTHENTICATED again.
                authenticated = false;
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTING);
                startTimeout(5000);
                break;
            case CONNECTED:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.CONNECTED);
                // A fresh connection starts with no retries used and a new timeout window for the
                // challenge.
                retryCount = 0;
                restartTimeout(5000);
                // Set before derivation starts, so any reply handled from here on is parsed as the
                // challenge.
                state = State.WAIT_PACKET_THREE;
                // devices reporting version -125 get no trans packet
                if(connectedDevice.getScanInfo().getVersion() != -125)
                {
                    startDerivation();
                }
                break;
            case DISCONNECTED:
                disposeTimeoutTimer();
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.DISCONNECTED);
                transportProtocol.close();
                // Only a disconnect during a handshake or session counts as an interruption; after
                // onDisconnectRequested, a timeout or a format error the state is already IDLE and
                // no error is emitted.
                if (state != State.IDLE) {
                    LogManager.i(TAG, "Trigger timeout: " + state);
                    emitError(InBlueComLib.Error.CONNECTION_INTERRUPTED);
                }
                stopTimeout();
                setOperation(Operation.IDLE);
                state = State.IDLE;
                break;
            // An OS-level failure tears everything down and emits its error whatever the state.
            case OS_CONNECTION_ERROR:
                disposeTimeoutTimer();
                stopTimeout();
                state = State.IDLE;
                setOperation(Operation.IDLE);
                emitError(InBlueComLib.Error.OS_CONNECTION_ERROR);
                break;
            default:
                break;
        }
    }

    private void sendPackets(byte[][] data) {
        transportProtocol.sendPackets(data);
    }


    /**
     * Bytes 0–15 and 16–31 of the handshake become the derivation and result parameters;
     * copyOfRange yields 16-byte arrays, the length setParameters demands, and the derivation
     * packet is sent before the result packet in one call.
     */
    @Override
    protected void transmitBytes(byte[] handshake) {
        List<Packet> packets = PacketFactory.createPackets(
                Arrays.copyOfRange(handshake, 0, 16), Arrays.copyOfRange(handshake, 16, 32));

        sendPackets(new byte[][]{packets.get(0).getData(), packets.get(1).getData()});
    }


    /**
     * No encoding at this layer; app data goes out as given.
     */
    @Override
    protected byte[] encodeAppData(byte[] data) {
        return data;
    }

    protected void sendData(byte[] data) {
        transportProtocol.sendSinglePacket(data);
    }

    /**
     * The application id is not used here; the payload is sent as one packet.
     */
    @Override
    protected void transmitAppData(InBlueComLib.ApplicationId applicationId, byte[] data) {
        sendData(data);
    }


    @Override
    protected void onTimeout() {
        // retries only while waiting for packet three or the second app message
        if ((state == State.WAIT_PACKET_THREE || state == State.WAIT_APP_MESSAGE_TWO)
                && retryCount < 0) {
            retryCount++;
            // Still waiting for the challenge, so derivation is started again.
            if (state == State.WAIT_PACKET_THREE) {
                startDerivation();
                LogManager.d(TAG, "retrying sendTrans : " + retryCount);
            } else if (state == State.WAIT_APP_MESSAGE_TWO) {
                // Answers the stored challenge again; challengePacket was set when the challenge
                // was parsed.
                respondToChallenge(challengePacket.getChallenge(), challengePacket.getType());
                LogManager.d(TAG, "retrying handleChallenge : " + retryCount);
            }
        } else {
            LogManager.i(TAG, "Timeout: ");
            disposeTimeoutTimer();
            retryCount = 0;
            emitError(InBlueComLib.Error.TIMEOUT_OCCURRED);
            // Set to IDLE before the DISCONNECTED event and disconnect, so if that event reaches
            // onTransportEvent its state check sees IDLE and no CONNECTION_INTERRUPTED follows the
            // TIMEOUT_OCCURRED error.
            state = State.IDLE;
            if (connection != null) {
                connection.updateEvent(InBlueConnection.TransportProtocolEvent.DISCONNECTED);
            }
            transportProtocol.disconnect();
        }
    }


    @Override
    protected void transmitBytesWithType(byte[] data, byte payloadType) {
        // The MAC packet gets payloadType in byte 0, payloadType+1 in byte 1 and sessionByte as
        // its last byte; sending it means the next incoming data is the first app message.
        Packet packet0 = PacketFactory.createPacket(data, sessionByte, payloadType);
        sendData(packet0.getData());
        state = State.WAIT_APP_MESSAGE_ONE;

        // A timer is started only when sessionByte is 0; if no app message arrives within 500 ms,
        // its observer reports AUTHENTICATED anyway. Any earlier timer is disposed first so at
        // most one is pending.
        if (sessionByte == 0) {
            disposeTimeoutTimer();
            Observable<Long> timer = createTimeoutTimer();
            timer.subscribe(createTimeoutObserver());
        }
    }


    @Override
    protected void handleIncomingData(byte[] data) {
        switch (state) {
            // Data in this state is the challenge; a wrong length or payload byte makes
            // parseChallenge throw, and the catch reports a format error, schedules a disconnect
            // and returns to IDLE.
            case WAIT_PACKET_THREE:
                onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATING);
                try {
                    ChallengePacket challengePacket = ChallengePacket.parseChallenge(data);
                    this.challengePacket = challengePacket;
                    respondToChallenge(challengePacket.getChallenge(), challengePacket.getType());
                } catch (Exception e) {
                    LogManager.e(TAG, "Error in message two, going to Idle", e);
                    emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
                    transportProtocol.postDisconnect(750);
                    state = State.IDLE;
                }
                break;
            // The first app message cancels the pending timer and reports AUTHENTICATED unless the
            // timer already did, then falls through to be handled like any app message.
            case WAIT_APP_MESSAGE_ONE:
                disposeTimeoutTimer();
                if (markAuthenticated()) {
                    onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                }
            case WAIT_APP_MESSAGE_TWO:
            case WAIT_APP_MESSAGE_OTHERS:
                handleAppMessage(data);
                break;
            // In IDLE incoming data is dropped.
            default:
                break;
        }
        LogManager.d(TAG, "State: " + state);
    }

    /**
     * Moves ONE to TWO after acknowledging the challenge and TWO to OTHERS, then hands each
     * message to onReceivedAppData; an exception from acknowledgeChallenge or onReceivedAppData is
     * reported as a format error, schedules a disconnect and resets to IDLE.
     */
    private void handleAppMessage(byte[] data) {
        try {
            if (state == State.WAIT_APP_MESSAGE_ONE) {
                stopTimeout();
                acknowledgeChallenge(data);
                state = State.WAIT_APP_MESSAGE_TWO;
            } else if (state == State.WAIT_APP_MESSAGE_TWO) {
                state = State.WAIT_APP_MESSAGE_OTHERS;
            }
            onReceivedAppData(applicationId, data);
        } catch (Exception e) {
            LogManager.e(TAG, "Error in app message, going to Idle", e);
            emitError(InBlueComLib.Error.RECEIVED_PACKET_WITH_WRONG_FORMAT);
            transportProtocol.postDisconnect(750);
            state = State.IDLE;
        }
    }

    // reports the connection as authenticated if no app message arrived before the timer fired
    private Observer<Long> createTimeoutObserver() {
        Observer<Long> observer = new Observer<Long>() {


            // Storing the disposable lets disposeTimeoutTimer cancel this timer when the first app
            // message arrives or the connection ends.
            public void onSubscribe(Disposable d) {
                timeoutTimerDisposable = d;
            }


            public void onNext(Long aLong) {
                LogManager.d(TAG, "timeoutObserver onNext");
                // Skipped if the connection went IDLE meanwhile or the first app message already
                // marked it authenticated.
                if (state != State.IDLE && markAuthenticated()) {

                    LogManager.d(TAG, "timeoutObserver onNext: Fake authenticated state");
                    onConnectionStatusChange(InBlueComLib.ConnectionStatus.AUTHENTICATED);
                    stopTimeout();
                }
            }


            public void onError(Throwable e) {

            }


            public void onComplete() {

            }
        };

        return observer;
    }

    /**
     * Atomic check-and-set that returns true only for the first caller since the last CONNECTING;
     * synchronized because Observable.timer emits on RxJava's computation scheduler by default, so
     * the timer and incoming data can race.
     */
    private synchronized boolean markAuthenticated() {
        if (authenticated) {
            return false;
        }
        authenticated = true;
        return true;
    }

    /**
     * Clears the field before disposing, so repeated calls do nothing further; harmless when no
     * timer is pending.
     */
    private void disposeTimeoutTimer() {
        Disposable d = timeoutTimerDisposable;
        timeoutTimerDisposable = null;
        if (d != null) {
            d.dispose();
        }
    }

    /**
     * Emits a single 0L after 500 ms and then completes.
     */
    private Observable<Long> createTimeoutTimer() {
        Observable<Long> observable = Observable
                .timer(500, TimeUnit.MILLISECONDS);
        return observable;
    }
}
