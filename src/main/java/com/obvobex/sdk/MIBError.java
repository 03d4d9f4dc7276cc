/*
 * Turns an inBlue library error into a finer Name and a deprecated, coarser State, and holds the
 * one table of readable explanations keyed by Name. The constructor stores the inBlue error and at
 * once runs mapErrorToState, so both fields are fixed once the object exists. The getters,
 * toString and getExplanation only read those fields. The static getExplanation(Name) is shared:
 * MIBException.getMessage also calls it, so any Name gets its text there, whether or not it came
 * from inBlue. Fourteen inBlue errors have a mapping; any other leaves both name and state null.
 */
package com.obvobex.sdk;

import com.jallazo.inblue.sdk.InBlueLib;

/**
 * Class who map an inBlue Error to a MIB Error state.
 */
public class MIBError {


    /**
     * Associate the MIB error with an explanation.
     * Client can use the getExplanation method to get the explanation.
     */
    public enum Name {
        /**
         * The constant identifiers are visible to clients: toString returns them and
         * MIBException.toJSON writes them under "name", so renaming one changes the text clients
         * receive.
         */
        NO_ERROR,
        /**
         * mapErrorToState assigns only fourteen of these constants; the rest reach clients through
         * MIBException, whose constructors take a Name directly, or through the static
         * getExplanation.
         */
        INBLUE_NETWORK_CNX_ERROR,
        INBLUE_INIT_ERROR,
        INBLUE_INIT_TIMEOUT,
        TA_DEPLOYMENT_ERROR,
        TA_WRONG_PIN_CODE,
        TA_PIN_CODE_BLOCKED,
        TA_PIN_CODE_EXCEEDED,
        TA_PERSONALIZATION_ERROR,
        TA_CORRUPTED,
        TA_INIT_TIMEOUT,
        TRX_REJECT_CMD_INVALID_CREDENTIALS,
        TRX_REJECT_KEY_EXPIRED,
        TRX_REJECT_KEY_NOT_YET_ACTIVE,
        TRX_TIME_SYNC_ALREADY_ONGOING,
        TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT,
        TRX_PACKET_RECEPTION_TIMEOUT,
        TRX_CNX_INTERRUPTED,
        TRX_CNX_INITIALIZATION_ERROR,
        TRX_CNX_CONNECTING_ERROR,
        TRX_CNX_CONNECTED_ERROR,
        TRX_CNX_DISCONNECTING_ERROR,
        TRX_CNX_NO_BLE,
        COMMAND_CANCELED_BY_SDK,
        TRX_CNX_UNAVAILABLE,
        BLE_CNX_ERROR,
        BLE_GENERAL_ATTRIBUTE_PROTOCOL_FAILED,
        BLE_NOT_ENABLED_ON_DEVICE,
        BLE_SCAN_NOT_RUNNING,
        /**
         * MIBExceptionApi sets this when the response body holds an "error" object, even if
         * reading that object's fields later fails.
         */
        MIB_API_ERROR,
        /**
         * Set by MIBExceptionApi for a Volley NoConnectionError, with httpCode -1 and the Volley
         * message as detail.
         */
        MIB_API_CONNECTION_ERROR,
        /**
         * Set by MIBExceptionApi for a Volley TimeoutError, together with httpCode 408 and an
         * unchanged empty detail.
         */
        MIB_API_TIMEOUT_ERROR,
        MIB_API_JSON_PARSE_ERROR,
        MIB_API_NETWORK_ERROR,
        MIB_SDK_NOT_INITIALIZED,
        MIB_SHARE_PREF_NOT_INITIALIZED,
        MIB_KEY_USER_ID_NOT_SET,
        JSON_PARSE_ERROR,
        VEHICLE_NOT_AT_PROXIMITY,
        VEHICLE_UNKNOWN_STATUS,
        VEHICLE_IS_NULL,
        VEHICLE_STATUS_CHANGE_TIMEOUT,
        UNKNOWN_COMMAND,
        PUSH_ERROR,
        INBLUE_PUSH_ID_UNDEFINED,
        /**
         * Its explanation names the MIB authentication token, while INBLUE_SDK_TOKEN_EMPTY names
         * the token in the inBlue identification structure.
         */
        TOKEN_EMPTY,
        OBVOBEX_LISTENER_NULL,
        BASE_CONTEXT_NULL,
        CALL_INIT_MIB_BEFORE,
        CANNOT_INITIALIZED_SHARED_PREF,
        KEY_USER_NULL,
        NO_PUSH_RECEIVED,
        PLATFORM_ID_EMPTY,
        SPCODE_EMPTY,
        CLIENT_ID_EMPTY,
        CLIENT_SECRET_EMPTY,
        ENV_URL_EMPTY,
        APP_PUSH_NAME_EMPTY,
        TA_PROVIDE_MONITORING_CONNECTION_ERROR,
        TA_SUBSCRIBE_AVAILABLE_TIMEOUT,
        TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR,
        TA_ACK_DEPLOYMENT_CONNECTION_ERROR,
        TA_INSTALLATION_5001_ERROR,
        TA_INSTALLATION_5003_ERROR,
        PUSH_ID_TIMEOUT,
        KEY_ID_NOT_SET,
        CIDPU_NOT_SET,
        DEBUGGER_DETECTED,
        /**
         * Default name of every MIBException until a constructor replaces it; MIBExceptionApi
         * keeps it when there is no response body or the body has no "error" object.
         */
        UNKNOWN_ERROR,
        COMMAND_CANCELED,
        INBLUE_SDK_TOKEN_EMPTY,
        USER_NOT_INITIALIZED,
        WRONG_APP_SIGNATURE,
        TA_GTO_PROVIDER_NETWORK_ERROR,
        TA_GTO_PROVIDER_ERROR_7,
        TA_GTO_PROVIDER_ERROR_NO_HOSTNAME,
        TA_INSTALLATION_5004_ERROR,
        TA_INSTALLATION_5006_ERROR,
        INBLUE_SERVER_ERROR,
        PLATFORM_ID_UNKNOWN,
        /**
         * No case in getExplanation handles this constant, so it gets the default text.
         */
        MISMATCH_PLATFORM_AND_SDK_TYPES,
        SYNC_DATA_NOT_RECEIVED,
        SYNC_DATA_NOT_CHANGED,
        EMPTY_GETENV_ANSWER,
        KEY_NOT_YET_AVAILABLE,
        KEY_IS_EXPIRED,
        CMD_ALREADY_PROCESSING,
        MUST_WAIT_VEHICLE_READY,
        IGNITION_ON,
        SQL_EXCEPTION,
        UNKOWN_LOG_LEVEL_NAME,
        UNKOWN_LOG_LEVEL_CODE,
        FAIL_TO_INSTANTIATE_SHARED_SETTINGS
    }

