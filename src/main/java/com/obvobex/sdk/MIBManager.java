package com.obvobex.sdk;

import android.content.Context;
import android.provider.Settings;

import com.google.firebase.iid.FirebaseInstanceId;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.InBlueLibListener;
import com.jallazo.inblue.sdk.Vehicle;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. init sets up the environment, then waits for a push id, then starts
 * InBlue and reports once through onInitLibEnded. initializeUser and refreshKeys require that
 * init.
 */
public class MIBManager {
    private static boolean initSuccessSent;
    private static boolean inblueLogEnabled;
    private static MIBLog.Level logLevel = MIBLog.Level.VERBOSE;
    private static MIBManager instance;
    public static final String TAG = "MIBManager";
    private static String sessionId;
    private static String mibFsUserToken;
    private static JSONObject logContext;
    ICommand command;
    private InBlueLib inBlueLib;
    private Context context;
    private MIBListener listener;
    private Date initDate;
    private MIBEnv.MIBEnvironment environment;
    private String token;
    private String currentKeyUserId;
    private boolean inblueInitialized = false;

    private boolean refreshing = false;

    private boolean initialized = false;
    private boolean readyNotified;
    private boolean forceInstallTa;
    private IOnPostResponse postListener;
    private IOnGetResponse onGetResponseListener;
    private IOnPatchResponse patchListener;
    private int retryCount = 0;

    private ValueObserver<String> pushIdPoller;
    private ValueObserver<Boolean> inblueInitPoller;
    private DelayedAction retryTimer;
    private boolean readyForKeys;

    private MIBManager() {
    }

