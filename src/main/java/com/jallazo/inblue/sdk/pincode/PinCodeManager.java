/*
 * Runs the PIN-code flows between key events, the virtual key service and the vehicle registry,
 * and reports their outcomes on two PublishSubjects: one for InBlueState changes and one for
 * InBlueLibError events. The constructor subscribes to key events right away; each event becomes a
 * bindDevice call, and its result marks the matching registry vehicle as waiting for a PIN.
 * submitPinCode, unlockPin, setPinCode and checkPinCodeStatus start asynchronous service calls.
 * Each of these has a doOnNext step, followed by the shared status observer, which adds error
 * events. getRemainingAttempts and getPinStatus instead block the caller until the service emits
 * its first result.
 */
package com.jallazo.inblue.sdk.pincode;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleRegistry;
import com.jallazo.inblue.sdk.vehiclemanager.access.KeyEventSource;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.DeviceBinding;
import com.jallazo.inblue.sdk.virtualkeymanager.PinCode;
import com.jallazo.inblue.sdk.virtualkeymanager.PinResult;
import com.jallazo.inblue.sdk.virtualkeymanager.PukCode;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

public class PinCodeManager {

    private static final String LOG_TAG = "InBlue.PinCodeManager";

    // Event from the Key, requesting user to input Pin Code
    private final KeyEventSource pinRequestSource;

    private final VirtualKeyService virtualKeyManager;
    private final TeeManager virtualKeyManagerImpl;

    private final VehicleRegistry vehicleRegistry;

    // Emits PinCode State
    private final PublishSubject<InBlueState> pinCodeStateSubject;
    // Emits Errors
    private final PublishSubject<InBlueLibError> errorSubject;

    public PinCodeManager(KeyEventSource pinRequestSource,
                          VirtualKeyService virtualKeyManager,
                          VehicleRegistry vehicleRegistry) {

        this.pinRequestSource = pinRequestSource;
        this.virtualKeyManager = virtualKeyManager;
        // The cast fails with ClassCastException unless the given service is a TeeManager, so
        // construction requires that implementation.
        this.virtualKeyManagerImpl = (TeeManager) virtualKeyManager;
        this.vehicleRegistry = vehicleRegistry;
        pinCodeStateSubject = PublishSubject.create();
        errorSubject = PublishSubject.create();

        // Called last, so both subjects exist before any key event can be handled; events emitted
        // before a client subscribes to the subjects are not replayed to it.
        subscribePinRequests();
    }

    /**
     * Send Pin code to validate from the user
     *
     * @param pinCode the input pin code to check
     */
    private void sendPinCode(Vehicle vehicle, PinCode pinCode) {

        // The registry record, not the public Vehicle, carries the pinCodeRequested flag that
        // createPinResultObserver sets after a successful bind.
        final InternalVehicle internalVehicle = vehicleRegistry.findVehicleByCidpu(
                Cidpu.from(vehicle.getVirtualKey().getCidpu())
        );

        // A PIN is sent only after a bind has flagged this vehicle. If the lookup returns null or
        // no PIN is pending, PIN_CODE_NOT_NEEDED is emitted instead.
        if (internalVehicle != null && internalVehicle.isPinCodeRequested()) {

            virtualKeyManager.verifyPin(Cidpu.from(vehicle.getVirtualKey().getCidpu()), pinCode)
                    .doOnNext(new Consumer<PinResult>() {
                        @Override
                        public void accept(PinResult pinResult) {
                            // doOnNext runs before the status observer's onNext, so the vehicle
                            // flag is updated before WRONG_PIN_CODE or PIN_CODE_BLOCKED errors
                            // reach subscribers.
                            handlePinCodeResult(pinResult, internalVehicle);
                        }
                    })
                    .subscribe(createPinStatusObserver());
        } else {
            errorSubject.onNext(InBlueLibError.PIN_CODE_NOT_NEEDED);
            LogManager.d(LOG_TAG, "The pin code is not requested, can't proceed to next step !");
        }
    }

    /**
     * NO_ERRROR clears the pending flag, and WRONG_PIN keeps it set so the user can submit another
     * PIN. Any other error, such as PIN_BLOCKED, clears it and returns without logging.
     */
    private void handlePinCodeResult(PinResult pinResult, InternalVehicle vehicle) {
        String str;

        switch (pinResult.getError()) {
            case NO_ERRROR:
                vehicle.setPinCodeRequested(false);
                str = ("present Pin Code success");
                break;
            case WRONG_PIN:
                vehicle.setPinCodeRequested(true);
                str = ("Pin Code wrong");
                break;
            default:
                vehicle.setPinCodeRequested(false);
                return;
        }

        LogManager.d(LOG_TAG, str);
    }