    /**
     * Deprecated, please don't use it.
     */
    @Deprecated
    public enum State {
        /**
         * Each constant that mapErrorToState assigns has the same spelling as the inBlue error it
         * comes from, which is how the switch pairs them.
         */
        NO_ERROR,
        NETWORK_CONNECTIVITY,
        BLE_CONNECTIVITY,
        TA_DEPLOYMENT,
        INVALID_CREDENTIALS,
        WRONG_PIN_CODE,
        PIN_CODE_BLOCKED,
        KEY_IS_EXPIRED,
        KEY_NOT_YET_ACTIVE,
        PIN_CODE_EXCEEDED,
        SYNC_ALREADY_ONGOING,
        RECEIVED_PACKET_WITH_WRONG_FORMAT,
        TIMEOUT_OCCURRED,
        CONNECTION_INTERRUPTED_BLE,
        BLE_CONNECTION_ERROR,
        GATT_FAILED,
        TA_PERSONALIZATION
    }

    /**
     * A MIB Error is always associated with an inBlue error
     */
    private InBlueLib.Error error = InBlueLib.Error.NO_ERROR;

    /**
     * The client mib error.
     */
    private State state;

    /**
     * The mib error name, associated with an unique explanation.
     * Client can also user getExplanation.
     */
    private Name name;


    /**
     * Package-private constructor from a corresponding inBlue error
     * @param error the inBlue error to map
     */
    MIBError(InBlueLib.Error error) {
        MIBLog.logEnter("MIBError");
        // Must be stored before mapErrorToState runs, because its switch reads this.error; a null
        // error makes that switch throw NullPointerException.
        this.error = error;
        mapErrorToState();
    }