    /**
     * Starts InBlue once a push id exists. If there is none yet, the id is polled. On expiry one
     * last direct read is tried before PUSH_ID_TIMEOUT is reported.
     */
    private void observePushId() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Launch observeForPushIdIsSet");
        if (getPushId() != null) {
            onPushIdReceived();
        } else {
            pushIdPoller = new ValueObserver<String>(5000, 500) {
                @Override
                void onExpired() {
                    // try to recover from fetch value by using stored push id
                    if (getPushId() == null) {
                        tryToSendInitEnded(new MIBException(MIBError.Name.PUSH_ID_TIMEOUT));
                    } else {
                        MIBLog.logInfo(TAG, "Get push id stored in cache");
                        onPushIdReceived();
                    }
                }

                @Override
                void onChanged(String v) {
                    onPushIdReceived();
                }

                @Override
                String fetchValue() {
                    MIBLog.logDebug(TAG, "Read push Id value: " + getPushId());
                    return getPushId();
                }
            };
            pushIdPoller.startIfNotRunning();
        }
    }

    private void onPushIdReceived() {
        MIBLog.logInfo(TAG, "Push id received: " + getPushId());
        startInBlue();
    }

    private synchronized void resetRetryCount() {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "resetCountRetryInitializeUserIfServerError");
        retryCount = 0;
    }

    @Deprecated
    public enum MIBLibState {
        INITIALIZING,
        NOT_INITIALIZED,
        PIN_CODE_NOT_SET,
        PIN_CODE_BLOCKED,
        PUK_CODE_BLOCKED,
        READY,
        TA_NOT_DEPLOYED,
        TA_READY_FOR_INSTALLATION,
        TA_INSTALLING,
        TA_FINALIZING,
        TA_PERSONALIZING,
        TA_UPDATING,
        UNKNOWN

    }

    /**
     * Static pass-throughs to the command, sync-data, TA and vehicle settings. Changes apply to
     * every user of those components.
     */
    public static class Configuration {
        public static int getCommandVehicleMaxRetry() {
            return MIBCommand.getMaxTries();
        }

        public static int getCommandVehicleTimeOut() {
            return MIBCommand.getCommandTimeoutMs();
        }

        /**
         * Get the delay, in ms, before sending a first remote log to the server when the remote logs are activated.
         *
         * @return the delay for remote log to start and backoff after startup, in milliseconds.
         */
        public static long getDelayRemoteLogBackground() {
            // Default 300000 ms, 5 minutes, when nothing is stored or the read fails.
            Long l = null;
            try {
                l = SharedSecureSettings.getLong(DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY);
            } catch (MIBException e) {
                MIBLog.logDebug(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY settings", e);
            }
            if (l == null) {
                l = 300000L;
            }
            return l;
        }

        /**
         * Get the delay, in ms, before sending a first remote log to the server, based on the activity of the application.
         *
         * @return the delay to start a pending remote log, in milliseconds.
         */
        public static long getDelayRemoteLogForeground() {
            // Default 30000 ms, 30 seconds, when nothing is stored or the read fails.
            Long l = null;
            try {
                l = SharedSecureSettings.getLong(DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY);
            } catch (MIBException e) {
                MIBLog.logDebug(TAG, "Cannot get DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY settings", e);
            }
            if (l == null) {
                l = 30000L;
            }
            return l;
        }

        public static int getDelayWaitForVehicleReady() {
            return MIBCommand.getVehicleReadyDelayMs();
        }

        public static int getMaxDelayToRefreshSyncDataCache() {
            return MIBSyncData.getMaxAgeMillis();
        }

        public static int getRequestDataVehicleMaxRetry() {
            return MIBCommand.getMaxTriesVehicleConnected();
        }

        public static int getTaInstallationTimeOut() {
            MIBLog.logEnter(TAG);
            return MIBTa.getInstance().getTimeoutMillis();
        }

        public static int getVehicleOutOfRangeDelay() {
            return MIBVehicle.proximityTimeoutMs;
        }

        public static void setCommandVehicleMaxRetry(int newCommandVehicleMaxRetry) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "SetCommandVehicleMaxRetry: " + newCommandVehicleMaxRetry);
            MIBCommand.setMaxTries(newCommandVehicleMaxRetry);
        }

        public static void setCommandVehicleTimeOut(int millisecondsTimeout) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setCommandVehicleTimeOut: " + millisecondsTimeout);
            MIBCommand.setCommandTimeoutMs(millisecondsTimeout);
        }

        /**
         * Set the delay before checking and sending a pending remote log to the server when the remote logs are activated.
         * <p>
         * It takes effect after the next remote log is scheduled.
         *
         * @param delayMs the time between two attempts to try to send remote logs if the previous one didn't succeed, in milliseconds.
         * @throws MIBException if the delay cannot be stored.
         */
        public static void setDelayRemoteLogBackground(int delayMs) throws MIBException {
            MIBLog.logInfo(TAG, "setDelayRemoteLogWhenAppNotRunning: " + delayMs + "ms");
            SharedSecureSettings.putInt(DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY, delayMs);
        }

        /**
         * Set the delay before checking and sending a pending remote log to the server, based on the activity of the application.
         * <p>
         * It takes effect after the next remote log is scheduled.
         *
         * @param delayMs the time between two attempts to try to send remote logs if the previous one didn't succeed, in milliseconds.
         * @throws MIBException if the delay cannot be stored.
         */
        public static void setDelayRemoteLogForeground(int delayMs) throws MIBException {
            MIBLog.logInfo(TAG, "setDelayRemoteLogWhenAppRunning: " + delayMs + "ms");
            SharedSecureSettings.putInt(DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY, delayMs);
        }

        public static void setDelayWaitForVehicleReady(int delayReady) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setDelayWaitForVehicleReady: " + delayReady);
            MIBCommand.setVehicleReadyDelayMs(delayReady);
        }

        public static void setMaxDelayToRefreshSyncDataCache(int maxAgeMs) {
            MIBLog.logInfo(TAG, "setMaxDelayToRefreshSyncDataCache: " + maxAgeMs + "ms");
            MIBSyncData.setMaxAgeMillis(maxAgeMs);
        }

        public static void setRequestDataVehicleMaxRetry(int newRequestDataVehicleMaxRetry) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setRequestDataVehicleMaxRetry: " + newRequestDataVehicleMaxRetry);
            MIBCommand.setMaxTriesVehicleConnected(newRequestDataVehicleMaxRetry);
        }

        public static void setTaInstallationTimeOut(int newTaInstallationTimeOut) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setTaInstallationTimeOut: " + newTaInstallationTimeOut);
            MIBTa.getInstance().setTimeoutMillis(newTaInstallationTimeOut);
        }

        public static void setVehicleOutOfRangeDelay(int outRangeDelay) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "setVehicleOutOfRangeDelay: " + outRangeDelay + "ms");
            // Written directly into the shared static field, so it affects every vehicle at once.
            MIBVehicle.proximityTimeoutMs = outRangeDelay;
        }
    }

    private final InBlueLibListener inblueListener = new InBlueLibListener() {

        // Three error kinds are dropped without reaching the listener. Every other error is first
        // sent to the listener as an MIBError.
        @Override
        public void onError(InBlueLib.Error error) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "Inblue sdk event info: " + error.name());

            // special cases
            switch (error) {
                case TA_DEPLOYMENT:
                case TA_PERSONALIZATION:
                case CHECK_FOR_REMOTE_DIAGNOSTIC: {
                    MIBLog.logDebug(TAG, "onError: ignore " + error.name());
                    return;
                }
                default:
                    break;
            }

            MIBError mibError = new MIBError(error);
            // inform test application when an error occur
            if (listener != null) {
                listener.onError(mibError);
                MIBListener.logOnError(new MIBException(mibError.getName()));
            }

            // These errors are handed to MIBCommand, which owns the pending command, and end here.
            // The remaining errors are also sent to the listener a second time, as an
            // MIBException.
            switch (error) {
                // resend command
                case NO_ERROR:
                case INVALID_CREDENTIALS:
                case KEY_IS_EXPIRED:
                case KEY_NOT_YET_ACTIVE:
                case TIMEOUT_OCCURRED:
                case CONNECTION_INTERRUPTED_BLE:
                case BLE_CONNECTION_ERROR: {
                    MIBCommand.getInstance().onErrorReceived(mibError);
                    return;
                }
                default:
            }

            MIBException exception = new MIBException(mibError.getName());
            // inform test application when an error occur
            if (listener != null) {
                listener.onError(exception);
                MIBListener.logOnError(exception);
            }
        }

        @Override
        public void onInitSuccess() {
            MIBLog.logEnter(TAG);
            /** Called when initialisation has completed and the library is ready for use */
            inblueInitialized = true;
            MIBLog.logInfo(TAG, "InBlue initialized");
            MIBLog.logInfo(TAG, "TA Version: " + getTAVersion());
            addLogContext("TA_VERSION", getTAVersion());

            MIBLog.logInfo(TAG, "INBLUE SDK Version: " + getInblueSDKVersion());
            addLogContext("INBLUE_VERSION", getInblueSDKVersion());
            // With the flag now set, this read fetches the id from InBlue and caches it in shared
            // settings.
            addLogContext(IB_APP_INSTALLATION_ID_KEY, getIbAppInstallationId());

            MIBLog.logDebug(TAG, "Inblue current state: " + inBlueLib.getCurrentState());
            tryToSendInitEnded(null);
        }

        @Override
        public void onKeyLoading(InBlueLib.KeyStatus keyStatus) {
            MIBLog.logInfo(TAG, "onKeyLoading " + keyStatus);

            //When TA is installed, update the vehicle list
            if (keyStatus == InBlueLib.KeyStatus.FINISH_INSTALLATION_KEYS) {
                new DelayedAction(new Runnable() {
                    @Override
                    public void run() {
                        MIBVehicle.updateVehicles(getInBlueLib().getVehicles());
                    }
                }, 1500L);
            }
        }

        @Override
        public void onPinCodeRequested(Vehicle vehicle) {
            MIBLog.logEnter(TAG);
            MIBLog.logInfo(TAG, "onPinCodeRequested");
            MIBLog.logInfo(TAG, "Vehicle : " + vehicle.getVirtualKey().toString());

            // The same fixed code is always presented. The user is never asked for a PIN.
            getInBlueLib().presentPinCode(vehicle, "000000");
        }

        @Override
        public void onStateHasChanged(InBlueLib.State state) {
            MIBLog.logEnter(TAG);
            MIBTa.getInstance().onStateChanged(state);
        }

        @Override
        public void onUpdate(List<? extends Vehicle> vehicles) {
            MIBLog.logEnter(TAG);
            MIBVehicle.updateVehicles(vehicles);
        }
    };

    /**
     * Maps the SDK level onto InBlue's five log flags. Each lower level turns off more of them,
     * and ERROR and NONE share the same setting. Throws through getInBlueLib if InBlue has not
     * been created.
     */
    private void applyLogConfiguration() {
        MIBLog.logEnter(TAG);

        InBlueLib mibLib = getInBlueLib();
        switch (logLevel) {
            case VERBOSE: {
                mibLib.setLogConfiguration(true, true, true, true, true);
                break;
            }
            case DEBUG: {
                mibLib.setLogConfiguration(true, true, true, true, false);
                break;
            }
            case INFO: {
                mibLib.setLogConfiguration(true, false, true, true, false);
                break;
            }
            case WARN: {
                mibLib.setLogConfiguration(false, false, true, true, false);
                break;
            }
            case ERROR:
            case NONE: {
                mibLib.setLogConfiguration(false, false, false, true, false);
                break;
            }
            default:
                MIBLog.logError(TAG, "unknown level: " + logLevel);
        }
    }

    private void markRefreshing() {
        MIBLog.logEnter(TAG);
        refreshing = true;
    }

    /**
     * initialized is cleared first, then InBlue is released and all observers and the log are
     * stopped. The runnable runs last, on the calling thread, so anything it starts sees a fully
     * stopped SDK.
     */
    public static void destroyService(Runnable runnable) {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "Call method destroyService");
        if (instance != null) {
            instance.initialized = false;
        }

        releaseLib();

        ValueObserver.stopAll();
        MIBVehicle.stopKeysObserver();
        MIBVehicle.stopUpdateLoop();
        MIBBleManager.getInstance().stopBleObserver();
        MIBLog.clear();

        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized MIBManager getInstance() {
        if (instance == null) {
            instance = new MIBManager();
        }
        return instance;
    }

    /**
     * After this, getInBlueLib throws until startInBlue creates a new library.
     */
    static void releaseLib() {
        MIBLog.logEnter(TAG);
        if (instance == null) {
            return;
        }
        if (instance.inBlueLib != null) {
            instance.inBlueLib.finish(instance.context);
        }
        instance.inBlueLib = null;
    }

    private synchronized int getRetryCount() {
        return retryCount;
    }

    /**
     * Set the mib fs user token.
     *
     * @param token The mib fs user token to be set.
     */
    public static void setMibFsUserToken(String token) {
        MIBManager.mibFsUserToken = token;
    }

    /**
     * Throws an unchecked RuntimeException, not MIBException. Callers must wait for onInitLibEnded
     * before touching InBlue.
     */
    static synchronized InBlueLib getInBlueLib() {
        InBlueLib mibLib = getInstance().inBlueLib;
        if (mibLib == null) {
            throw new RuntimeException("ObvoBex not initialized, wait for onInitLibEnded before processing any action");
        }
        return mibLib;
    }

    /**
     * false when nothing is stored or the read fails.
     */
    static boolean isRemoteLogEnabled() {
        boolean isRemoteLogEnabled = false;
        try {
            Boolean enabled = SharedSecureSettings.getBoolean(IS_REMOTE_LOG_ENABLED_KEY);
            isRemoteLogEnabled = enabled != null && enabled;
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot get IS_REMOTE_LOG_ENABLED key in shared settings", false);
        }
        return isRemoteLogEnabled;
    }

    static String getMibFsUserToken() {
        return mibFsUserToken;
    }

    private synchronized void incrementRetryCount() {
        MIBLog.logEnter(TAG);
        retryCount++;
    }

    /**
     * Each call builds a new InBlueLib and clears the ready flag. The log configuration must be
     * applied to the new instance before init, and the init observer is started first so its
     * expiry covers the whole init call.
     */
    private void startInBlue() {
        inblueInitialized = false;
        inBlueLib = new InBlueLib(inblueListener);
        applyLogConfiguration();

        MIBEnv mibEnv = MIBEnv.getInstance();
        MIBLog.logInfo(TAG, "Initialize InBlueLib");
        observeInblueInit();
        getInBlueLib().init(context, mibEnv.getSpCode(), mibEnv.getInBlueEnvironment(), inblueLogEnabled);
    }

    /**
     * The flag is set before anything else so re-entrant calls to tryToSendInitEnded return early.
     * The BLE observer starts even when no listener is set, but the listener callbacks and the
     * ready notification need one.
     */
    private void sendInitSuccess() {
        initSuccessSent = true;
        MIBBleManager.getInstance().startBleObserver();
        if (listener != null) {
            listener.onInitSuccess();
            listener.onInitLibEnded(null);
            MIBListener.logOnInitLibEnded(null);
            notifyReadyToSend();
        }
    }

    /**
     * Watches inblueInitialized. If InBlue never reports success before the observer expires, the
     * logcat is scanned for known causes. A detected debugger is reported ahead of a wrong app
     * signature, and INBLUE_INIT_TIMEOUT is the fallback.
     */
    private void observeInblueInit() {
        MIBLog.logDebug(TAG, "Launch observeForInblueOnInitSuccess");
        inblueInitPoller = new ValueObserver<Boolean>(30000, 500) {
            @Override
            void onExpired() {
                //Read the log to detect known error
                LogcatReader logReader = LogcatReader.getInstance();
                logReader.start();
                logReader.readLogcat();
                ErrorEntry debugger = logReader.findError(MIBError.Name.DEBUGGER_DETECTED);
                ErrorEntry wrongAppSignature = logReader.findError(MIBError.Name.WRONG_APP_SIGNATURE);

                //Stop the reader
                logReader.stop();

                if (debugger != null) {
                    tryToSendInitEnded(new MIBException(debugger.getName()));
                } else if(wrongAppSignature != null) {
                    tryToSendInitEnded(new MIBException(wrongAppSignature.getName()));
                } else {
                    tryToSendInitEnded(new MIBException(MIBError.Name.INBLUE_INIT_TIMEOUT));
                }
            }

            @Override
            void onChanged(Boolean v) {
                tryToSendInitEnded(null);
            }

            @Override
            Boolean fetchValue() {
                return inblueInitialized;
            }
        };
        inblueInitPoller.startIfNotRunning();
    }

    /**
     * Check if a command can be sent.
     *
     * @return true if commands can be sent, the return of the method is based on the MIB SDK State
     */
    @Deprecated
    public boolean canSendCommand() {
        return MIBCommand.getInstance().isWaitingForVehicle();
    }

    @Deprecated
    public void finish() {
        MIBLog.logEnter(TAG);
        getInBlueLib().finish(context);
    }

    /**
     * Return the list of all vehicles
     *
     * @return vector of all vehicles
     */
    public MIBVehicleTable getAllVehicles() {
        return MIBVehicle.currentVehicles;
    }

    /**
     * Get the URL of the environment initialized.
     *
     * @return the environment url.
     */
    public String getEnvUrl() {
        return MIBEnv.getInstance().getEnvUrl();
    }

    @Deprecated
    public ICommand getICommand() {
        return command;
    }

    /**
     * @return the app installation id or null if not yet available
     */
    public String getIbAppInstallationId() {
        // A stored id is always returned first. Before InBlue init the result is null, and after
        // it the id is read once and stored. Any read or JSON error also yields null.
        try {
            String installationId = SharedSecureSettings.getString(IB_APP_INSTALLATION_ID_KEY);
            if (installationId != null) {
                return installationId;
            } else if (!inblueInitialized) {
                MIBLog.logWarn(TAG, "App installation id not yet available. Must wait the full sdk initialization to get it");
                return null;
            } else {
                String value = new JSONObject(inBlueLib.getIdentificationData()).getString(INBLUE_APP_INSTALLATION_ID_JSON_FIELD);
                SharedSecureSettings.putString(IB_APP_INSTALLATION_ID_KEY, value);
                return value;
            }
        } catch (Exception e) {
            MIBLog.logDebug(TAG, "App installation id not yet available. Must wait the full initialization to get it", e);
            return null;
        }

    }

    /**
     * @return The version of Inblue SDK
     */
    public String getInblueSDKVersion() {
        return getInBlueLib().getVersion();
    }

    /**
     * Get current log verbosity level.
     *
     * @return a level of verbosity.
     */
    public MIBLog.Level getLogVerbosity() {
        // Defaults to DEBUG when nothing is stored or the read fails.
        try {
            String storedLevelName = SharedSecureSettings.getString(MIB_LOG_LEVEL_KEY);
            return storedLevelName == null ? MIBLog.Level.DEBUG : MIBLog.levelFromName(storedLevelName);
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot get MIBLogLevel value in shared settings", e, false);
            return MIBLog.Level.DEBUG;
        }
    }

    public String getPlatformId() {
        return MIBEnv.getInstance().getPlatformId();
    }

    /**
     * Return session ID of SDK parameters.
     *
     * @return The UID of SDK runtime session.
     */
    public String getSessionId() {
        // Static, so one id lives for the whole process and survives retryInit.
        if (sessionId == null) {
            sessionId = UUID.randomUUID().toString();
        }
        return sessionId;
    }

    public String getSpCode() {
        return MIBEnv.getInstance().getSpCode();
    }

    /**
     * @return The version of TA
     */
    public String getTAVersion() {
        return getInBlueLib().getTaVersion();
    }

    public String getUniqueAppOnDeviceId(Context context) {
        // ANDROID_ID is scoped per device and app signing key, not per installation.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    /**
     * Init the SDK.
     *
     * @param listener    listener
     * @param baseContext base context
     * @param token       token
     * @param environment mib environment
     * @throws MIBException
     */
    public void init(MIBListener listener, Context baseContext, String token, MIBEnv.MIBEnvironment environment,
                     MIBLog.Level verbosity, boolean storeLogInFile) throws MIBException {
        init(listener, baseContext, token, environment, verbosity, storeLogInFile, false, false,
                null, null, null, null);
    }

    /**
     * Initialize the SDK for the user. You must call this method every time the application starts before sending any command.
     * Keys will be deployed by the SDK on the device, if needed.
     *
     * @param keyUserId the key user id is mandatory to identify key and vehicles associated to a same user. {@link KEY_USER_NULL} error returned if missing.
     */
    public void initializeUser(String keyUserId) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method initializeUser: keyUserId=" + keyUserId);
        initializeUser(keyUserId, false);
    }

    /**
     * Check if the InBlue library is scanning.
     *
     * @return true if the InBlue library is scanning, else false.
     */
    @Deprecated
    public boolean isBleConnectivityEnabled() {
        return getInBlueLib().isScanning();
    }

    /**
     * @return true if BLE scan is running.
     */
    public boolean isBleScanStarted() {
        return MIBBleManager.getInstance().isScanStarted();
    }

    /**
     * @return true once the SDK is properly initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * @return true if the TA component is installed on the phone, else false.
     */
    public boolean isTAInstalled() {
        return MIBTa.getInstance().isInstalled();
    }

    /**
     * With the TA installed, keys are requested again and a 30000 ms timer reports
     * NO_KEY_RECEIVED_TIME_OUT if none arrive. handleAwaitedKeys restarts or cancels that timer.
     * Without a TA, an install is started and no timer is set.
     */
    void scheduleKeyRetry() {
        MIBLog.logEnter(TAG);
        MIBTa ta = MIBTa.getInstance();
        if (ta.isInstalled()) {
            // launch a timer to check if new keys has arrived after this timeout
            retryTimer = new DelayedAction(new Runnable() {
                @Override
                public void run() {
                    notifyRefreshStatus(MIBTa.KeyRetryStatus.NO_KEY_RECEIVED_TIME_OUT, null);
                    retryTimer = null;
                }
            }, 30000L);

            MIBTa.getInstance().refreshKeys();
        } else {
            //TA not installed, try to install the TA
            ta.installTa();
        }
    }

    void markReady() {
        readyForKeys = true;
    }

    void clearRefreshing() {
        MIBLog.logEnter(TAG);
        refreshing = false;
    }

    /**
     * Launch the key refreshing process.<br>
     * If the TA is installed, the keys awaited for the current vehicles are requested.<br>
     * If not, the SDK checks if there are available keys and then requests the TA installation.<br>
     *
     * @return true if the request for key of the current keyUserId has successfully been launch, false if another request is currently performed
     **/
    public boolean refreshKeys() {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method refreshKeys");
        MIBLog.logInfo(TAG, "Requesting server for available keys...");

        if (isRefreshing()) {
            MIBLog.logInfo(TAG, "A refresh key request is already running => abort this one");
            return false;
        }
        markRefreshing();

        if (MIBTa.getInstance().isInstalled()) {
            MIBLog.logInfo(TAG, "TA already installed, request for keys if available");
            requestKeysForVehicles(MIBVehicle.currentVehicles);
        } else {
            MIBLog.logInfo(TAG, "TA not installed, check if there are available keys then request for ta installation");
            requestKeys();
        }

        return true;
    }

    /**
     * Uninstall the TA and reinitialize the inblueLib. If you want to reinstallTA when you update your application for example.<br>
     * The application is restarted using the class activity passed in parameter after this reinitialization.
     *
     * @param activityClass activity to be restarted after killing the application.
     */
    public void reinitializeTA(Class<?> activityClass) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method reinitializeTA: activityClass=" + activityClass.getName());
        //To reinitialize the TA and the inblue lib you need to follow the steps below :
        MIBLog.logInfo(TAG, "Reinitialize the TA and the inblue lib");
        String dataDirPath = MIBHelpers.getDataDirPath(context);
        MIBTa.getInstance().uninstallTa(dataDirPath);
        MIBHelpers.relaunchApp(context, activityClass);
    }

    /**
     * Retry to initialize the MIB SDK, if a previous initMIB failed unexpectedly, mainly a network failure at start.
     */
    public void retryInit() throws MIBException {
        // Allowed only after an earlier init. Everything is torn down, then rebuilt with the saved
        // listener, context, token and environment and the stored log settings. Errors from the
        // rebuild go to onInitLibEnded.
        MIBLog.logInfo(TAG, "Call method retryInit");

        if (!initialized) {
            throw new MIBException(MIBError.Name.CALL_INIT_MIB_BEFORE, "retryInit cannot be call if init wasn't called before.");
        }

        destroyService(new Runnable() {
            @Override
            public void run() {
                // Both flags must be cleared, or doInit would return early and tryToSendInitEnded
                // would drop the new outcome.
                initialized = false;
                initSuccessSent = false;
                try {
                    configureAndInit(listener, context, token, environment,
                            getLogVerbosity(), isLogFileEnabled(), isRemoteLogEnabled(), MIBRemoteLogService.backgroundEnabled,
                            MIBRemoteLogService.notificationIconId, MIBRemoteLogService.notificationChannelTitle,
                            MIBRemoteLogService.notificationTitle, MIBRemoteLogService.notificationMessage);
                } catch (MIBException e) {
                    tryToSendInitEnded(e);
                }
            }
        });

    }

    /**
     * Retry to initialize the user if the previous attempt failed
     */
    public void retryInitializeUser() {
        // Repeats the last key user and forceInstallTa choice after clearing the TA install
        // parameters.
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call retryInitializeUser");

        MIBTa ta = MIBTa.getInstance();
        ta.resetInstallParams();
        initializeUser(currentKeyUserId, forceInstallTa);
    }

    @Deprecated
    public void sendGetAPIRequest(String urlFinal) {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "sendGetAPIRequest");
        MIBLog.logDebug(TAG, "url : " + urlFinal);
        new MIBRequestGet(context, urlFinal) {
            @Override
            public void onErrorResponse(MIBException ex) {
                if (onGetResponseListener != null)
                    onGetResponseListener.onGetError(ex.toJSON());
            }

            @Override
            public void onResponse(JSONObject responseData) {
                MIBLog.logDebug(RequestBase.TAG, "success : " + responseData);
                if (onGetResponseListener != null)
                    onGetResponseListener.onGetSuccess(responseData + "");
            }
        }.launch();
    }

    @Deprecated
    public void sendPatchApiRequest(String urlFinal, String jsonBody) throws JSONException {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "sendPatchApiRequest");
        MIBLog.logDebug(TAG, "url : " + urlFinal);
        MIBLog.logDebug(TAG, "data : " + jsonBody);
        new MIBRequestPatch(context, urlFinal) {
            @Override
            public void onErrorResponse(MIBException ex) {
                if (patchListener != null)
                    patchListener.onPatchError(ex.toJSON());
            }

            @Override
            public void onResponse(JSONObject responseData) {
                MIBLog.logDebug(RequestBase.TAG, "success : " + responseData);
                if (patchListener != null)
                    patchListener.onPatchSuccess(responseData + "");
            }
        }.launch();

    }

    @Deprecated
    public void sendPostAPIRequest(String urlFinal, String jsonBody) throws JSONException {
        MIBLog.logEnter(TAG);
        MIBLog.logDebug(TAG, "postApiRequest");
        MIBLog.logDebug(TAG, "url : " + urlFinal);
        MIBLog.logDebug(TAG, "data : " + jsonBody);
        MIBRequestPost reqPost = new MIBRequestPost(context, urlFinal) {
            @Override
            public void onErrorResponse(MIBException ex) {
                if (postListener != null)
                    postListener.onPostError(ex.toJSON());
            }

            @Override
            public void onResponse(JSONObject responseData) {
                MIBLog.logDebug(RequestBase.TAG, "success : " + responseData);
                if (postListener != null)
                    postListener.onPostSuccess(responseData + "");
            }
        };
        reqPost.launch(new JSONObject(jsonBody));
    }

    /**
     * Set log verbosity level of SDK.
     */
    public void setLogVerbosity(MIBLog.Level level) {
        try {
            SharedSecureSettings.putString(MIB_LOG_LEVEL_KEY, level.name());
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot set MIBLogLevel value in shared settings", e, false);
        }
    }

    /**
     * Set the delay (in milliseconds) to wait for the vehicle to be ready before sending a command.
     *
     * @param VehicleReadyDelayInMillis The wanted delay.
     * @deprecated Use Configuration.setDelayWaitForVehicleReady instead.
     */
    @Deprecated
    public void set_commandDelay(int VehicleReadyDelayInMillis) {
        MIBLog.logEnter(TAG);
        MIBCommand mibCommand = MIBCommand.getInstance();
        mibCommand.setVehicleReadyDelayMs(VehicleReadyDelayInMillis);
    }

    /**
     * Set the ICommand implemented by a mobile application.
     *
     * @param command an implementation of the ICommand
     */
    @Deprecated
    public void setiCommand(ICommand command) {
        MIBLog.logEnter(TAG);
        this.command = command;
    }

    @Deprecated
    public void setiOnGetResponseInterface(IOnGetResponse listener) {
        MIBLog.logEnter(TAG);
        if (listener != null) {
            this.onGetResponseListener = listener;
        }
    }

    @Deprecated
    public void setiOnPatchResponseInterface(IOnPatchResponse listener) {
        MIBLog.logEnter(TAG);
        if (listener != null) {
            this.patchListener = listener;
        }
    }

    @Deprecated
    public void setiOnPostReponseInterface(IOnPostResponse listener) {
        MIBLog.logEnter(TAG);
        if (listener != null) {
            this.postListener = listener;
        }
    }

    /**
     * Start a periodic scan to check for the presence of associated vehicles.
     * <p>
     * The scan will be done by the SDK background service.
     *
     * @throws MIBException in case of invalid configuration.
     */
    public void startBleScan() throws MIBException {
        MIBLog.logEnter(TAG);
        MIBBleManager.getInstance().startScan2();
    }

    /**
     * Stop the periodical BLE scan.
     */
    public void stopBleScan() {
        MIBLog.logEnter(TAG);
        MIBBleManager.getInstance().stopScan2();
    }

    static void storeRemoteLogEnabled(boolean enabled) {
        try {
            SharedSecureSettings.putBoolean(IS_REMOTE_LOG_ENABLED_KEY, enabled);
        } catch (MIBException e) {
            MIBLog.logError(TAG, "failed to add IS_REMOTE_LOG_ENABLED in shared settings", false);
        }
    }

    Context getContext() {
        return context;
    }

    synchronized JSONObject getLogContext() {
        return logContext;
    }

    /**
     * These strings name stored settings. Renaming one loses the value saved under the old name.
     */
    private static final String FAKE_TRANSCEIVER_ID_KEY = "fakeTransceiverId";

    private static final String MIB_LOG_LEVEL_KEY = "MIB_LOG_LEVEL";
    private static final String IS_REMOTE_LOG_ENABLED_KEY = "IS_REMOTE_LOG_ENABLED";
    static private final String DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT_KEY = "DELAY_FOR_SENDING_REMOTE_LOG_SHORT_WAIT";
    static private final String DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT_KEY = "DELAY_FOR_SENDING_REMOTE_LOG_LONG_WAIT";
    private static final String SHARED_PREFERENCE_IS_LOG_FILE_ENABLED_KEY = "is_log_file_enabled";
    private static final String INBLUE_APP_INSTALLATION_ID_JSON_FIELD = "appInstallationId";
    private static final String IB_APP_INSTALLATION_ID_KEY = "IB_APP_INSTALLATION_ID";

    String getKeyUserId() {
        return currentKeyUserId;
    }

    String getFakeTransceiverId() {
        String fakeTransceiverId = null;
        try {
            fakeTransceiverId = SharedSecureSettings.getString(FAKE_TRANSCEIVER_ID_KEY);
        } catch (MIBException e) {
            MIBLog.logDebug(TAG, "getFakeTransceiverId failed", e);
        }
        return fakeTransceiverId;
    }

    /**
     * @return The JSON string of the data used to store the keys server side
     */
    String getIdentificationData() {
        // Returns null until InBlue has reported init. Callers must handle it.
        if (!inblueInitialized) {
            MIBLog.logWarn(TAG, "Identification data not yet available. Must wait the full sdk initialization to get it");
            return null;
        } else {
            return inBlueLib.getIdentificationData();
        }
    }

    /**
     * @return true if the SDK logs should always be stored in a file on the device.
     */
    boolean isLogFileEnabled() {
        boolean isLogFileEnabled = false;
        try {
            Boolean enabled = SharedSecureSettings.getBoolean(SHARED_PREFERENCE_IS_LOG_FILE_ENABLED_KEY);
            if (enabled != null) {
                isLogFileEnabled = enabled;
            }
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot get isLogFileEnabled value in shared settings", e, false);
        }
        return isLogFileEnabled;
    }

    /**
     * Init the SDK.
     *
     * @param listener      listener
     * @param baseContext   base context
     * @param token         token
     * @param environment   mib environment
     * @param verbosity     log verbosity
     * @param storeLogInFile true if the sdk should store log in files on device
     * @param isRemoteLogEnabled (Beta) enables remote log.
     * @throws MIBException if a parameter is not set correctly
     */
    public void init(MIBListener listener, Context baseContext, String token, MIBEnv.MIBEnvironment environment,
                     MIBLog.Level verbosity, boolean storeLogInFile, boolean isRemoteLogEnabled) throws MIBException {
        init(listener, baseContext, token, environment, verbosity, storeLogInFile, isRemoteLogEnabled, false, null, null, null, null);
    }

    MIBListener getListener() {
        return listener;
    }

    /**
     * May be null until Firebase has issued a token, which observePushId waits for.
     */
    String getPushId() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    Date getInitDate() {
        return initDate;
    }

    boolean isReadyForKeys() {
        return readyForKeys;
    }

    boolean isRefreshing() {
        return refreshing;
    }

    private void storeLogFileEnabled(boolean storeLogInFile) {
        try {
            SharedSecureSettings.putBoolean(SHARED_PREFERENCE_IS_LOG_FILE_ENABLED_KEY, storeLogInFile);
        } catch (MIBException e) {
            MIBLog.logError(TAG, "Cannot set isLogFileEnabled value in shared settings", e, false);
        }
    }

    /**
     * Init the SDK.
     *
     * @param listener      listener
     * @param baseContext   base context
     * @param token         token
     * @param environment   mib environment
     * @param verbosity     log verbosity
     * @param storeLogInFile   true if the sdk should store log in files on device
     * @param isRemoteLogEnabled (Beta) enables remote log.
     * @param logServiceShouldAlwaysRun if true the log service will always run. Else the service is stopped when he app is killed.
     *                                  !!Warning: set to true may have consequences on battery drain. !!
     * @param safetyNotificationIconName notification icon shown to the user in case of service stared alone
     * @param safetyNotificationChannelTitle notification channel title for the service.
     * @param safetyNotificationTitle        notification title, shown alone in case of service stared alone
     * @param safetyNotificationMessage      notification message, shown alone in case of service stared alone
     * @throws MIBException if a parameter is not set correctly
     */
    public void init(MIBListener listener, Context baseContext, String token, MIBEnv.MIBEnvironment environment,
                     MIBLog.Level verbosity, boolean storeLogInFile, boolean isRemoteLogEnabled, boolean logServiceShouldAlwaysRun,
                     String safetyNotificationIconName, String safetyNotificationChannelTitle, String safetyNotificationTitle, String safetyNotificationMessage)
            throws MIBException {

        // -1 is kept when no icon name is given; configureAndInit replaces it with the app icon.
        int notificationIconId = -1;
        if (!MIBHelpers.isNullOrEmpty(safetyNotificationIconName)) {
            notificationIconId = MIBHelpers.getDrawableResourceId(baseContext, safetyNotificationIconName);
        }

        configureAndInit(listener, baseContext, token, environment, verbosity, storeLogInFile, isRemoteLogEnabled,
                logServiceShouldAlwaysRun, notificationIconId, safetyNotificationChannelTitle,
                safetyNotificationTitle, safetyNotificationMessage);
    }

    /**
     * Sent at most once per manager instance. readyNotified is never cleared here, so a retryInit
     * does not send it again. Both the TA install and the init success must be true. This method
     * can run from either side, and the second caller triggers it.
     */
    void notifyReadyToSend() {
        if (readyNotified) {
            return;
        }

        if (isTAInstalled() && initSuccessSent) {
            readyNotified = true;
            listener.onReadyToSendCommand();
            MIBListener.logOnReadyToSendCommand();
        }
    }

    /**
     * Initialize the SDK for the user. You must call this method everytime the application starts before sending any command.
     * Keys will be deployed by the SDK on the phone, if needed.
     * @param keyUserId the key user id is mandatory to identify key and vehicles associated to a same user. {@link KEY_USER_NULL} error returned if missing.
     * @param forceInstallTa automatically download and install the Ta
     */
    public void initializeUser (final String keyUserId, final boolean forceInstallTa) {
        MIBLog.logEnter(TAG);
        MIBLog.logInfo(TAG, "Call method initializeUser: keyUserId=" + keyUserId + ", forceInstallTA=" + forceInstallTa);
        addLogContext("LAST_KEY_USER", keyUserId);
        setKeyUserId(keyUserId);
        final MIBTa ta = MIBTa.getInstance();
        ta.resetInstallParams();
        this.forceInstallTa = forceInstallTa;

        try {
            initializeUserInternal(keyUserId, new Callback<JSONObject>() {
                @Override
                public void onResult(final JSONObject keys) {
                    try {
                        if(forceInstallTa && !ta.isInstalling()) {
                            MIBTa.getInstance().forceInstall(keys);
                        }
                    } catch (final MIBException ex) {
                        listener.onInitializeUserEnded(keyUserId, ex);
                        MIBListener.logOnInitializeUserEnded(keyUserId, ex);
                    }
                }
            }, null);
        } catch (final MIBException ex) {
            // Synchronous failures, such as init not done or no key user, are reported through the
            // listener when one is set, not thrown.
            if (listener != null) {
                listener.onInitializeUserEnded(keyUserId, ex);
                MIBListener.logOnInitializeUserEnded(keyUserId, ex);
            }
        }
    }

    /**
     * Compared with the stored SDK version after an app update. A change here, like a missing
     * stored value, triggers the TA cleanup check.
     */
    private static final String VERSION_SDK = "4.6.8";

    /**
     * Single exit point for the init outcome, fed by the MIBEnv error callback, the InBlue
     * onInitSuccess callback and both pollers. Only the first outcome reaches the listener: an
     * error, or a success once both MIBEnv is configured and InBlue has reported init. Until then,
     * null calls return without effect, so whichever source arrives last sends onInitSuccess.
     */
    private static void tryToSendInitEnded(MIBException error) {
        MIBLog.logEnter(TAG);

        MIBLog.logDebug(TAG, "tryToSendOnInitEnded, error: " + (error == null ? "null" : error.toString()));
        MIBManager mibManager = MIBManager.getInstance();
        MIBListener listener = mibManager.listener;
        if(listener == null) {
            MIBLog.logDebug(TAG, "tryToSendOnInitEnded / listener null, nothing to do => quit the method");
            return;
        }

        if(initSuccessSent) {
            MIBLog.logDebug(TAG, "tryToSendOnInitEnded / _isOnInitSuccessSent already sent,nothing to do => quit the method");
            return;
        }

        if(error != null) {
            if(listener != null) {
                // Both pollers are cancelled so a push id or InBlue timeout cannot fire a second
                // onInitLibEnded after this error.
                if(mibManager.pushIdPoller != null) {
                    mibManager.pushIdPoller.cancel();
                }

                // Marking the outcome as sent on error makes any later success or timeout a no-op.
                // Only doInit and retryInit clear the flag again.
                initSuccessSent = true;

                //Stop the poller
                if(mibManager.inblueInitPoller != null) {
                    mibManager.inblueInitPoller.cancel();
                }
                listener.onInitLibEnded(error);
            }
        } else if(MIBEnv.getInstance().isConfigured() && mibManager.inblueInitialized) {
            mibManager.sendInitSuccess();
        }
    }

    void cancelRetryTimer() {
        MIBLog.logEnter(TAG);
        if (retryTimer != null) {
            retryTimer.cancel();
        }
    }

    /**
     * A null value is skipped and keeps any earlier value for that key. Repeated keys overwrite.
     */
    synchronized void addLogContext(String key, String value) {
        if (value == null) {
            MIBLog.logDebug(TAG, "Don't add '" + key + "' to log context because value is not yet available");
            return;
        }

        if (logContext == null) {
            logContext = new JSONObject();
        }
        try {
            logContext.put(key, value);
        } catch (JSONException e) {
            MIBLog.logDebug(TAG, "Cannot add context info", e);
        }
    }

    /**
     * Acts only when the app itself was updated. A missing stored version counts as an older SDK,
     * and the TA cleanup is attempted.
     */
    private void checkSdkUpgrade(Context baseContext) {
        final String prevSdkVersion;

        if(!MIBHelpers.isAppUpdated(baseContext)) {
            //The app hasn't been updated
            return;
        }

        prevSdkVersion = MIBHelpers.getStoredSdkVersion();

        if(prevSdkVersion != null) {
            if(!VERSION_SDK.equals(prevSdkVersion)) {
                MIBLog.logInfo(TAG, "App has been upgraded and mib sdk is upgraded from " + prevSdkVersion + " to " + VERSION_SDK);
                deleteOutdatedTa(baseContext);
            } else {
                MIBLog.logInfo(TAG, "App has been upgraded, but mib sdk version hasn't changed.");
            }
        } else if(prevSdkVersion == null) {
            MIBLog.logInfo(TAG, "App has been upgraded and mib sdk version has changed");
            deleteOutdatedTa(baseContext);
        }
    }

    /**
     * Empty or missing device info values are not added.
     */
    private void addLogContextFromPrefs(String key, Context context) {
        MIBLog.logEnter(TAG);

        String value = (String) MIBHelpers.getDeviceInfo(context).get(key);
        if (!MIBHelpers.isNullOrEmpty(value)) {
            addLogContext(key, value);
        }
    }

    private void addLogContextFromSettings(String key) {
        MIBLog.logEnter(TAG);
        try {
            String value = SharedSecureSettings.getString(key);
            if (MIBHelpers.isNullOrEmpty(value)) {
                MIBLog.logDebug(TAG, "Cannot add key '" + key + "' to remote log context, value is not yet available");
            } else {
                addLogContext(key, value);
            }
        } catch (MIBException e) {
            MIBLog.logDebug(TAG, "Cannot read shared settings to feed log context", e);
        }
    }

    private boolean contextLogged = false;

    // this method can be called more than one time
    void initLogging(Context baseContext) throws MIBException {
        if (contextLogged) {
            return;
        }
        contextLogged = true;

        MIBLog.logEnter(TAG);
        // Shared settings must be ready before any of the reads below.
        SharedSecureSettings.init(baseContext);

        addLogContext("SESSION_ID", getSessionId());
        addLogContext("MIB_APP_ON_DEVICE_ID", getUniqueAppOnDeviceId(baseContext));
        addLogContext(IB_APP_INSTALLATION_ID_KEY, getIbAppInstallationId());

        MIBLog.init(baseContext, isLogFileEnabled());
        MIBLog.setLevel(getLogVerbosity());

        addLogContextFromPrefs("APP_VERSION", baseContext);
        addLogContextFromPrefs("APP_VERSION_CODE", baseContext);
        addLogContextFromPrefs("ANDROID_VERSION", baseContext);
        addLogContextFromPrefs("OS_API_LEVEL", baseContext);
        addLogContextFromPrefs("DEVICE", baseContext);
        addLogContextFromPrefs("MANUFACTURER", baseContext);
        addLogContextFromPrefs("MODEL", baseContext);
        addLogContextFromSettings("LAST_KEY_USER");
    }

    /**
     * Uninstalls the TA and clears the environment's secure prefs when the previous SDK predates
     * the current TA layout. The marker file keeps an existing TA untouched. Example: stored
     * "4.1.0" or null is deleted by the first branch, "4.5.2" by the second, and "4.6.0" or later
     * is kept.
     */
    private void deleteOutdatedTa(Context context) {
        if(!MIBHelpers.isAppUpdated(context)) {
            //The app hasn't been updated
            return;
        }

        boolean deleteTa = false;

        String dataDirPath = MIBHelpers.getDataDirPath(context);
        // The presence of this file in the data dir is the only signal checked for a 64-bit TA. If
        // it exists, nothing is deleted, whatever the stored version.
        File isV464 = new File(dataDirPath + "/" + "isV4-64");
        if(isV464.exists()) {
            //Means that the 64bits ta is installed
            return;
        }

        String prevVersionSDK = MIBHelpers.getStoredSdkVersion();

        //V3 version name was lower than 4
        if(prevVersionSDK == null || MIBHelpers.compareVersions(prevVersionSDK, "4.1.0") <= 0) {
            //Means that the ta is a 32bits version only and need to be deleted
            MIBLog.logInfo(TAG, "Previous version is V3 or V4 32bits only, delete TA");
            deleteTa = true;
        } else if(MIBHelpers.compareVersions(prevVersionSDK, "4.6.0") < 0) {
            MIBLog.logInfo(TAG, "Previous version is not 'single sdk', delete TA");
            deleteTa = true;
        }

        if(deleteTa) {
            dataDirPath = MIBHelpers.getDataDirPath(context);
            MIBTa mibTa = MIBTa.getInstance();
            mibTa.uninstallTa(dataDirPath);

            //Clear secure prefs
            MIBEnv mibEnv = MIBEnv.getInstance();
            mibEnv.clearSecurePrefs();
        }
    }

    /**
     * initLogging runs before validation so the checks below can log. Parameter errors throw
     * before initialized is set, so a corrected call can be made again. After a successful call,
     * later calls return early and only retryInit re-runs the sequence.
     */
    private void doInit(MIBListener listener, Context baseContext, String token, MIBEnv.MIBEnvironment environment) throws MIBException {
        initLogging(baseContext);

        MIBLog.logEnter(TAG);
        // check parameters and then init SDK
        if (MIBHelpers.isNullOrEmpty(token))
            throw new MIBException(MIBError.Name.TOKEN_EMPTY);
        if (listener == null)
            throw new MIBException(MIBError.Name.OBVOBEX_LISTENER_NULL);
        if (baseContext == null)
            throw new MIBException(MIBError.Name.BASE_CONTEXT_NULL);
        if (initialized) {
            MIBLog.logInfo(TAG, "Init call already performed, do nothing. Use retry init, if you want to force the reinitialization.");
            return;
        }
        initSuccessSent = false;
        // Set before the asynchronous steps, so isInitialized() is true while the environment,
        // push id and InBlue startup are still in progress.
        initialized = true;
        this.token = token;
        this.environment = environment;
        MIBRemoteLogService.scheduleLogRestart(baseContext);

        // clean app if an upgrade occurred
        checkSdkUpgrade(baseContext);
        // Must stay after checkSdkUpgrade. Storing the current version first would hide the
        // previous one from the upgrade check.
        MIBHelpers.storeSdkVersion();
        resetRetryCount();
        MIBLog.Level logLevel = getLogVerbosity();
        MIBManager.logLevel = logLevel;
        // InBlue logging is turned on only for VERBOSE and DEBUG. inblueLogEnabled is static and
        // is never set back to false in this class, so a lower level on a later init keeps it on.
        if (logLevel == MIBLog.Level.VERBOSE || logLevel == MIBLog.Level.DEBUG) {
            inblueLogEnabled = true;
            MIBManager.applyLogLevel(logLevel);
        }
        this.listener = listener;
        this.context = baseContext;

        initDate = new Date();
        MIBHelpers.logDeviceInfo(context);

        CrashHandler.install(context);

        MIBLog.logInfo(TAG, "Inblue log enabled: " + inblueLogEnabled);
        MIBVehicle.startKeysObserver();

        // On success the chain continues with observePushId, then startInBlue. On failure the
        // error goes straight to tryToSendInitEnded.
        MIBEnv.getInstance().init(context, token, environment, new Action2() {
            @Override
            public void execute() throws MIBException {
                observePushId();
            }
        }, new Callback<MIBException>() {
            @Override
            public void onResult(MIBException error) {
                tryToSendInitEnded(error);
            }
        });
    }

    /**
     * Used when the TA is missing. The first task installs the TA, the second reports
     * NO_AWAITING_KEY and the error callback reports KEY_REQUEST_FAIL. The last two end the
     * refresh.
     */
    void requestKeys () {
        MIBLog.logEnter(TAG);
        MIBKey.checkKeysAwaitingInstallation(null, currentKeyUserId, MIBVehicle.currentVehicles,
                new Task2() {
                    @Override
                    public void run() {
                        MIBTa.getInstance().installTa();
                    }
                },
                new Task2() {
                    @Override
                    public void run() {
                        notifyRefreshStatus(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
                    }
                },
                new Callback<MIBException>() {
                    @Override
                    public void onResult(MIBException ex) {
                        notifyRefreshStatus(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, ex);
                    }
                });
    }

    /**
     * Used when the TA is installed. The first task announces the request and arms the retry
     * timer. The second ends the refresh with NO_AWAITING_KEY but still asks the TA for keys.
     */
    void requestKeysForVehicles(MIBVehicleTable vehicles) {
        MIBLog.logEnter(TAG);
        final Callback<MIBException> onError = new Callback<MIBException>() {
            @Override
            public void onResult(MIBException ex) {
                notifyRefreshStatus(MIBTa.KeyRetryStatus.KEY_REQUEST_FAIL, ex);
            }
        };
        MIBKey.checkKeysAwaitingInstallation(null, getKeyUserId(), vehicles,
                new Task2() {
                    @Override
                    public void run() {
                        notifyRefreshStatus(MIBTa.KeyRetryStatus.TRY_TO_REQUEST_AWAITED_KEYS, null);
                        scheduleKeyRetry();
                    }
                },
                new Task2() {
                    @Override
                    public void run() {
                        notifyRefreshStatus(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
                        MIBTa.getInstance().refreshKeys();
                    }
                },
                onError);
    }

    /**
     * Logs only on a change. null to null is a no-op, otherwise the value is always replaced.
     */
    private void setKeyUserId(String keyUserId) {
        MIBLog.logEnter(TAG);
        if (keyUserId == null && currentKeyUserId == null)
            return;
        if (keyUserId == null || !keyUserId.equals(currentKeyUserId))
            MIBLog.logInfo(TAG, "Set currentKeyUserId to " + keyUserId);
        this.currentKeyUserId = keyUserId;
    }

    private void configureAndInit(MIBListener listener, Context baseContext, String token, MIBEnv.MIBEnvironment environment,
                                  MIBLog.Level verbosity, boolean storeLogInFile, boolean isRemoteLogEnabled,
                                  boolean logServiceShouldAlwaysRun, int notificationIconId, String safetyNotificationChannelTitle,
                                  String safetyNotificationTitle, String safetyNotificationMessage) throws MIBException {
        // The settings store is initialized here too, because the verbosity and log flags are
        // written before doInit reads them.
        addLogContext("MIB_ENV", environment.name());
        addLogContext("SESSION_ID", getSessionId());

        SharedSecureSettings.init(baseContext);

        // -1 means no icon was resolved by init, so the app icon is used.
        if (notificationIconId == -1) {
            MIBLog.logDebug(TAG, "Use app icon as notification icon");
            notificationIconId = MIBHelpers.getAppIconResourceId(baseContext);
        }

        MIBLog.logInfo(TAG, "Call method init: " +
                " token=" + (token == null ? "null" : "***") +
                ", mibEnvironment=" + environment +
                ", MIBLog.Level=" + verbosity +
                ", isMIBLogFileEnabled=" + storeLogInFile +
                ", isRemoteLogEnabled=" + logServiceShouldAlwaysRun);


        //Configuration
        setLogVerbosity(verbosity);
        storeLogFileEnabled(storeLogInFile);
        storeRemoteLogEnabled(isRemoteLogEnabled);
        if (!isRemoteLogEnabled) {
            MIBLog.logInfo(TAG, "The remote log service is disabled");
        }
        // Background mode needs remote logging enabled as well. With only
        // logServiceShouldAlwaysRun set, nothing is started.
        if (isRemoteLogEnabled && logServiceShouldAlwaysRun) {
            MIBRemoteLogService.enableBackgroundMode(baseContext, notificationIconId, safetyNotificationChannelTitle,
                    safetyNotificationTitle, safetyNotificationMessage);
        } else if (logServiceShouldAlwaysRun){
            MIBLog.logInfo(TAG, "The remote log background mode is disabled.");
        }

        doInit(listener, baseContext, token, environment);

    }

    void notifyRefreshStatus(MIBTa.KeyRetryStatus status, MIBException e) {
        MIBLog.logEnter(TAG);
        MIBTa ta = MIBTa.getInstance();
        MIBLog.logInfo(TAG, "Refresh keys: " + status.name());
        if (e != null) {
            MIBLog.logDebug(TAG, "Refresh keys", e);
        }
        // The three terminal statuses end the refresh. TRY_TO_REQUEST_AWAITED_KEYS and
        // WAIT_FOR_OTHER_KEYS leave it running.
        switch (status) {
            case NO_AWAITING_KEY:
            case KEY_REQUEST_FAIL:
            case NO_KEY_RECEIVED_TIME_OUT: {
                clearRefreshing();
            }
            default:
                break;
        }
        MIBListener theListener = listener;
        if (theListener != null) {
            // The key lists are read from the TA at notification time, once for the listener and
            // once for the log.
            theListener.onRefreshKeys(status,
                    ta.getKeysByCategory(MIBTa.KeyCategory.RECEIVED),
                    ta.getKeysByCategory(MIBTa.KeyCategory.AWAITED),
                    ta.getKeysByCategory(MIBTa.KeyCategory.PLANNED), e);

            MIBListener.logOnRefreshKeys(status,
                    ta.getKeysByCategory(MIBTa.KeyCategory.RECEIVED),
                    ta.getKeysByCategory(MIBTa.KeyCategory.AWAITED),
                    ta.getKeysByCategory(MIBTa.KeyCategory.PLANNED), e);
        }
    }

    /**
     * Keys still awaited keep the refresh going and restart the 30000 ms window from this point.
     * When none remain, the timer is cancelled and NO_AWAITING_KEY ends the refresh.
     */
    void handleAwaitedKeys(MIBVehicleTable vehicles) {
        MIBLog.logEnter(TAG);
        MIBTa mibTa = MIBTa.getInstance();
        mibTa.classifyKeys(vehicles, null);
        if (!mibTa.hasAwaitedKeys()) {
            cancelRetryTimer();
            notifyRefreshStatus(MIBTa.KeyRetryStatus.NO_AWAITING_KEY, null);
        } else {
            if (retryTimer != null) {
                retryTimer.reset();
            }
            notifyRefreshStatus(MIBTa.KeyRetryStatus.WAIT_FOR_OTHER_KEYS, null);
        }
    }

    /**
     * Throws when init was never called, or when neither this call nor an earlier one supplied a
     * key user id. A null keyUserId reuses the last stored one. Success or a final failure is
     * reported through onInitializeUserEnded before the optional callbacks run.
     */
    void initializeUserInternal(final String keyUserId, final Callback<JSONObject> onRequestAppInitSuccess,
                                final Callback<MIBException> onRequestAppInitFailed) throws MIBException {
        MIBLog.logEnter(TAG);
        if (!initialized) {
            throw new MIBException(MIBError.Name.MIB_SDK_NOT_INITIALIZED);
        }

        //Set the last current key user id before checking if the current key user id is null.
        setKeyUserId(keyUserId == null ? getKeyUserId() : keyUserId);

        if (getKeyUserId() == null) {
            throw new MIBException(MIBError.Name.KEY_USER_NULL);
        }

        new AppInitRequest(context, MIBEnv.getInstance().getAppPushName(), currentKeyUserId) {
            @Override
            protected void onResponse(JSONObject response) {
                // A success also resets the counter, so earlier 500s do not shorten the retry
                // budget of later calls.
                resetRetryCount();
                if (listener != null) {
                    listener.onInitializeUserEnded(getKeyUserId(), null);
                    MIBListener.logOnInitializeUserEnded(getKeyUserId(), null);
                }
                if(onRequestAppInitSuccess != null) {
                    onRequestAppInitSuccess.onResult(response);
                }
            }

            @Override
            protected void onErrorResponse(MIBException ex) {
                // on server error, relaunch init user (max 3 times)
                if (ex instanceof MIBExceptionApi) {
                    MIBExceptionApi mibExceptionApi = (MIBExceptionApi) ex;
                    if (mibExceptionApi.getHttpCode() == 500) {
                        incrementRetryCount();
                        final int currentRetryCount = getRetryCount();
                        if (currentRetryCount <= 3) {
                            MIBLog.logInfo(TAG, "App initialized has failed: retry " + currentRetryCount + "/" + 3);
                            new DelayedAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The retry keeps the callbacks passed to this call.
                                    try {
                                        initializeUserInternal(getKeyUserId(), onRequestAppInitSuccess, onRequestAppInitFailed);
                                    } catch (MIBException e) {
                                        if (listener != null) {
                                            listener.onInitializeUserEnded(getKeyUserId(), e);
                                            MIBListener.logOnInitializeUserEnded(getKeyUserId(), e);
                                        }
                                    }
                                }
                            }, 1000L);
                            return;
                        } else {
                            MIBLog.logError(TAG, "Max retry count of app initialized query is reached => give up");
                        }
                    }
                }
                // Any non-retried outcome resets the counter so the next user init starts again
                // from zero.
                resetRetryCount();

                if (listener != null) {
                    listener.onInitializeUserEnded(getKeyUserId(), ex);
                    MIBListener.logOnInitializeUserEnded(getKeyUserId(), ex);
                }
                if(onRequestAppInitFailed != null) {
                    onRequestAppInitFailed.onResult(ex);
                }
            }
        }.launch(60_000, 3);
    }

    /**
     * Only records the level and enables InBlue logging. It takes effect the next time startInBlue
     * applies the log configuration.
     */
    static void applyLogLevel(MIBLog.Level newLevel) {
        MIBLog.logEnter(TAG);
        inblueLogEnabled = true;
        // keep it, it will be applied later during mib sdk init
        logLevel = newLevel;
    }

    /**
     * @return Version of the MIB SDK.
     */
    public String getMibSDKVersion(){
        return VERSION_SDK;
    }

}
