/*
 * Public entry point of the InBlue SDK, built on SdkBase. It converts the public Environment,
 * Error and State enums to and from the library's internal numeric codes, and relays service
 * events to one InBlueLibListener. A caller builds it with a listener and then calls an init
 * overload, which converts the Environment before handing off to SdkBase. Service events arrive
 * through the ServiceListener from createInBlueServiceListener, which converts internal values
 * with getError and getState and logs whatever the app's listener throws.
 */
package com.jallazo.inblue.sdk;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.lib.control.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.lib.control.NotificationInfo;
import com.jallazo.inblue.sdk.lib.control.SdkBase;
import com.jallazo.inblue.sdk.service.ServiceListener;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.List;

public final class InBlueLib extends SdkBase {
    public final static String INCOMING_PUSH_INBLUE_MESSAGE_BUNDLE_KEY = "pushBundle";
    public final static String INCOMING_PUSH_INBLUE_MESSAGE_INTENT = "incomingMessage";

    /**
     * Receiver for every forwarded event. It may be null, in which case each callback below skips
     * the event.
     */
    private final InBlueLibListener listener;


    /**
     * Maps a public Environment to InBlueLibEnvironment by its numeric code, not its ordinal; for
     * example PROD carries code 3, so fromCode(3) is looked up. An unmatched code throws
     * IllegalArgumentException, so SdkBase.init never receives a null environment, and a null
     * argument fails on environment.get().
     */
    private InBlueLibEnvironment toLibEnvironment(Environment environment) {
        InBlueLibEnvironment env = InBlueLibEnvironment.fromCode(environment.get());

        if (env == null) {
            throw new IllegalArgumentException("Environment event " + environment + " is unknown");
        }

        return env;
    }