    private void handlePinRequest(DeviceBinding pinRequest) {

        InternalVehicle vehicle = vehicleRegistry.findVehicleByDevice(pinRequest.getDevice());

        if (vehicle == null) {
            LogManager.e(LOG_TAG, "Error, vehicle not found during PinRequest");
            return;
        }

        // Pin type depends on the scan info version: 3 for version 4, 1 otherwise
        int acsVersion = pinRequest.getDevice().getScanInfo().getVersion();
        // For example, scan info version 4 gives type 3, while version 3 or 5 gives type 1.
        byte type = (byte) (acsVersion == 4 ? 3 : 1);

        // The emitted DeviceBinding goes to createPinResultObserver, which sets the flag that
        // sendPinCode later checks.
        virtualKeyManager.bindDevice(Cidpu.from(vehicle.getVirtualKey().getCidpu()), pinRequest, type)
                .subscribe(createPinResultObserver());
    }

    /**
     * Results map NO_ERRROR to READY, WRONG_PIN to PIN_CODE_BLOCKED and PIN_BLOCKED to
     * PUK_CODE_BLOCKED. For PIN_BLOCKED, subscribers see PUK_CODE_BLOCKED from here, then the
     * status observer adds a PIN_CODE_BLOCKED error and a PIN_CODE_BLOCKED state.
     */
    private void unlockPinInternal(String pukCode) {
        virtualKeyManager.queryVehicle(new PukCode(pukCode))
                .doOnNext(new Consumer<PinResult>() {
                    @Override
                    public void accept(PinResult pinResult) {
                        if (pinResult.getError().equals(PinResult.PinErrorType.NO_ERRROR)) {
                            LogManager.d(LOG_TAG, "unlockPin() success");
                            pinCodeStateSubject.onNext(InBlueState.READY);
                        } else if (pinResult.getError().equals(PinResult.PinErrorType.WRONG_PIN)) {
                            LogManager.d(LOG_TAG, "unlockPin() fail");
                            pinCodeStateSubject.onNext(InBlueState.PIN_CODE_BLOCKED);
                        } else if (pinResult.getError().equals(PinResult.PinErrorType.PIN_BLOCKED)) {
                            LogManager.d(LOG_TAG, "unlockPin() blocked");
                            pinCodeStateSubject.onNext(InBlueState.PUK_CODE_BLOCKED);
                        }
                    }
                })
                .subscribe(createPinStatusObserver());
    }

    /**
     * Only success emits a state (READY). On WRONG_PIN the status observer emits WRONG_PIN_CODE;
     * on PIN_BLOCKED it emits a PIN_CODE_BLOCKED error and state. Other error types add no event.
     */
    private void setPinCodeInternal(String oldPin, String newPin) {
        virtualKeyManager.changePin(new PinCode(oldPin), new PinCode(newPin))
                .doOnNext(new Consumer<PinResult>() {
                    @Override
                    public void accept(PinResult pinResult) {
                        if (pinResult.getError().equals(PinResult.PinErrorType.NO_ERRROR)) {
                            LogManager.d(LOG_TAG, "setPinCode() success");
                            pinCodeStateSubject.onNext(InBlueState.READY);
                        }
                    }
                })
                .subscribe(createPinStatusObserver());
    }

    /**
     * A PIN_BLOCKED result emits PIN_CODE_BLOCKED here and again from the status observer, so
     * state subscribers receive it twice, together with one error event.
     */
    private void requestPinCodeStatus() {
        virtualKeyManager.getPinResult()
                .doOnNext(new Consumer<PinResult>() {
                    @Override
                    public void accept(PinResult pinResult) {
                        if (pinResult.getError().equals(PinResult.PinErrorType.PIN_NOT_SET)) {
                            LogManager.d(LOG_TAG, "getPinCodeStatus() : PIN not set");
                            pinCodeStateSubject.onNext(InBlueState.PIN_CODE_NOT_SET);
                        } else if (pinResult.getError().equals(PinResult.PinErrorType.PIN_BLOCKED)) {
                            LogManager.d(LOG_TAG, "getPinCodeStatus() : PIN blocked");
                            pinCodeStateSubject.onNext(InBlueState.PIN_CODE_BLOCKED);
                        } else {
                            LogManager.d(LOG_TAG, "getPinCodeStatus() : OK");
                        }
                    }
                })
                .subscribe(createPinStatusObserver());
    }

    /**
     * Despite the name, the count comes from resetPin: the result's signed code byte is widened to
     * int, so a code of 0xFF returns -1. blockingFirst holds the calling thread until the first
     * emission.
     */
    private int fetchRemainingAttempts() {
        return virtualKeyManager.resetPin()
                .map(new Function<PinResult, Integer>() {
                    @Override
                    public Integer apply(PinResult pinResult) throws Exception {
                        return Byte.valueOf(pinResult.getCode()).intValue();
                    }
                })
                .blockingFirst();

    }

    /**
     * Same widening as fetchRemainingAttempts, applied to the getPinResult code; this call also
     * blocks until the first emission.
     */
    private int fetchPinStatus() {
        return virtualKeyManager.getPinResult()
                .map(new Function<PinResult, Integer>() {
                    @Override
                    public Integer apply(PinResult pinResult) throws Exception {
                        return Byte.valueOf(pinResult.getCode()).intValue();
                    }
                })
                .blockingFirst();
    }

