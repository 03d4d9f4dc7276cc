package com.jallazo.inblue.sdk.vehiclemanager.access;

import android.os.Handler;
import android.os.Looper;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InsyncData;
import com.jallazo.inblue.sdk.TrxInfo;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceResult;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingData;
import com.jallazo.inblue.sdk.virtualkeymanager.SidpuId;
import com.jallazo.inblue.sdk.virtualkeymanager.RawResult;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * Abstract class responsible for managing operations in the sdk that are talking with the vehicle
 */
public abstract class BaseVehicleHandler
{
    /**
     * Shared wait for the next vehicle packet, in milliseconds; 750 means a run fails if the
     * vehicle is silent for 0.75 s.
     */
    protected static final int TIMEOUT_MS = 750;
    /**
     * getClass() gives the runtime subclass, so a SyncVehicleHandler logs under
     * "InBlue.SyncVehicleHandler".
     */
    protected final String logTag = "InBlue." + this.getClass().getSimpleName();
    /**
     * Bound to the main looper, so onTimeout always runs on the main thread whichever thread
     * started the timer. Each instance owns its own Handler, so clearing it never touches another
     * handler's timers.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private InBlueConnection connection;
    /**
     * PublishSubject does not replay. A subscriber sees only items emitted after it subscribes, so
     * subscribe before the operation starts.
     */
    private final PublishSubject<DeviceResult<InBlueLibError>> errorSubject = PublishSubject.create();
    private final PublishSubject<DeviceResult<byte[]>> dataSubject = PublishSubject.create();
    private final PublishSubject<DeviceResult<byte[]>> responseSubject = PublishSubject.create();
    private PublishSubject<DeviceResult<InsyncData>> insyncSubject = PublishSubject.create();
    private PublishSubject<DeviceResult<DiagnosticData>> diagnosticSubject = PublishSubject.create();
    private final PublishSubject<DeviceResult<ArrayList<byte[]>>> listSubject = PublishSubject.create();
    private final PublishSubject<DeviceResult<TrxInfo>> trxSubject = PublishSubject.create();
    private final PublishSubject<PairingData> eventSubject = PublishSubject.create();

    /**
     * Reset the vehicleHandler. It will stop timeouts and reset the state.
     */
    public void reset() {
        // The timer is cancelled first so a pending onTimeout does not publish TIMEOUT_OCCURRED
        // after the state has been reset.
        stopTimeout();
        resetState();
    }


    /**
     * Subject that provide possible errors that can occur when dealing with the vehicle
     * @return Observable that is subscribed to errors that occurs
     */
    public Observable<DeviceResult<InBlueLibError>> getErrors() {
        return errorSubject;
    }

    /**
     * Subject that holds the result of an operation to the vehicle.
     * @return  Observable that is subscribed to the result of the data currently processed
     */
    public Observable<DeviceResult<byte[]>> getData() {
        return dataSubject;
    }

    /**
     * Subject that holds the response data coming from the vehicle
     * @return  Observable that is subscribed to response received from the vehicle
     */
    public Observable<DeviceResult<byte[]>> getResponses() {
        return responseSubject;
    }

    /**
     * Subject that holds insynchronization information.
     * @return Observable that is subscribed to insynchronization data received from the vehicle
     */
    public Observable<DeviceResult<InsyncData>> getInsyncData() {
        return insyncSubject;
    }

    /**
     * Subject that holds diagnostic information.
     * @return Observable that is subscribed to diagnostic information received from the vehicle
     */
    public Observable<DeviceResult<DiagnosticData>> getDiagnosticData() {
        return diagnosticSubject;
    }

    /**
     * Subject that holds list of data that has been retrieved form the vehicle.
     * @return Observable that is subscribed to a list of data received from the vehicle
     */
    public Observable<DeviceResult<ArrayList<byte[]>>> getListData() {
        return listSubject;
    }

    /**
     * Subject that holds trx information for a connection
     * @return Observable that is subscribed to TRX information received
     */
    public Observable<DeviceResult<TrxInfo>> getTrxInfo() {
        return trxSubject;
    }

    /**
     * Subject that holds published pairing events
     * @return Observable that is subscribed to a PairingData containing the associated event
     */
    public Observable<PairingData> getEvents() {
        return eventSubject;
    }