    /**
     * Map corresponding state.
     */
    private void mapErrorToState() {
        MIBLog.logEnter("MIBError");
        // Each case pairs one State with one Name, and the Name is not always the closest
        // spelling. For example, inBlue BLE_CONNECTION_ERROR becomes TRX_CNX_INITIALIZATION_ERROR
        // rather than BLE_CNX_ERROR.
        switch (this.error) {
            case NO_ERROR:
                this.state = State.NO_ERROR;
                this.name = Name.NO_ERROR;
                break;
            // Example: inBlue TA_DEPLOYMENT gives State.TA_DEPLOYMENT and
            // Name.TA_DEPLOYMENT_ERROR. getExplanation then returns "The TA installation has
            // failed" and toString returns "TA_DEPLOYMENT_ERROR".
            case TA_DEPLOYMENT:
                this.state = State.TA_DEPLOYMENT;
                this.name = Name.TA_DEPLOYMENT_ERROR;
                break;
            case INVALID_CREDENTIALS:
                this.state = State.INVALID_CREDENTIALS;
                this.name = Name.TRX_REJECT_CMD_INVALID_CREDENTIALS;
                break;
            case WRONG_PIN_CODE:
                this.state = State.WRONG_PIN_CODE;
                this.name = Name.TA_WRONG_PIN_CODE;
                break;
            case PIN_CODE_BLOCKED:
                this.state = State.PIN_CODE_BLOCKED;
                this.name = Name.TA_PIN_CODE_BLOCKED;
                break;
            // inBlue KEY_IS_EXPIRED maps to TRX_REJECT_KEY_EXPIRED, not to the Name
            // KEY_IS_EXPIRED, so the explanation is "The key is no more available".
            case KEY_IS_EXPIRED:
                this.state = State.KEY_IS_EXPIRED;
                this.name = Name.TRX_REJECT_KEY_EXPIRED;
                break;
            case KEY_NOT_YET_ACTIVE:
                this.state = State.KEY_NOT_YET_ACTIVE;
                this.name = Name.TRX_REJECT_KEY_NOT_YET_ACTIVE;
                break;
            case PIN_CODE_EXCEEDED:
                this.state = State.PIN_CODE_EXCEEDED;
                this.name = Name.TA_PIN_CODE_EXCEEDED;
                break;
            case SYNC_ALREADY_ONGOING:
                this.state = State.SYNC_ALREADY_ONGOING;
                this.name = Name.TRX_TIME_SYNC_ALREADY_ONGOING;
                break;
            case RECEIVED_PACKET_WITH_WRONG_FORMAT:
                this.state = State.RECEIVED_PACKET_WITH_WRONG_FORMAT;
                this.name = Name.TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT;
                break;
            // inBlue TIMEOUT_OCCURRED reaches clients as TRX_PACKET_RECEPTION_TIMEOUT, whose
            // explanation speaks of an awaited BLE packet.
            case TIMEOUT_OCCURRED:
                this.state = State.TIMEOUT_OCCURRED;
                this.name = Name.TRX_PACKET_RECEPTION_TIMEOUT;
                break;
            case CONNECTION_INTERRUPTED_BLE:
                this.state = State.CONNECTION_INTERRUPTED_BLE;
                this.name = Name.TRX_CNX_INTERRUPTED;
                break;
            case BLE_CONNECTION_ERROR:
                this.state = State.BLE_CONNECTION_ERROR;
                this.name = Name.TRX_CNX_INITIALIZATION_ERROR;
                break;
            case TA_PERSONALIZATION:
                this.state = MIBError.State.TA_PERSONALIZATION;
                this.name = Name.TA_PERSONALIZATION_ERROR;
                break;
            // An unmapped inBlue error leaves state and name at their field default of null, so
            // getName and getMIBError return null for it.
            default:
                break;
        }
    }

    /**
     * Get the mib error name
     * @return the error name
     */
    Name getName() {
        // Package-private, so only code in this package reads the Name directly; clients see it
        // through toString or getExplanation.
        return this.name;
    }

    /**
     * Get a short explanation of the mib error.
     *
     * @return the explanation
     */
    public String getExplanation() {
        // Delegates to the static table, so the instance and static lookups give the same text for
        // the same Name.
        return getExplanation(this.name);
    }

    /**
     * Deprecated, get the mapped error state.
     */
    @Deprecated
    public MIBError.State getMIBError() {
        // Returns the State picked at construction, or null for an unmapped inBlue error.
        return this.state;
    }

    /**
     * Get the name of the error
     */
    @Override
    public String toString() {
        // Returns the constant identifier, for example "TRX_CNX_INTERRUPTED" for an object built
        // from inBlue CONNECTION_INTERRUPTED_BLE; this relies on name having been mapped.
        return this.name.name();
    }