    private void subscribePinRequests() {
        // The single long-lived subscription that drives every bind; every later PIN flow depends
        // on it.
        pinRequestSource.observeKeyEvents().subscribe(createPinRequestObserver());
    }

    private Observer<DeviceBinding> createPinRequestObserver() {
        return new Observer<DeviceBinding>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "PinRequestObserver : onSubscribe()");
            }

            @Override
            public void onNext(DeviceBinding pinRequest) {
                handlePinRequest(pinRequest);
            }

            @Override
            public void onError(Throwable e) {
                // Under the Rx contract, onError ends this subscription, so no later key events
                // are turned into binds.
                LogManager.e(LOG_TAG, "PinRequestObserver : onError()" + e.getMessage());
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "PinRequestObserver : onComplete()");
            }
        };
    }

    private Observer<DeviceBinding> createPinResultObserver() {
        return new Observer<DeviceBinding>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.e(LOG_TAG, "VirtualKeyManagerPinRequest onSubscribe()");
            }

            @Override
            public void onNext(DeviceBinding pinRequest) {
                // A null binding is treated as a rejection by the vehicle and reported as
                // INVALID_CREDENTIALS.
                if (pinRequest == null) {
                    LogManager.e(LOG_TAG, "Rejected PIN Request");
                    errorSubject.onNext(InBlueLibError.INVALID_CREDENTIALS);
                } else {
                    LogManager.d(LOG_TAG, "Pin Request OK, requesting PIN to user");
                    // The vehicle is looked up by the device in the returned binding, so the flag
                    // lands on whichever vehicle the service's answer names.
                    InternalVehicle vehicle = vehicleRegistry.findVehicleByDevice(pinRequest.getDevice());
                    if (vehicle != null) {
                        vehicle.setPinCodeRequested(true);
                    } else {
                        LogManager.e(LOG_TAG, "Error, vehicle not found during PinRequest");
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "VirtualKeyManagerPinRequest Error: " + e.getMessage());
                // A failed bind is reported the same way as a rejected one.
                errorSubject.onNext(InBlueLibError.INVALID_CREDENTIALS);
            }

            @Override
            public void onComplete() {
            }
        };
    }

    private Observer<PinResult> createPinStatusObserver() {
        return new Observer<PinResult>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.d(LOG_TAG, "PinCodeStatusObserver: onSubscribe()");
            }

            @Override
            public void onNext(PinResult pinResult) {
                // Shared by all four PIN operations and runs after each caller's doOnNext. Only
                // WRONG_PIN and PIN_BLOCKED produce events here; PIN_BLOCKED produces both an
                // error and a state.
                if (pinResult.getError().equals(PinResult.PinErrorType.WRONG_PIN)) {
                    errorSubject.onNext(InBlueLibError.WRONG_PIN_CODE);
                } else if (pinResult.getError().equals(PinResult.PinErrorType.PIN_BLOCKED)) {
                    errorSubject.onNext(InBlueLibError.PIN_CODE_BLOCKED);
                    pinCodeStateSubject.onNext(InBlueState.PIN_CODE_BLOCKED);
                }
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "PinCodeStatusObserver: onComplete()");
            }

            @Override
            public void onError(Throwable e) {
                // Service failures are only logged, so subscribers to the subjects receive no
                // event for them.
                LogManager.e(LOG_TAG, "PinCodeStatusObserver: onError()" + e.getMessage());
            }
        };
    }

    /**
     * Observe Pin Code State to be notified of changes
     */
    public Observable<InBlueState> getPinCodeStateEvents() {
        // Exposed as the subject itself, typed as Observable. Subscribe before calling the action
        // methods, because past states are not replayed.
        return pinCodeStateSubject;
    }

    /**
     * Retrieves a list of events of type InBlueLibError.
     *
     * @return Returns a list of events of type InBlueLibError
     */
    public Observable<InBlueLibError> getErrorEvents() {
        return errorSubject;
    }

    public void submitPinCode(Vehicle vehicle, final String stringPinCode) {

        // Check format first
        PinCode pinCode = new PinCode(stringPinCode);
        // The format is checked locally first, so an invalid PIN emits WRONG_PIN_FORMAT without a
        // registry lookup or a service call.
        if (pinCode.isValid()) {
            sendPinCode(vehicle, pinCode);
        } else {
            errorSubject.onNext(InBlueLibError.WRONG_PIN_FORMAT);
            LogManager.d(LOG_TAG, "Not valid format pin code, can't proceed to next step !");
        }

    }

    public void unlockPin(String pukCode) {
        unlockPinInternal(pukCode);
    }

    public void setPinCode(String pinCode, String newPinCode) {
        setPinCodeInternal(pinCode, newPinCode);
    }

    public void checkPinCodeStatus() {
        requestPinCodeStatus();
    }

    /**
     * Blocks the caller; see fetchRemainingAttempts for how the value is derived.
     */
    public int getRemainingAttempts() {
        return fetchRemainingAttempts();
    }

    /**
     * Blocks the caller and returns the raw signed status code, not a PinErrorType.
     */
    public int getPinStatus() {
        return fetchPinStatus();
    }

}