    /**
     * Sets a Timer given a number of milliseconds. When it expires, onTimeout is called
     * @param timeoutInMs timeout duration in ms
     */
    protected void startTimeout(int timeoutInMs) {
        LogManager.i(logTag, "Starting Timeout: " + Integer.toString(timeoutInMs));
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run() {
                onTimeout();
            }
        }, timeoutInMs);
    }

    /**
     * While this is null, every publish method except publishEvent silently drops its value.
     */
    protected void setConnection(InBlueConnection connection) {
        this.connection = connection;
    }

    /**
     * Publish diagnostic data to the associated listener of the sdk
     * @param data Diagnostic data to be published
     */
    protected void publishDiagnosticData(DiagnosticData data) {
        // The result is wrapped with the current connection, and nothing is emitted when there is
        // none.
        if (connection != null) {
            DeviceResult<DiagnosticData> result = new DeviceResult<>(connection, data);
            diagnosticSubject.onNext(result);
        }
    }

    /**
     * Publish insynchronization data to the associated listener of the sdk
     * @param data Insynchronization data to be published
     */
    protected void publishInsyncData(InsyncData data) {
        if (connection != null) {
            DeviceResult<InsyncData> result = new DeviceResult<>(connection, data);
            insyncSubject.onNext(result);
        }
    }

    /**
     * Publish trx information to the associated listener of the sdk
     * @param info TRX Information
     */
    protected void publishTrxInfo(TrxInfo info) {
        if (connection != null) {
            DeviceResult<TrxInfo> result = new DeviceResult<>(connection, info);
            trxSubject.onNext(result);
        }
    }

    /**
     * Publish an error to the associated listener of the sdk
     * @param error error that has occurred
     */
    protected void publishError(InBlueLibError error) {
        if (connection != null) {
            DeviceResult<InBlueLibError> result = new DeviceResult<>(connection, error);
            errorSubject.onNext(result);
        }
    }

    /**
     * Emits even with no connection set, because PairingData is published without a DeviceResult
     * wrapper.
     */
    protected void publishEvent(PairingData pairingData) {
        eventSubject.onNext(pairingData);
    }

    /**
     * Publish a list to the associated listener of the sdk
     * @param list A array list of byte[]
     */
    protected void publishList(ArrayList<byte[]> list){
        if(connection != null){
            DeviceResult<ArrayList<byte[]>> result = new DeviceResult<>(connection, list);
            listSubject.onNext(result);
        }
    }

    /**
     * Publish data to the associated listener of the sdk
     * @param data data sent by the vehicle to be published
     */
    protected void publishData(byte[] data) {
        if (connection != null) {
            DeviceResult<byte[]> result = new DeviceResult<>(connection, data);
            dataSubject.onNext(result);
        }
    }

    /**
     * Publish response data to the associated listener of the sdk
     * @param data data sent by the vehicle to be published
     */
    protected void publishResponse(byte[] data) {
        if (connection != null) {
            DeviceResult<byte[]> result = new DeviceResult<>(connection, data);
            responseSubject.onNext(result);
        }
    }

    /**
     * Stops the on going timer. The timer will not trigger onTimeout anymore
     */
    protected void stopTimeout() {
        LogManager.i(logTag, "Stopping Timeout");
        // A null token removes every pending callback and message on this handler, so all timers
        // from startTimeout are cancelled together.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Restart a timer for the given duration
     * @param timeInMs time in millisecond for the timeout to occur
     */
    protected void restartTimeout(int timeInMs) {
        // Cancelling before starting leaves exactly one timer pending.
        stopTimeout();
        startTimeout(timeInMs);
    }

    /**
     * Callback called from the sdk to process the data received from the connection. This will do different
     * things depending on the current vehicle handler state.
     * @param connection Connection that received the data
     * @param appId Application id related to the message
     * @param action Action related to the message
     * @param data data received from the connection
     * @return Data to be transmitted, if applicable. Else return an empty Array of
     *         length 0
     */
    public abstract byte[] processReceivedData(InBlueConnection connection, InBlueComLib.ApplicationId appId, CommandAction action, byte[] data);

    /**
     * Callback received from the sdk when an event occurred and it is for the vehicle handler to react properly
     * @param connection BLE connection that is managed by the vehicle handler
     * @param pairingResource pairing resource related to the connection
     * @param pairingEvent event that occurred
     * @param sidpuId possible data related to the event
     * @return possibly a response the connection send back to the device
     */
    public abstract byte[] processPairing(InBlueConnection connection, String pairingResource, InBlueComLib.PairingEvent pairingEvent, SidpuId sidpuId);
    /**
     * Callback received from the sdk that will provide the key packets with correct encryption
     * @param rawResult raw result to be used to build the key packets
     * @return Packets for the key exchange
     */
    public abstract byte[][] buildKeyPackets(RawResult rawResult);

    /**
     * Provides the vehicle handler with the connection status change
     * @param connection associated connection for the vehicle handler
     */
    public abstract void onConnectionStatus(InBlueConnection connection);

    /**
     * Method Called when we want to cancel the sdk of the current operation and switch back to idle mode
     */
    protected abstract void resetState();

    /**
     * Provides the vehicle handler with the timeout information
     */
    protected abstract void onTimeout();

}