    @Override
    protected ServiceListener createInBlueServiceListener() {
        // Each callback follows the same pattern: skip when no listener is set, convert internal
        // values where needed, and catch and log what the listener throws so the exception does
        // not reach the service-side caller.
        return new ServiceListener() {
            @Override
            public void onInitSuccess() {
                if (listener != null) {
                    try {
                        listener.onInitSuccess();
                    } catch (Exception e) {
                        LogManager.e(TAG, "Error in InblueLib onInitSuccess() callback: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onKeyStatus(KeyStatus status) {
                if (listener != null) {
                    try {
                        listener.onKeyLoading(status);
                    } catch (Exception e) {
                        LogManager.e(TAG, "Error in InblueLib onKeyLoading() callback: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(InBlueLibError error) {
                if (listener != null) {
                    try {
                        // getError throws IllegalArgumentException for a code with no public Error
                        // constant; the catch below logs it, and the listener gets no onError call
                        // for that event.
                        listener.onError(getError(error));
                    } catch (Exception e) {
                        LogManager.e(TAG, "Error in InblueLib onError() callback: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStateChanged(InBlueState state) {
                if (listener != null) {
                    try {
                        // The internal state is passed to updateInBlueState before conversion. An
                        // unknown code from getState is therefore logged only after the state has
                        // been recorded, and because this sits inside the null check, nothing is
                        // recorded while no listener is set.
                        updateInBlueState(state);
                        listener.onStateHasChanged(getState(state));
                    } catch (Exception e) {
                        LogManager.e(TAG, "Error in InblueLib onStateHasChanged() callback: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPinCodeRequested(final VehicleView vehicle) {
                // PIN requests are dropped while getCurrentInBlueState() is PIN_CODE_BLOCKED, so
                // the app is not asked for a code in that state.
                if (listener != null && getCurrentInBlueState() != InBlueState.PIN_CODE_BLOCKED) {
                    try {
                        listener.onPinCodeRequested(vehicle);
                    } catch (Exception e) {
                        LogManager.e(TAG, "Error in InblueLib onPinCodeRequested() callback: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPairingEvent(final PairingResult result) {
            }

            @Override
            public void onUpdate(final List<VehicleView> vehicles) {
                if (listener != null) {
                    try {
                        listener.onUpdate(vehicles);
                    } catch (RuntimeException e) {
                        LogManager.e(TAG, "Error in InblueLib onUpdate() callback: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Looks up the public Error by internal code, not by ordinal. The codes have gaps: 19, 20, 22,
     * 31 and 32 have no constant, and any such code throws IllegalArgumentException.
     */
    @Override
    protected Error getError(InBlueLibError error) throws IllegalArgumentException {
        Error err = Error.fromCode(error.getCode());

        if (err == null) {
            throw new IllegalArgumentException("Error event " + error + " is unknown");
        }

        return err;
    }

    @Deprecated
    public NotificationInfos getNotificationInfos() {
        NotificationInfo inBlueNotificationInfos = getInBlueNotificationInfos();
        return new NotificationInfos(inBlueNotificationInfos.getSystem(), inBlueNotificationInfos.getToken());
    }

    /**
     * Same lookup as getError but for State. State codes 0 to 12 equal the constants' ordinals, so
     * code and ordinal agree for this enum.
     */
    @Override
    protected State getState(InBlueState state) throws IllegalArgumentException {
        State converted = State.fromCode(state.getCode());

        if (converted == null) {
            throw new IllegalArgumentException("Error event " + state + " is unknown");
        }

        return converted;
    }


    /**
     * Non-static inner class, so each instance keeps a reference to the InBlueLib that created it.
     * It adds no members to NotificationInfo.
     */
    public class NotificationInfos extends NotificationInfo {

        public NotificationInfos(final String system, final String token) {
            super(system, token);
        }
    }

    /**
     * Initialize a new SDK InBlue Instance
     *
     * @param listener The listener to bind to the instance
     */
    public InBlueLib(final InBlueLibListener listener) {
        // The listener is final and cannot be replaced later. Null is accepted and silences all
        // callbacks.
        this.listener = listener;
    }

    public enum KeyStatus {
        START_LOADING,
        LOADING,
        FINISH_LOADING,
        START_INSTALLATION_KEYS,
        FINISH_INSTALLATION_KEYS
    }

    /**
     * Each constant's code is what toLibEnvironment sends to InBlueLibEnvironment.fromCode, so
     * changing a code changes which internal environment init uses.
     */
    public enum Environment {
        DEVELOPMENT(0),
        VT_NEW_FEATURES(1),
        STAGE(2),
        PROD(3);

        private int code;

        Environment(int code) {
            this.code = code;
        }

        /**
         * Returns null rather than throwing for an index outside 0 to values().length - 1, for
         * example -1 or 4.
         */
        static Environment fromOrdinal(int ordinal) {
            if (ordinal >= 0 && ordinal < values().length) {
                return values()[ordinal];
            } else {
                return null;
            }
        }

        static Environment fromCode(int code) {
            for (Environment env : Environment.values()) {
                if (env.code == code) {
                    return env;
                }
            }

            return null;
        }

        public int get() {
            return code;
        }
    }

    /**
     * Each constant has a numeric code used by fromCode and getError, while the Parcelable form
     * carries the ordinal instead.
     */
    public enum Error implements Parcelable {
        NO_ERROR(0),
        SCANNING_FAILED(1),
        TA_DEPLOYMENT(2),
        INVALID_CREDENTIALS(3),
        WRONG_PIN_CODE(4),
        PIN_CODE_BLOCKED(5),
        KEY_IS_EXPIRED(6),
        KEY_NOT_YET_ACTIVE(7),
        PIN_CODE_EXCEEDED(8),
        RIGHTS_REFUSED(9),
        PIN_CODE_NOT_SET(10),
        WRONG_PIN_FORMAT(11),
        SYNC_ALREADY_ONGOING(12),
        RECEIVED_PACKET_WITH_WRONG_FORMAT(13),
        TIMEOUT_OCCURRED(14),
        CONNECTION_INTERRUPTED_BLE(15),
        BLE_CONNECTION_ERROR(16),
        OS_CONNECTION_ERROR(17),
        TA_PERSONALIZATION(18),
        /**
         * From here on, codes run ahead of ordinals: RECEIVING_DATA_TIMEOUT has code 21 but
         * ordinal 19, so the two must not be mixed.
         */
        RECEIVING_DATA_TIMEOUT(21),
        OTHER_ERROR(23),
        INSYNC_NOT_RECEIVED(24),
        DIAGNOSTIC_DATA_NOT_RECEIVED(25),
        NB_COMMAND_MAX_REACHED(26),
        REBOOT_NEEDED(27),
        WRONG_CHALLENGE(28),
        REPEATED_CHALLENGE(29),
        TA_UNINSTALLATION_FAILED(30),
        PIN_CODE_NOT_NEEDED(33),
        CHECK_FOR_REMOTE_DIAGNOSTIC(34);

        /**
         * Android's Parcelable contract requires this public static CREATOR. It reads back the
         * ordinal written by writeToParcel, and an out-of-range value yields null, not an
         * exception.
         */
        public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
            public Error createFromParcel(Parcel in) {
                return Error.fromOrdinal(in.readInt());
            }

            public Error[] newArray(int size) {
                return new Error[size];
            }
        };
        private int code;

        Error(int code) {
            this.code = code;
        }

        static Error fromOrdinal(int ordinal) {
            if (ordinal >= 0 && ordinal < values().length) {
                return values()[ordinal];
            } else {
                return null;
            }
        }

        static Error fromCode(int code) {
            for (Error error : Error.values()) {
                if (error.code == code) {
                    return error;
                }
            }

            return null;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the ordinal, not the code. Inserting or reordering constants therefore
            // changes how parcelled values are read, while changing a code does not affect the
            // parcel.
            dest.writeInt(this.ordinal());
        }
    }

    public enum State {
        NOT_INITIALIZED(0),
        INITIALIZING(1),
        TA_NOT_DEPLOYED(2),
        TA_READY_FOR_INSTALLATION(3),
        TA_INSTALLING(4),
        TA_FINALIZING(5),
        TA_PERSONALIZING(6),
        PIN_CODE_NOT_SET(7),
        READY(8),
        TA_UPDATING(9),
        PIN_CODE_BLOCKED(10),
        PUK_CODE_BLOCKED(11),
        TA_UNINSTALLING(12);

        private int code;

        State(int code) {
            this.code = code;
        }

        static State fromOrdinal(int ordinal) {
            if (ordinal >= 0 && ordinal < values().length) {
                return values()[ordinal];
            } else {
                return null;
            }
        }

        static State fromCode(int code) {
            for (State state : State.values()) {
                if (state.code == code) {
                    return state;
                }
            }

            return null;
        }

        public int get() {
            return code;
        }
    }

    /**
     * Initialize the InBlue SDK.
     *
     * @param serverName  the name of the server to connect to
     * @param environment the environment to use
     */
    public void init(Context context, String serverName, Environment environment) {
        // The environment is converted before super.init, so an unknown environment throws here
        // and SdkBase.init is never called.
        super.init(context, serverName, toLibEnvironment(environment));
    }

    /**
     * Initialize the InBlue SDK.
     *
     * @param serverName  the name of the server to connect to
     * @param environment the environment to use
     */
    public void init(Context context, String serverName, Environment environment, boolean showToast) {
        super.init(context, serverName, toLibEnvironment(environment), showToast);
    }

    /**
     * Refresh the transceiver information of the given vehicle.
     *
     * @param vehicule the vehicle to refresh
     */
    public void refreshTrxInfo(Vehicle vehicule) {
        LogManager.i(TAG, "refreshTrxInfo()");

        // With no service, the exception built by getNotInitializeException is thrown instead of
        // returning quietly.
        if (mService == null) {
            throw getNotInitializeException();
        }

        // The cast and the service call share one try block. A ClassCastException for a Vehicle
        // that is not a VehicleView, or any failure in the service, is only logged, and the caller
        // gets no signal.
        try {
            mService.refreshTrxInfo((VehicleView)vehicule);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

}