    /**
     * Get the explanation for an error name
     *
     * @return the explanation
     */
    public static String getExplanation(Name name) {

        // Each case returns a fixed string; a null name makes the enum switch throw
        // NullPointerException before any case is tried.
        switch (name) {
            case NO_ERROR:
                return "No error";
            case INBLUE_NETWORK_CNX_ERROR:
                return "Inblue lib meets a network error";
            case INBLUE_INIT_ERROR:
                return "Inblue lib cannot initialized";
            case INBLUE_INIT_TIMEOUT:
                return "Inblue lib takes too much time to initialize. If you're developing and have just " +
                        " switch from a preprod to a prod sdk or the opposite, make a clean on android studio, uninstall the app on the device and relaunch a build.";
            case TA_DEPLOYMENT_ERROR:
                return "The TA installation has failed";
            case TA_WRONG_PIN_CODE:
                // The "Unused in V3" suffix is only part of the returned string, not read by any
                // code. mapErrorToState still produces this Name and TA_PIN_CODE_BLOCKED,
                // TA_PIN_CODE_EXCEEDED, TA_PERSONALIZATION_ERROR and
                // TRX_TIME_SYNC_ALREADY_ONGOING.
                return "The pin code is wrong. Unused in V3";
            case TA_PIN_CODE_BLOCKED:
                return "The pin code is blocked. Unused in V3";
            case TA_PIN_CODE_EXCEEDED:
                return "Too many tries, the pin code is blocked. Unused in V3";
            case TA_PERSONALIZATION_ERROR:
                return "The TA initialization has failed. Unused in V3";
            case TA_CORRUPTED:
                return "The TA is corrupted. It can happen if some network errors happen during the installation.";
            case TA_INIT_TIMEOUT:
                return "TA takes too much time to finalize. It can happen if some network errors happen during the installation.";
            case TRX_REJECT_CMD_INVALID_CREDENTIALS:
                return "The challenge between the TRX and the smartphone has failed";
            case TRX_REJECT_KEY_EXPIRED:
                return "The key is no more available";
            case TRX_REJECT_KEY_NOT_YET_ACTIVE:
                return "The key is not yet available";
            case TRX_TIME_SYNC_ALREADY_ONGOING:
                return "The TRX time synchronization is already ongoing. Unused in V3";
            case TRX_RECEIVED_PACKET_WITH_WRONG_FORMAT:
                return "Bad BLE protocol packet received.";
            case TRX_PACKET_RECEPTION_TIMEOUT:
                return "An awaited BLE packet takes too much time to arrive.";
            case TRX_CNX_INTERRUPTED:
                return "The BLE connection between the trx and the device has failed.";
            case TRX_CNX_INITIALIZATION_ERROR:
                return "The connection initialization between the trx and the device has failed.";
            case TRX_CNX_CONNECTING_ERROR:
                return "An error occurred during the connecting phase for the TRX-DEVICE communication protocol.";
            case TRX_CNX_CONNECTED_ERROR:
                return "An error occurred during the connected phase for the TRX-DEVICE communication protocol.";
            case TRX_CNX_DISCONNECTING_ERROR:
                return "An error occurred during the disconnecting phase for the TRX-DEVICE communication protocol.";
            case TRX_CNX_NO_BLE:
                return "BLE not available for the TRX-Device communication";
            case TRX_CNX_UNAVAILABLE:
                return "The BLE TRX connection is not available.";
            case BLE_CNX_ERROR:
                return "A general BLE error occurred during the TRX-DEVICE communication protocol.";
            case BLE_GENERAL_ATTRIBUTE_PROTOCOL_FAILED:
                return "A General Attribute Protocol BLE error happened.";
            case BLE_NOT_ENABLED_ON_DEVICE:
                return "BLE is not enabled on the device.";
            case BLE_SCAN_NOT_RUNNING:
                return "The BLE scan is not running on the device.";
            case MIB_API_ERROR:
                return "A MIB Api error occurred.";
            case MIB_API_CONNECTION_ERROR:
                return "A MIB Api connection error occurred.";
            case MIB_API_TIMEOUT_ERROR:
                return "A MIB Api time out connection error occurred.";
            case MIB_API_JSON_PARSE_ERROR:
                return "A json sent by the MIB API is not correct.";
            case MIB_API_NETWORK_ERROR:
                return "A general network happened during a MIB api call.";
            case MIB_SDK_NOT_INITIALIZED:
                return "The MIB sdk failed to initialize.";
            case MIB_SHARE_PREF_NOT_INITIALIZED:
                return "The stored shared preference failed to initialize.";
            case MIB_KEY_USER_ID_NOT_SET:
                return "The key user id is not set.";
            case VEHICLE_NOT_AT_PROXIMITY:
                return "The vehicle is not detected.";
            case VEHICLE_UNKNOWN_STATUS:
                return "Don't know if the vehicle is closed or open.";
            case VEHICLE_IS_NULL:
                return "MIB lib internal eror, a vehicle object is null.";
            case VEHICLE_STATUS_CHANGE_TIMEOUT:
                 return "The new status (closed or open) takes too much time to be received. If it's systematic and you're performing your tests with a real vehicle " +
                         "and you're trying to open the vehicle, then check doors haven't been closed with the physical key.";
            case UNKNOWN_COMMAND:
                return "The sent command is unknown.";
            case UNKNOWN_ERROR:
                return "Unknown error";
            case PUSH_ERROR:
                return "Something is wrong with firebase push.";
            case INBLUE_PUSH_ID_UNDEFINED:
                return "The Inblue Push Id is not defined.";
                // TOKEN_EMPTY and INBLUE_SDK_TOKEN_EMPTY have separate cases and distinct texts,
                // so callers can tell the two missing tokens apart by message as well as by Name.
                case TOKEN_EMPTY:
                return "The MIB authentification token is not set.";
            case OBVOBEX_LISTENER_NULL:
                return "The obvobex event listener is not set.";
            case BASE_CONTEXT_NULL:
                return "The base context is not set in the MIB lib.";
            case CALL_INIT_MIB_BEFORE:
                return "ObvoBexLib.init mub be called before.";
            case CANNOT_INITIALIZED_SHARED_PREF:
                return "Cannot initialize share preferences.";
            case KEY_USER_NULL:
                return "The key user is null.";
            case NO_PUSH_RECEIVED:
                return "No push received: check the network, "+
                        " the app push name (it's displayed in the logcat console), " +
                        "the inblue configuration (ask the MIB team for)";
            // The configuration names from PLATFORM_ID_EMPTY to APP_PUSH_NAME_EMPTY share one
            // sentence pattern that differs only in the setting named.
            case PLATFORM_ID_EMPTY:
                return "The platform id is not set, ask the MIB team for checking your get env configuration.";
            case SPCODE_EMPTY:
                return "The spcode is not set, ask the MIB team for checking your get env configuration.";
            case CLIENT_SECRET_EMPTY:
                return "The client secret id is not set, ask the MIB team for checking your get env configuration.";
            case CLIENT_ID_EMPTY:
                return "The client  id is not set, ask the MIB team for checking your get env configuration.";
            case ENV_URL_EMPTY:
                return "The env url is not set, ask the MIB team for checking your get env configuration.";
            case APP_PUSH_NAME_EMPTY:
                return "The app push name is not set, ask the MIB team for checking your get env configuration.";
            case TA_PROVIDE_MONITORING_CONNECTION_ERROR:
                return "Failed to connect to TA server";
            case TA_SUBSCRIBE_AVAILABLE_TIMEOUT:
                return "Connection to TA server has timed out";
            // Fall-through: these two names and TA_PROVIDE_MONITORING_CONNECTION_ERROR all return
            // the same text, so callers must compare Names, not messages, to tell them apart.
            case TA_SUBSCRIBE_AVAILABLE_CONNECTION_ERROR:
            case TA_ACK_DEPLOYMENT_CONNECTION_ERROR:
                return "Failed to connect to TA server";
            case TA_INSTALLATION_5001_ERROR:
                return "Failed to connect to TA server (code: 5001).";
            case TA_INSTALLATION_5003_ERROR:
                return "Ta corrupted, probably due to an instable network during installation (code: 5003)";
            // Shares its wording with TA_INSTALLATION_5003_ERROR apart from the code in
            // parentheses; TA_CORRUPTED has its own, different text.
            case TA_GTO_PROVIDER_ERROR_7:
                return "Ta corrupted, probably due to an instable network during installation (code: 7)";
            case PUSH_ID_TIMEOUT:
                return "The push id is not set and the max wait delay has been reached. First, check the network. If it's ok and you've defined your own firebase service: check the google firebase configuration, " +
                        "the google-services.json file, the firebase service declaration in the manifest. If everything ok, ask the MIB Team to check the app push name.";
            case KEY_ID_NOT_SET:
                return "The key id is not set";
            case CIDPU_NOT_SET:
                return "The cidpu is not set";
            case DEBUGGER_DETECTED:
                return "The debugger is detected during the inblue initialiation or" +
                "the TA installation. Remove it and restart the app. You can launch the app with the debbuger if the TA installation is already performed " +
                "or attach it after the TA installation.";
            case COMMAND_CANCELED:
                return  "Command was canceled by the sdk";
            case INBLUE_SDK_TOKEN_EMPTY:
                return "No token found in inblue sdk identification structure";
            case JSON_PARSE_ERROR:
                return "Generic json parse error";
            case USER_NOT_INITIALIZED:
                return "User hasn't be initialized";
            case WRONG_APP_SIGNATURE:
                // The message carries literal newline characters and a keytool command whose
                // braced parts are for the reader to replace; no code fills them in.
                return "The certificate used to sign the application is not allowed to use the MIB SDK. " +
                        "The jks you use  must have a sha-256 corresponding to the sha-256 declared to the MIB Team. To obtain the sha-256 of your jks, use: \n" +
                        "keytool -list -v -keystore {keystore.jks} -alias {alias_name}\n";
            case TA_GTO_PROVIDER_NETWORK_ERROR:
                 return "Connection failed with inBlue server, check your connection.";
             case TA_GTO_PROVIDER_ERROR_NO_HOSTNAME:
                 return "Connection failed with inBlue server, hostname empty, It can happen because " +
                         " you try to use a prod sdk on a preprod env or the opposite. It could " +
                         " also happen after a network issue during the installation. In this last " +
                         " case the TA is corrupted and must be fully reinstalled.";
             case TA_INSTALLATION_5004_ERROR:
                 return "Inblue GTO Server error, should be due to server GTO down";
             case TA_INSTALLATION_5006_ERROR:
                 return "Inblue GTO Server error, TA corrupted, need to clear TA and relaunch";
             case INBLUE_SERVER_ERROR:
                 return "INBLUE server error";
             // COMMAND_CANCELED and COMMAND_CANCELED_BY_SDK are separate Names with nearly the
             // same text, so only the Name distinguishes them.
             case COMMAND_CANCELED_BY_SDK:
                 return "Command canceled by the sdk";
            case PLATFORM_ID_UNKNOWN:
                return "Unknown platform id, ask the mib team to check their server config.";
            case SYNC_DATA_NOT_RECEIVED:
                return "Sync data not received.";
            case SYNC_DATA_NOT_CHANGED:
                return "Sync data hasn't changed compared to data stored in cache.";
             case EMPTY_GETENV_ANSWER:
                 return "No MIB Environment parameters received. Check you're using the right MIB environment (prod or integ) when you're calling the MIB sdk initialization.  If ok, ask the MIB team to check your configuration is correctly set.";
             // Same text as TRX_REJECT_KEY_NOT_YET_ACTIVE, while KEY_IS_EXPIRED and
             // TRX_REJECT_KEY_EXPIRED differ in wording. Only the Name tells the inBlue-mapped key
             // errors from these two.
             case KEY_NOT_YET_AVAILABLE:
                 return "The key is not yet available";
             case KEY_IS_EXPIRED:
                 return "The key is expired";
             case CMD_ALREADY_PROCESSING:
                 return "A command is already processing. Wait for the current command is ended before retrying.";
             case MUST_WAIT_VEHICLE_READY:
                 return "The vehicle is not yet ready to receive a command. Retry later.";
             case UNKOWN_LOG_LEVEL_NAME:
                 return "Unknown log level name";
             case UNKOWN_LOG_LEVEL_CODE:
                 return "Unknown logcat level code";
             case SQL_EXCEPTION:
                 return "SQL Exception";
             case FAIL_TO_INSTANTIATE_SHARED_SETTINGS:
                 return "Cannot instantiate shared settings, received a null value";
             case IGNITION_ON:
                 return "IGNITION is set to ON. Commands cannot be processed.";

                 // Reached by any Name without a case, which at present is only
                 // MISMATCH_PLATFORM_AND_SDK_TYPES; a constant added to Name gets this text until
                 // a case is added here.
                 default:
                return "No detail, probably the dev has forgotten to fill this section, ask him (or her) to complete.";
        }
    }


}
