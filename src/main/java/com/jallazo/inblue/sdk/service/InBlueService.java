/*
 * Runs as an Android service that holds the SDK's runtime: it restores persisted codes and state,
 * then starts a TEE sequence and a push/platform sequence side by side. Once both have emitted, it
 * wires the vehicle, pin code, installation and diagnostic managers to a dispatcher that fans
 * their events out to registered ServiceListeners. startInit drives initialization and is reached
 * from registerListener or from a system restart with a null intent. The initialized, initializing
 * and retryPending flags guard it, so a failed platform sequence is retried on a later
 * connectivity event. Values that must survive restarts live in one private SharedPreferences
 * file, and in-process clients act through LocalBinder, whose methods mostly forward to the
 * managers.
 */
package com.jallazo.inblue.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.Gson;
import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.installation.InstallationManager;
import com.jallazo.inblue.sdk.pincode.PinCodeManager;
import com.jallazo.inblue.sdk.diagnostic.DiagnosticSender;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.lib.control.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.network.NetworkConnectionMonitor;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.IdentificationDataSmartphone;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.vehiclemanager.DeviceResult;
import com.jallazo.inblue.sdk.vehiclemanager.InternalVehicle;
import com.jallazo.inblue.sdk.vehiclemanager.LocSettingsFactory;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleManager;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult;
import com.jallazo.inblue.sdk.virtualkeymanager.Cidpu;
import com.jallazo.inblue.sdk.virtualkeymanager.InstalledState;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyService;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public final class InBlueService extends Service {

    /**
     * Intent extra keys read by onBind and onStartCommand; their values are copied into spCode and
     * platformId and persisted under the matching preference keys.
     */
    public static final String SP_CODE_EXTRA_KEY       = "ServiceProviderCode";
    public static final String PLATFORM_ID_EXTRA_KEY   = "JallazoPlatformId";
    static final String TAG = "InBlue.Service";

    /**
     * Keys inside the PREFS_NAME file. TEE_FOLDER_STATUS_KEY gates the one-off teeManager.refresh
     * in initTeeManager, SDK_STATE_PREF_KEY holds InBlueState codes, and
     * TA_INSTALLATION_INFOS_PREF_KEY holds InstallationData as Gson JSON. clearPreferences removes
     * every one of them at once.
     */
    public static final String TEE_FOLDER_STATUS_KEY       = "tee_folder_status_storage_preference";
    public static final String SP_CODE_PREF_KEY            = "sp_code_storage_preference";
    public static final String PLATFORM_ID_PREF_KEY        = "platform_id_storage_preference";
    public static final String PREFS_NAME                  = "inblue_sdk_persistent_values";
    public static final String APP_INSTALLATION_ID_PREF_KEY= "app_installation_id_storage_preference";
    public static final String DEVICE_ID_PREF_KEY          = "device_id_storage_preference";
    public static final String SDK_STATE_PREF_KEY          = "sdk_state_storage_preference";
    public static final String TA_INSTALLATION_INFOS_PREF_KEY = "ta_installation_infos_storage_preference";

    /**
     * Throttle for onConnected: 60 * 1000 ms, that is 60 s, must pass since lastConnectivityTime
     * before another TA FIFO retry runs.
     */
    private static final long MIN_RECONNECT_INTERVAL_MS = 60 * 1000L;

    /**
     * Listeners added and removed through LocalBinder; startInit hands this list to the
     * InBlueDispatcher it creates.
     */
    private final ArrayList<ServiceListener> listeners = new ArrayList<>();

    /**
     * Null until the first startInit; notifyState, notifyReady and notifyKeyStatus check it, while
     * observers wired later in initialization use it directly.
     */
    private InBlueDispatcher listener;

    /**
     * initializing is true from startInit or a retry until the zip in initTeeManager finishes;
     * initialized becomes true on a completed zip. retryPending is set by the platform sequence's
     * doOnError and consumed by the zip's onError or by onConnected, each of which clears it
     * before calling initTeeManager again.
     */
    private boolean initialized = false;
    private boolean initializing = false;
    private boolean retryPending = false;

    private InBlueState state;
    /**
     * Defaults to "" and is set back to "" when an extra is missing, because it is handed to
     * setScanFilterKey and the TeeManager constructor.
     */
    private String spCode = "";
    private String pendingCode;
    private String platformId;
    private String installationId = "";
    private InstallationManager installationManager = null;

    private VehicleManager vehicleManager;
    /**
     * Time of the last accepted connectivity event; set by internetInitSequence and advanced in
     * place by onConnected.
     */
    private Date lastConnectivityTime = null;
    /**
     * Scan state captured by onAppBackground so that onAppForeground can restart a scan it
     * stopped.
     */
    private boolean scanActive = false;
    private TeeManager teeManager;
    private NetworkConnectionMonitor networkMonitor;
    private PinCodeManager pinCodeManager;
    private SecurePlatformManager platformManager;
    private DiagnosticSender diagnosticManager;
    /**
     * Created in startInit after initTeeManager has been subscribed; stays null if the About
     * constructor throws, and buildAbout then returns null.
     */
    private About about;

    /**
     * One binder instance is returned by every onBind; its methods act on this service's fields.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Subscribed in initVehicleManager; each onNext carries the full vehicle list.
     */
    private Observer<List<VehicleView>> vehiclesObserver = new Observer<List<VehicleView>>() {

        @Override
        public void onSubscribe(Disposable d) {
            LogManager.w(TAG, "vehiclesObserver " + "onSubscribe()");
        }

        @Override
        public void onNext(List<VehicleView> vehicles) {
            // Key data in about follows the latest list; if About construction failed in startInit
            // the update is skipped with an error log and listeners are still notified.
            if(about!=null) {
                about.updateKey(vehicles);
            }else{
                LogManager.e(TAG,"mAbout null");
            }
            // listener is created in startInit before initTeeManager can create the vehicle
            // manager that feeds this observer, so it is set when onNext runs.
            notifyVehicles(vehicles);
        }

        @Override
        public void onError(Throwable e) {
            LogManager.e(TAG, "Error in vehicle list observable: " + e.getMessage());
        }

        @Override
        public void onComplete() {
            LogManager.w(TAG, "onComplete() shouldn't be called on PublishSubject");
        }
    };

    /**
     * Clears every key in PREFS_NAME, including installation id, device id, saved state and the
     * TEE folder flag, so the next start generates a fresh installation id and initTeeManager
     * refreshes the TEE folder again.
     */
    private void clearPreferences() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        LogManager.d(TAG,"Inblue shared prefs has been resetting successfully");
    }

    /**
     * A labelRes of 0 means the manifest label is a literal string, so nonLocalizedLabel is used;
     * otherwise the string resource is resolved for the current locale.
     */
    private String getAppLabel(){
        ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : getApplicationContext().getString(stringId);
    }

    /**
     * Returns "" when the package lookup fails; otherwise PackageInfo.versionName, which is null
     * when the manifest sets no version name.
     */
    private String getAppVersionName(){
        String versionName = "";
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }


    /**
     * Refreshes the shared About with live values and returns it; called by getAboutInfo and
     * before each diagnostic send.
     */
    private About buildAbout(){

        // about is built in startInit after the network monitor, so without it there is nothing
        // to update.
        if (about == null || networkMonitor == null)
            return about;
        // Connectivity, Google Play services version and platform API version are read on every
        // call rather than cached; the Play services version stays 0 when that package is not
        // installed.
        boolean bleConn = networkMonitor.isBluetoothEnabled();
        boolean netConn = networkMonitor.isInternetConnected();
        int playServicesVersion = 0;

        try {
            playServicesVersion = getApplicationContext().getPackageManager().getPackageInfo(
                    "com.google.android.gms", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The shared about instance is updated in place and returned.
        about.updateSmartphoneInfos(bleConn, netConn, playServicesVersion);
        // state is restored by startInit before about is created, so it is non-null here.
        about.updateApplicationInfos(PushManager.getInstance().getToken(),state.toString());

        // The API version is added only once the platform sequence has created platformManager.
        if(platformManager != null)
            about.updatePlatformInfos(platformManager.getApiVersion());

        return about;
    }

    /**
     * Blocks the calling thread until observeLog emits its first item; an error is mapped to "Not
     * installed". An empty completion instead makes blockingFirst throw NoSuchElementException,
     * which startInit catches when it builds About.
     */
    private String getTeeVersion() {
        return teeManager.observeLog().onErrorReturn(new Function<Throwable, String>() {
            @Override
            public String apply(Throwable throwable) throws Exception {
                return "Not installed";
            }

        }).blockingFirst();
    }

    /**
     * Same blocking pattern as getTeeVersion, with 0 as the result when getKeyCount errors.
     */
    private Integer getTeeVersionCode() {
        return teeManager.getKeyCount().onErrorReturn(new Function<Throwable, Integer>() {
            @Override
            public Integer apply(Throwable throwable) throws Exception {
                return 0;
            }
        }).blockingFirst();
    }

    private String getTeeFirmwareId() {
        return teeManager.getSdkVersion();
    }

    private String getTeeModel() {
        return teeManager.getPlatformSdkVersion();
    }

    private String getTeeSerialNumber(){
        return teeManager.getBuildNumber();
    }

    /**
     * Yields the code of INSTALLED when teeManager reports ready and the code of NOT_INSTALLED
     * otherwise; values()[ordinal()] returns the same constant it is given.
     */
    private String getInstallStatusText(){
        InstalledState installedState = InstalledState.INSTALLED;

        if(!teeManager.isReady()){
            installedState = InstalledState.NOT_INSTALLED;
        }
        return InstalledState.values()[installedState.ordinal()].getCode();
    }

    /**
     * Needs vehicleManager, so it is called only from the zip combiner, after initVehicleManager,
     * and only when connected to the platform. The same vehicleManager fills two constructor
     * roles. Pin code errors and states go to the same observers as the other managers, so a pin
     * code state change is persisted and dispatched like any other.
     */
    private void initPinCodeManager() {
        pinCodeManager = new PinCodeManager(vehicleManager, teeManager, vehicleManager);
        pinCodeManager.getErrorEvents()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(errorObserver());

        pinCodeManager.getPinCodeStateEvents()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(inBlueLibStateObserver());
    }

    /**
     * Key status events are dropped when no dispatcher exists yet.
     */
    private void notifyKeyStatus(InBlueLib.KeyStatus s) {
        if (listener != null)
            listener.dispatchKeyStatus(s);
    }

    /**
     * Stored as Gson JSON; getSavedTaInstallationInfos parses it back when the next
     * InstallationManager is built.
     */
    private void saveTaInstallationInfos(InstallationManager.InstallationData teInstallationInfos) {
        String InstallationText = new Gson().toJson(teInstallationInfos);
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(TA_INSTALLATION_INFOS_PREF_KEY, InstallationText);
        editor.apply();
    }


    /**
     * Called from startScanning, which only runs once initialized is true, after startInit has set
     * listener.
     */
    private void notifyError(InBlueLibError errorCode) {
        listener.dispatchError(errorCode);
    }

    /**
     * Single path for every state change. The field is set first so that installationManager and
     * the dispatcher see the new value, then the code is persisted for getSavedState on the next
     * start. Before internetInitSequence creates installationManager only the dispatch and save
     * run; that sequence pushes the current state itself.
     */
    private void onStateChanged(InBlueState newState) {
        state = newState;
        if(null != installationManager)
            installationManager.setState(state);
        if (null != listener)
            listener.dispatchStateChanged(newState);
        saveState(newState);
    }

    /**
     * Builds and starts the vehicle manager on the VirtualKeyService returned by the TEE init,
     * then subscribes each of its streams. Vehicle lists are produced on the computation scheduler
     * and delivered on io; the other streams use io for both.
     */
    private void initVehicleManager(VirtualKeyService keyService) {
        vehicleManager = new VehicleManager(getApplicationContext(), keyService);
        vehicleManager.start();
        vehicleManager.setScanFilterKey(spCode);
        vehicleManager.getVehicleUpdates()
                .subscribeOn(Schedulers.computation())
                .observeOn(Schedulers.io())
                .subscribe(vehiclesObserver);

        vehicleManager.getVehicleViewUpdates()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(pinCodeRequestedObserver());

        vehicleManager.getKeyStatusSubject()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(keyLoadingObserver());

        // onConnected and onDisconnected skip the vehicle manager while it is null, so the current
        // connectivity is pushed once here; a missing monitor counts as offline.
        vehicleManager.setNetworkReady(networkMonitor != null && networkMonitor.isInternetConnected());

        vehicleManager.getErrors()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(errorObserver());

        vehicleManager.getComEvents()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(inBlueLibStateObserver());

        vehicleManager.getPairingEvents()
                .subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(vehicleEventObserver());
    }

    /**
     * A null code is written as-is, which SharedPreferences treats as removing the key;
     * getSavedSpCode then returns "".
     */
    private void saveSpCode(String spCode) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(SP_CODE_PREF_KEY, spCode);
        editor.apply();
    }

    /**
     * Relies on listener already being set, as explained at vehiclesObserver.
     */
    private void notifyVehicles(List<VehicleView> vehicles) {
        listener.dispatchUpdate(vehicles);
    }

    /**
     * Set to true once initTeeManager has refreshed the TEE folder; it goes back to false only
     * when clearPreferences wipes the file.
     */
    private void saveTeeFolderStatus(boolean ready) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putBoolean(TEE_FOLDER_STATUS_KEY, ready);
        editor.apply();
    }

    /**
     * Replaces any previous monitor, unregistering it first so only one receiver reports
     * connectivity. Its onConnected callback is the retry point both for a failed init and for TA
     * FIFO operations.
     */
    private void initNetworkMonitor() {
        LogManager.i(TAG, "initNetworkChangeReceiver()");
        if (networkMonitor != null)
            networkMonitor.unregister();
        networkMonitor = new NetworkConnectionMonitor(getApplicationContext(),
                new NetworkConnectionMonitor.ConnectivityListener() {

            @Override
            public void onConnected() {
                if(vehicleManager != null) {
                    vehicleManager.setNetworkReady(true);
                }

                // Not initialized and not initializing: the whole init restarts only if the
                // platform sequence failed earlier; otherwise this event changes nothing beyond
                // the vehicle manager's network flag.
                if (!initialized && !initializing){
                    if(retryPending) {
                        retryPending = false;
                        initializing = true;
                        initTeeManager();
                    }
                }else{
                    // Initialized or still initializing: pending TA FIFO work is retried at most
                    // once per MIN_RECONNECT_INTERVAL_MS. Example: with the mark at t=0 s, an
                    // event at t=45 s does nothing, while one at t=61 s runs the retry and moves
                    // the mark to 61 s.
                    Date currentTime = new Date(System.currentTimeMillis());
                    if(lastConnectivityTime != null) {
                        if(currentTime.after(new Date(
                                lastConnectivityTime.getTime() + MIN_RECONNECT_INTERVAL_MS))) {
                            // setTime updates the shared Date in place rather than replacing it.
                            lastConnectivityTime.setTime(currentTime.getTime());
                            retryTaFifoOperation();
                        }
                    }else{
                        // The first event only records the time; no retry runs.
                        lastConnectivityTime = new Date(currentTime.getTime());
                    }
                }
            }

            @Override
            public void onDisconnected() {
                if(vehicleManager != null) {
                    vehicleManager.setNetworkReady(false);
                }
            }
        });

        LogManager.i(TAG,"Internet connectivity: " +
                (networkMonitor.isInternetConnected() ? "Enabled" : "Disabled"));
        LogManager.i(TAG, "BLE connectivity: " +
                (!networkMonitor.isBluetoothEnabled() ? "Disabled" : "Enabled"));
    }

    /**
     * Stores the state's code, which getSavedState reads back as an index into
     * InBlueState.values().
     */
    private void saveState(InBlueState state){
        LogManager.i(TAG,"state : "+state+"("+state.getCode()+")");
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putInt(SDK_STATE_PREF_KEY,state.getCode());
        editor.apply();
    }

    private void savePlatformId(String platformId) {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE).edit();
        editor.putString(PLATFORM_ID_PREF_KEY, platformId);
        editor.apply();
    }

    /**
     * Initializes the {@link TeeManager} together with the platform sequence, then sets up
     * vehicle, pin code and diagnostic handling once both are ready.
     */
    private void initTeeManager() {

        LogManager.i(TAG,"initTeeManager()");

        Observable<TeeManager> teeInitSequence;

        Observable<InstallationManager> fifoSequence;


        // teeManager is reused across retries, so it keeps the spCode and installationId given on
        // first creation even if those fields change later.
        if (null == teeManager) {
            teeManager = new TeeManager(getApplicationContext(), spCode, installationId);
        }
        // One-off refresh, remembered in preferences so that later inits and restarts skip it
        // until clearPreferences resets the flag.
        if (!isTeeFolderReady()){
            teeManager.refresh();
            saveTeeFolderStatus(true);
        }
        // initTaAdmin results are moved to the main thread; internetInitSequence is subscribed
        // without a scheduler change here.
        teeInitSequence = teeManager.initTaAdmin().observeOn(AndroidSchedulers.mainThread());
        fifoSequence = internetInitSequence();

        // zip waits for the first item of both sequences, and the combiner then does all wiring
        // that needs both TeeManager and InstallationManager. If either sequence errors the
        // combiner never runs and onError handles the failure; if one completes without emitting,
        // onComplete arrives without the combiner having run.
        Observable.zip(teeInitSequence, fifoSequence, new BiFunction<TeeManager, InstallationManager, Boolean>() {
            @Override
            public Boolean apply(TeeManager v1, InstallationManager v2) throws Exception {
                LogManager.i(TAG, "scanningManager and teeManager initialized");

                // Runs on every successful init, before any vehicle wiring.
                installationManager.checkForUpdates();

                // Resumes an uninstall that was persisted as TA_UNINSTALLING: with the TA ready
                // the uninstall is requested again, otherwise resetState clears the persisted data
                // and sets TA_NOT_DEPLOYED.
                if (state.equals(InBlueState.TA_UNINSTALLING)) {
                    if (v1.isReady()) {
                        installationManager.uninstallTa();
                    } else {
                        resetState();
                    }
                }

                // v1 is passed as the VirtualKeyService; initVehicleManager must come before
                // initPinCodeManager and the diagnostic subscription, both of which use
                // vehicleManager.
                initVehicleManager(v1);
                if(SecurePlatformManager.isConnectedToPlatform())
                    initPinCodeManager();

                // diagnosticManager was created in startInit before initTeeManager, so it exists
                // here.
                diagnosticManager.getErrors().subscribe(errorObserver());
                vehicleManager.getDiagnosticDataStream()
                        .subscribe(new Consumer<DeviceResult<DiagnosticData>>() {
                            @Override
                            public void accept(DeviceResult<DiagnosticData> diagnosticDataDeviceResult) throws Exception {
                                LogManager.i(TAG,"onDiagnosticData");

                                // A result without a device cannot be matched to a vehicle and is
                                // dropped.
                                if(diagnosticDataDeviceResult.getDevice() == null)
                                    return;

                                Cidpu cidpu = Cidpu.fromString(diagnosticDataDeviceResult.getDevice().getCidpu());
                                InternalVehicle device = vehicleManager.findVehicleByCidpu(cidpu);

                                // Sends only for vehicles found by Cidpu whose virtual key grants
                                // remote diagnostic.
                                if(device != null && device.getVirtualKey().isAuthorizedForRemoteDiagnostic()) {
                                    LogManager.i(TAG, "sendDiagnosticLog");
                                    // subscribe(Consumer) has no error handler, so an exception
                                    // escaping accept would end the diagnostic stream; catching
                                    // here keeps later results flowing.
                                    try {
                                        About about = buildAbout();
                                        // The hardware version defaults to 0 when no scanned
                                        // device exists and is sent as signed decimal text: 3
                                        // becomes "3", 0x90 becomes "-112".
                                        byte hwpuVersion = 0;
                                        if(device.getDevice() != null) {
                                            hwpuVersion = device.getDevice().getScanInfo().getVersion();
                                        }
                                        diagnosticManager.sendDiagnosticData(
                                                cidpu,
                                                Byte.toString(hwpuVersion),
                                                diagnosticDataDeviceResult.getValue(),
                                                about);
                                    } catch (Exception e){
                                        LogManager.e(TAG,
                                                e.getMessage(),
                                                e);
                                    }
                                }
                            }
                        });

                return true;
            }
        }).subscribe(new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(TAG, "InBlue SDK Initialization onSubscribe()");
            }

            @Override
            public void onNext(Boolean v) {
            }

            @Override
            public void onError(Throwable e) {
                // Clears both flags so that onConnected may start over. The retry runs at once
                // only if the platform sequence set retryPending and the device is online;
                // otherwise retryPending stays set for the next onConnected. A failure from the
                // TEE side alone does not set retryPending, so it is not retried here.
                LogManager.e(TAG,"Initialization error: " + e.getMessage());
                initialized = false;
                initializing = false;
                if(retryPending && networkMonitor.isInternetConnected()){
                    retryPending = false;
                    initializing = true;
                    initTeeManager();
                }
            }

            @Override
            public void onComplete() {
                // Final state after init: with the TA ready and no platform connection the state
                // becomes READY; with the TA absent and a TA-active state it drops to
                // TA_NOT_DEPLOYED. Other combinations keep the restored or streamed state.
                initialized = true;
                LogManager.i(TAG, "InBlue SDK Initialization completed successfully");

                if(teeManager.isReady()){
                    if(!SecurePlatformManager.isConnectedToPlatform())
                        onStateChanged(InBlueState.READY);
                } else {
                    if(InstallationManager.isTaActive(state))
                        onStateChanged(InBlueState.TA_NOT_DEPLOYED);
                }

                // A pin code still unset has its status re-queried when the pin code manager
                // exists.
                if (state.equals(InBlueState.PIN_CODE_NOT_SET)) {
                    if (pinCodeManager != null) {
                        pinCodeManager.checkPinCodeStatus();
                    }
                }

                // Listeners get the state before the success callback, and initializing is cleared
                // only after both.
                notifyState();
                notifyReady();

                initializing = false;
            }
        });
    }

    /**
     * Entry point from registerListener and from a system restart. A first call, or one after
     * reset or after the last listener left, runs the full init; a call after completion replays
     * state and readiness to listeners; a call during init only tells listeners INITIALIZING.
     */
    private void startInit() {
        if(!initialized && !initializing) {

            initializing=true;

            LogManager.i(TAG,"Initializing InBlue SDK (6.8.9-sid20200106-n0.PROD)");

            // installationId must be known before DiagnosticSender, TeeManager and
            // SecurePlatformManager are built, since each takes it.
            installationId  = getInstallationId();
            listener        = new InBlueDispatcher(listeners);
            diagnosticManager = new DiagnosticSender(installationId);


            // The persisted state must be restored before initTeeManager. The zip combiner and
            // onComplete call state.equals, and installationManager.setState copies it.
            InBlueState savedState = getSavedState();
            onStateChanged(savedState);
            // The network monitor must exist before initTeeManager. initVehicleManager,
            // buildAbout and the onError retry all read it.
            initNetworkMonitor();
            initTeeManager();

            TelephonyManager telephonyManager =
                    (TelephonyManager)getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            try {
                // getTeeVersion blocks here until the TEE log emits; any exception, including the
                // one from an empty observeLog, leaves about null.
                about = new About(getTeeVersion(), platformId, spCode, installationId, getSmartphoneId());
            } catch (Exception e){
                LogManager.e(TAG,e.getMessage(),e);
            }
        }else if(!initializing && initialized){
            // A TA no longer ready moves the state to TA_NOT_DEPLOYED before it is replayed.
            if(!teeManager.isReady()){
                onStateChanged(InBlueState.TA_NOT_DEPLOYED);
            }
            if (state.equals(InBlueState.PIN_CODE_NOT_SET)) {
                if (pinCodeManager != null) {
                    pinCodeManager.checkPinCodeStatus();
                }
            }
            notifyState();
            notifyReady();
        } else {
            // Init is in progress, so listeners are only told INITIALIZING; the state and ready
            // callbacks follow when the zip completes.
            if(null != listener)
                listener.dispatchStateChanged(InBlueState.INITIALIZING);
        }
    }

    /**
     * Platform half of init. PushManager initialization runs first; inside its flatMap the
     * platform and installation managers are created and wired, and platformManager is shared with
     * DiagnosticSender and TeeManager.
     */
    private Observable<InstallationManager> internetInitSequence(){
        return PushManager.getInstance()
                .initialize(getApplicationContext())
                .flatMap(new Function<PushManager, Observable<InstallationManager>>() {
                    @Override
                    public Observable<InstallationManager> apply(final PushManager pushManager) throws Exception {

                        Log.i(TAG,"before SecurePlatformManager: "+platformId);
                        // valueOf needs platformId to equal an InBlueLibEnvironment constant name;
                        // otherwise it throws inside flatMap, the sequence errors and doOnError
                        // sets retryPending.
                        InBlueLibEnvironment valEnv = InBlueLibEnvironment.valueOf(platformId);
                        Log.i(TAG,"after SecurePlatformManager: "+valEnv.toString());

                        platformManager = new SecurePlatformManager(
                                getApplicationContext(),
                                valEnv,
                                teeManager,
                                installationId);

                        // Installation data saved by an earlier run, or null on first run, seeds
                        // the new manager.
                        installationManager = new InstallationManager(
                                pushManager,
                                teeManager,
                                platformManager,
                                getSavedTaInstallationInfos());
                        diagnosticManager.setServerManager(platformManager);
                        TeeManager.setPlatformClient(platformManager);

                        installationManager.getErrorStream().subscribe(errorObserver());
                        installationManager.getStateStream().subscribe(inBlueLibStateObserver());
                        installationManager.getFinishedStream().subscribe(taUpdatedObserver());
                        installationManager.getKeyStatusStream().subscribe(keyLoadingObserver());
                        installationManager.getUninstallStream().subscribe(taUninstalledObserver());
                        installationManager.getDataStream().subscribe(taInstallationObserver());

                        // onStateChanged skipped installationManager while it was null, so the
                        // restored state is pushed here.
                        installationManager.setState(state);

                        // Starts the onConnected throttle window now, so a connectivity event
                        // within the next 60 s does not trigger a FIFO retry.
                        lastConnectivityTime = new Date(System.currentTimeMillis());

                        // installationManager.initialize runs only when connected to the platform;
                        // otherwise the manager is emitted straight away.
                        if(SecurePlatformManager.isConnectedToPlatform())
                            return installationManager.initialize();

                        return Observable.just(installationManager);
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        LogManager.d(TAG, "internetConnectivityInitializationSequence: onComplete");
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LogManager.d(TAG, "internetConnectivityInitializationSequence: onError");
                        // Marks the failure for the zip's onError and for onConnected, either of
                        // which restarts initTeeManager.
                        retryPending = true;
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        LogManager.d(TAG, "internetConnectivityInitializationSequence: onSubscribe");
                    }
                });
    }

    /**
     * Re-runs PushManager initialization before each FIFO request; needs installationManager,
     * which retryTaFifoOperation checks first.
     */
    private Observable<InstallationManager> taFifoObservable() {
        return PushManager.getInstance()
                .initialize(getApplicationContext())
                .flatMap(new Function<PushManager, Observable<InstallationManager>>() {
                    @Override
                    public Observable<InstallationManager> apply(final PushManager pushManager) throws Exception {
                        return installationManager.requestTaFifoOperation();
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        LogManager.d(TAG, "requestTaFifoOperation: onComplete");
                    }
                })
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        LogManager.d(TAG, "requestTaFifoOperation: onSubscribe");
                    }
                });
    }

    /**
     * Fire-and-forget: results are ignored and errors are only logged. Called by the onConnected
     * throttle and by refreshInstallation.
     */
    private void retryTaFifoOperation() {
        if (null != installationManager) {
            taFifoObservable().subscribe(new Observer<InstallationManager>() {
                @Override
                public void onSubscribe(Disposable d) {
                }

                @Override
                public void onNext(InstallationManager v1) {
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(TAG, "requestTaFifoOperation: onErro: " + e.getMessage());
                }

                @Override
                public void onComplete() {
                }
            });
        } else {
            LogManager.d(TAG, "retryRequestTaFifoOperation: mInstallationManager is null");
        }
    }

    /**
     * Replays the current state field to listeners; unlike onStateChanged it persists nothing.
     */
    private void notifyState() {
        if (listener!=null)
            listener.dispatchStateChanged(state);
    }

    private void notifyReady() {
        if(null != listener)
            listener.dispatchInitSuccess();
    }

    /**
     * Forwards vehicles that ask for a pin code to listeners.
     */
    private Observer<VehicleView> pinCodeRequestedObserver(){
        return new Observer<VehicleView>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(TAG,"getPinCodeRequestedObserver " + "Observer onSubscribe()");
            }
            @Override
            public void onNext(VehicleView vehicleView) {
                listener.dispatchPinCodeRequested(vehicleView);
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG,"getPinCodeRequestedObserver " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "getPinCodeRequestedObserver " + "Observer shouldn't complete");
            }
        };
    }

    /**
     * Each call returns a new observer. States from the vehicle, pin code and installation
     * managers all pass through onStateChanged, so each one is persisted and dispatched.
     */
    private Observer<InBlueState> inBlueLibStateObserver(){
        return new Observer<InBlueState>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(TAG, "InBlueLibState " + "Observer onSubscribe()");
            }
            @Override
            public void onNext(InBlueState state) {
                onStateChanged(state);
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "InBlueLibState " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "InBlueLibState" + " Observer shouldn't complete");
            }
        };
    }

    /**
     * Key status from both the vehicle manager and the installation manager is forwarded to
     * listeners, then the vehicle manager is told through setKeyInstallationNotify.
     */
    private Observer<InBlueLib.KeyStatus> keyLoadingObserver(){
        return new Observer<InBlueLib.KeyStatus>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.w(TAG, "getKeyLoadingStatus " + "onSubscribe()");
            }
            @Override
            public void onNext(InBlueLib.KeyStatus keyStatusEvent) {
                notifyKeyStatus(keyStatusEvent);
                vehicleManager.setKeyInstallationNotify(true);
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "getKeyLoadingStatus " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "getKeyLoadingStatus " + "Observer shouldn't complete");
            }
        };
    }

    /**
     * A finished TA update makes the vehicle manager refresh its keys.
     */
    private Observer<Boolean> taUpdatedObserver(){
        return new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.w(TAG, "getTaUpdated " + "onSubscribe()");
            }
            @Override
            public void onNext(Boolean b) {
                vehicleManager.refreshKeys();
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "getTaUpdated " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "getTaUpdated " + "Observer shouldn't complete");
            }
        };
    }

    /**
     * A completed uninstall wipes local state through resetState.
     */
    private Observer<Boolean> taUninstalledObserver(){
        return new Observer<Boolean>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.w(TAG, "getTaUninstalled " + "onSubscribe()");
            }
            @Override
            public void onNext(Boolean b) {
                resetState();
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "getTaUninstalled " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "getTaUninstalled " + "Observer shouldn't complete");
            }
        };
    }

    /**
     * Stops scanning and shuts the vehicle manager down only if init had completed, then clears
     * identity fields and flags and sets TA_NOT_DEPLOYED. clearPreferences then wipes the file,
     * including the state code just saved, so getSavedState falls back to the TA_NOT_DEPLOYED
     * code. It also removes the installation and device ids, so getInstallationId generates a new
     * UUID next time.
     */
    private void resetState(){
        if(initialized) {
            if(vehicleManager != null) {
                vehicleManager.stopScan();
                vehicleManager.shutdown(getApplicationContext());
            }
        }
        initialized = false;
        initializing = false;
        pendingCode = null;
        platformId = null;
        spCode = "";
        installationId = "";
        onStateChanged(InBlueState.TA_NOT_DEPLOYED);
        clearPreferences();
    }

    /**
     * Persists each installation data update so that the next InstallationManager starts from it.
     */
    private Observer<InstallationManager.InstallationData> taInstallationObserver(){
        return new Observer<InstallationManager.InstallationData>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(TAG, "getTaInstallationInfosObserver " + "onSubscribe()");
            }
            @Override
            public void onNext(InstallationManager.InstallationData teInstallationInfos) {
                saveTaInstallationInfos(teInstallationInfos);
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "getTaInstallationInfosObserver " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "getTaInstallationInfosObserver " + "shouldn't complete");
            }
        };
    }

    /**
     * Forwards pairing results to listeners.
     */
    private Observer<PairingResult> vehicleEventObserver(){
        return new Observer<PairingResult>() {


            @Override
            public void onSubscribe(Disposable d) {
                LogManager.w(TAG, "InBlueLibState " + "Observer onSubscribe()");
            }
            @Override
            public void onNext(PairingResult result) {
                listener.dispatchPairingEvent(result);
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "InBlueLibState " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "InBlueLibState" + " Observer shouldn't complete");
            }
        };
    }

    /**
     * Shared error sink for vehicle, pin code, installation and diagnostic errors; each call
     * yields a new observer for one subscription.
     */
    private Observer<InBlueLibError> errorObserver(){
        return new Observer<InBlueLibError>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(TAG, "InBlueLibError " + "Observer onSubscribe()");
            }
            @Override
            public void onNext(InBlueLibError error) {
                listener.dispatchError(error);
            }
            @Override
            public void onError(Throwable e) {
                LogManager.e(TAG, "InBlueLibError " + "onError()");
            }
            @Override
            public void onComplete() {
                LogManager.w(TAG, "InBlueLibError" + " Observer shouldn't complete");
            }
        };
    }


    /**
     * false until the first initTeeManager refresh, and again after clearPreferences.
     */
    private boolean isTeeFolderReady(){
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return preferences.getBoolean(TEE_FOLDER_STATUS_KEY,false);
    }

    /**
     * "" when no code was saved, or when a null extra was saved.
     */
    private String getSavedSpCode(){
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return preferences.getString(SP_CODE_PREF_KEY, "");
    }

    private String getSavedPlatformId(){
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return preferences.getString(PLATFORM_ID_PREF_KEY, "");
    }

    /**
     * The TA_NOT_DEPLOYED code is the default when nothing is stored; the stored int is used
     * directly as the index into values().
     */
    private InBlueState getSavedState(){
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        int ordinal = preferences.getInt(SDK_STATE_PREF_KEY,InBlueState.TA_NOT_DEPLOYED.getCode());
        LogManager.i(TAG,"get state : "+ InBlueState.values()[ordinal]+"("+ordinal+")");
        return InBlueState.values()[ordinal];
    }

    /**
     * null when nothing was saved; otherwise the Gson JSON written by saveTaInstallationInfos,
     * parsed back into InstallationData.
     */
    private InstallationManager.InstallationData getSavedTaInstallationInfos() {
        InstallationManager.InstallationData result = null;
        SharedPreferences preferences = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        String InstallationText = preferences.getString(TA_INSTALLATION_INFOS_PREF_KEY, null);
        if(null != InstallationText) {
            result = new Gson().fromJson(InstallationText,
                    InstallationManager.InstallationData.class);
        }
        return result;
    }

    /**
     * A random UUID string of 36 characters, persisted so that later calls return it.
     */
    private String generateInstallationId() {
        String installationId;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        LogManager.d(TAG, "Generate App Installation ID");
        installationId = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(APP_INSTALLATION_ID_PREF_KEY, installationId);
        editor.apply();
        LogManager.d(TAG, "App Installation ID: " + installationId);
        return installationId;
    }

    /**
     * Creates the id lazily; the same value is returned until clearPreferences removes it.
     */
    private String getInstallationId() {
        String installationId;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);

        installationId =  prefs.getString(APP_INSTALLATION_ID_PREF_KEY, "");

        if (installationId.equals("")) {
            installationId = generateInstallationId();
        }
        LogManager.d(TAG, "App Installation ID: " + installationId);
        return installationId;
    }

    /**
     * Caches Settings.Secure.ANDROID_ID on first use; later calls return the stored value rather
     * than reading ANDROID_ID again.
     */
    private String getSmartphoneId() {
        String deviceId;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);

        deviceId =  prefs.getString(DEVICE_ID_PREF_KEY, "");
        if (deviceId.equals("")) {
            LogManager.d(TAG, "No device ID set");
            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(DEVICE_ID_PREF_KEY, deviceId);
            editor.apply();
        }

        LogManager.d(TAG, "Device ID: " + deviceId);
        return deviceId;
    }

    /**
     * Stops scanning once initialized; the managers stay alive until listeners unregister or the
     * service is destroyed.
     */
    @Override
    public boolean onUnbind(Intent data) {
        LogManager.i(TAG,"onUnBind()");
        if(initialized) {
            if(vehicleManager != null)
                vehicleManager.stopScan();
        }
        return super.onUnbind(data);
    }

    /**
     * Same extra handling as onStartCommand, but init does not start here; it waits for
     * registerListener. The raw extras are persisted before the null values are replaced by "".
     */
    @Override
    public IBinder onBind(Intent data) {
        LogManager.i(TAG, "onBind()");
        if( data != null) {
            LogManager.i(TAG,"onBind(): store data");
            spCode   = data.getStringExtra(SP_CODE_EXTRA_KEY);
            platformId = data.getStringExtra(PLATFORM_ID_EXTRA_KEY);
            saveSpCode(spCode);
            savePlatformId(platformId);
            if(spCode==null)spCode="";
            if(pendingCode==null)pendingCode="";
        }

        return binder;
    }

    /**
     * A non-null intent comes from the app, which supplies the codes, and init then waits for
     * registerListener. A null intent means the system restarted this START_STICKY service after
     * its process died, so the saved codes are restored and init starts here with no client.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.d(TAG,"onStartCommand(): " + initialized);

        if(intent != null){
            LogManager.d(TAG,"onStartCommand(): Started from App");
            spCode = intent.getStringExtra(SP_CODE_EXTRA_KEY);
            platformId = intent.getStringExtra(PLATFORM_ID_EXTRA_KEY);
            saveSpCode(spCode);
            savePlatformId(platformId);
            if(spCode==null)spCode="";
            if(pendingCode==null)pendingCode="";
        }else{
            LogManager.d(TAG,"onStartCommand(): Started from Android");
            spCode = getSavedSpCode();
            platformId = getSavedPlatformId();
            startInit();
        }

        // START_STICKY asks Android to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onRebind(Intent data) {
        LogManager.i(TAG,"onRebind()");
        super.onRebind(data);
    }

    /**
     * Releases the TEE manager and the connectivity receiver.
     */
    @Override
    public void onDestroy(){
        LogManager.d(TAG, "onDestroy()");
        super.onDestroy();
        if(teeManager != null){
            teeManager.reset();
        }
        if(networkMonitor != null){
            networkMonitor.unregister();
        }
    }

    /**
     * In-process binder; each call runs on the caller's thread and acts on this service's fields
     * directly.
     */
    public class LocalBinder extends Binder {

        public InBlueService getService() throws Exception {
            return InBlueService.this;
        }

        public void sendRfCommand(VehicleView targetVehicle) throws Exception{
            if (vehicleManager != null) {
                vehicleManager.rfTest(targetVehicle);
            }
        }

        public void startVehicleCalibration(VehicleView targetVehicle) throws Exception {
            vehicleManager.startVehicleCalibration(targetVehicle);
        }

        /**
         * Passes the security data to the vehicle manager as its pairing code; ignored while the
         * manager does not exist.
         */
        public void startPairingWithSecurityData(final String securityData) throws Exception{
            if (vehicleManager != null) {
                vehicleManager.setPairingCode(securityData);
            }
        }

        public boolean isTeeReady() throws Exception {
            return teeManager.isReady();
        }

        /**
         * Scans only once init has completed; a RuntimeException from the vehicle manager is
         * reported to listeners as SCANNING_FAILED instead of reaching the caller.
         */
        public void startScanning() throws Exception {
            if(initialized)
            if(vehicleManager != null) {
                try {
                    vehicleManager.startScan();
                }catch(RuntimeException exception){
                    notifyError(InBlueLibError.SCANNING_FAILED);
                }
            }
        }

        /**
         * Clears any pairing state held by the vehicle manager.
         */
        public void startPairing() throws Exception {
            if (vehicleManager != null) {
                vehicleManager.clearPairing();
            }
        }

        public void stopScanning() throws Exception{
            if(initialized)if (vehicleManager!=null) {
                vehicleManager.stopScan();
            }
        }

        /**
         * false while the vehicle manager does not exist.
         */
        public boolean isScanning() throws Exception{
            return vehicleManager != null && vehicleManager.isScanning();
        }

        /**
         * An empty list is returned until the vehicle manager exists.
         */
        public List<VehicleView> getVehicles() throws Exception{
            if (vehicleManager == null)
                return new ArrayList<>();
            return vehicleManager.snapshotVehicles();
        }

        public void refreshTrxInfo(VehicleView targetVehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.requestTrxInfo(targetVehicle);
            }
        }

        public void sendPanic(VehicleView targetVehicle) throws Exception{
            if (vehicleManager != null) {
                vehicleManager.panic(targetVehicle);
            }
        }

        public void lockAndPowerWindowUp(VehicleView targetVehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.lockWindowUp(targetVehicle);
            }
        }

        public void powerWindowUp(VehicleView targetVehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.powerWindowUp(targetVehicle);
            }
        }

        public void lock(VehicleView targetVehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.lock(targetVehicle);
            }
        }

        public void powerWindowDown(VehicleView targetVehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.powerWindowDown(targetVehicle);
            }
        }

        public void unlock(VehicleView targetVehicle) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.unlock(targetVehicle);
            }
        }

        public void lockUnlockTrunk(VehicleView record) throws Exception {
            if (vehicleManager != null) {
                vehicleManager.lockUnlockTrunk(record);
            }
        }

        public void unpair(VehicleView record)  throws Exception {
            if (vehicleManager != null) {
                vehicleManager.bindVehicleDevice(record);
            }
        }

        /**
         * Restarts a scan that onAppBackground stopped, only where Utils reports that background
         * scanning is not possible.
         */
        public void onAppForeground() throws Exception {
            if(initialized) {
                if (vehicleManager != null) {
                    if (!Utils.isAbleToScanInBackground() && scanActive) {
                        vehicleManager.startScan();
                    }
                }
            }
        }

        public void onAppBackground() throws Exception {
            if(initialized) {
                if (vehicleManager != null) {
                    // InBlueLib.pause() calls this: scanActive records whether a scan was running,
                    // and onAppForeground, called from InBlueLib.resume(), restarts it.
                    scanActive = vehicleManager.isScanning();
                    // Where background scanning is possible the scan keeps running.
                    if (!Utils.isAbleToScanInBackground() && scanActive) {
                        vehicleManager.stopScan();
                    }
                }
            }
        }

        public void unblockPinCode(String pukCode) throws Exception{
            if (pinCodeManager!=null) {
                pinCodeManager.unlockPin(pukCode);
            }
        }

        public void openCloseTrunk(VehicleView Vehicle) throws Exception{
            if (vehicleManager!=null) {
                vehicleManager.openCloseTrunk(Vehicle);
            }
        }

        public void setPinCode(String oldPin, String newPin) throws Exception {
            if (pinCodeManager!=null) {
                pinCodeManager.setPinCode(oldPin,newPin);
            }
        }

        public void presentPinCode(VehicleView targetVehicle,String pinCode) throws Exception{
            if (pinCodeManager!=null) {
                pinCodeManager.submitPinCode(targetVehicle,pinCode);
            }
        }

        public void refreshPairedList(VehicleView targetVehicle) throws Exception {
            if (vehicleManager!=null) {
                vehicleManager.requestPairedList(targetVehicle);
            }
        }

        public void forceVehicleSynchronization() throws Exception {
                vehicleManager.requestSyncRetry();
        }

        public void setLocSettings(String key, LocSettings settings) throws Exception {
            if(vehicleManager!=null)
                vehicleManager.setLocSettings(key, settings);
            else LogManager.e(TAG,"setLocSettings: mVehicleManager is null");
        }

        /**
         * Returns null while the vehicle manager does not exist.
         */
        public LocSettings getLocSettings(String key) throws Exception {
            if(vehicleManager!=null){
                return vehicleManager.getLocSettings(key);
            }else LogManager.e(TAG,"getLocSettings: mVehicleManager is null");
            return null;
        }

        /**
         * JSON from the platform is parsed into IdentificationDataPlatform, and only a non-null
         * token is forwarded to installationManager; a null argument is ignored.
         */
        public void setIdentificationData(String data) throws Exception {
            if (null != data) {
                IdentificationDataPlatform platformTokenData = new Gson().fromJson(data,IdentificationDataPlatform.class);
                if(null != platformTokenData.getToken()) {
                    installationManager.handleTokenUpdate(platformTokenData.getToken());
                }
            }
        }

        /**
         * The LocSettings for the model come from LocSettingsFactory and are stored under the
         * vehicle's Cidpu through setLocSettings, which logs and does nothing without a vehicle
         * manager.
         */
        public void addVehicle(Vehicle vehicle, Vehicle.InBlueLibVehicleModel model) throws Exception {
            setLocSettings(
                    vehicle.getCidpu(),
                    LocSettingsFactory.settingsFor(model));
        }

        /**
         * Returns the refreshed shared About, or null if it could not be built in startInit.
         */
        public About getAboutInfo() throws Exception {
            return buildAbout();
        }

        public String getTeeVersion() throws Exception {
            return InBlueService.this.getTeeVersion();
        }

        public Integer getTeeVersionCode() throws Exception {
            return InBlueService.this.getTeeVersionCode();
        }

        /**
         * pinCodeManager exists only after an init that was connected to the platform.
         */
        public int getPukCodeRemainingNumber() throws Exception {
            return pinCodeManager.getRemainingAttempts();
        }

        public int getPinCodeRemainingNumber() throws Exception {
            return pinCodeManager.getPinStatus();
        }

        public void refreshInstallation() throws Exception {
            retryTaFifoOperation();
        }

        /**
         * Creates and persists the id if none is stored yet.
         */
        public String getAppInstallationId() throws Exception {
            return InBlueService.this.getInstallationId();
        }

        public String getDeviceId() throws Exception {
            return InBlueService.this.getSmartphoneId();
        }

        public String getNotificationToken() throws Exception {
            return  PushManager.getInstance().getToken();
        }

        public String getSdkVersion() throws Exception {
            return "6.8.9-sid20200106-n0.PROD";
        }

        /**
         * Registration drives initialization: the first call starts it, calls during init get
         * INITIALIZING, and later calls replay state and readiness.
         */
        public void registerListener(ServiceListener listener) throws Exception {
            listeners.add(listener);
            startInit();
        }

        public void unregisterListener(ServiceListener listener) throws Exception {
            // The vehicle manager is shut down when the last listener unregisters while
            // initialized; the next registration then runs a full init again.
            listeners.remove(listener);
            if(initialized && listeners.isEmpty()) {
                if (vehicleManager != null) {
                    vehicleManager.stopScan();
                    vehicleManager.shutdown(getApplicationContext());
                }
                initialized = false;
            }
        }

        /**
         * Logs instead of uninstalling while the platform sequence has not created
         * installationManager.
         */
        public void uninstallTa() throws Exception {
            if(installationManager != null) {
                installationManager.uninstallTa();
            }else{
                LogManager.e(TAG,"uninstallTa: mInstallationManager is null");
            }
        }


        /**
         * Serialises the smartphone's identity as Gson JSON: app label and version, SDK version
         * string, TEE version (blocking), OS release, device id, push token, installation id,
         * device model and TEE details. The argument order must match the
         * IdentificationDataSmartphone constructor.
         */
        public String getIdentificationData() throws Exception {
            return new Gson().toJson(new IdentificationDataSmartphone(
                    getAppLabel(),
                    getAppVersionName(),
                    "6.8.9-sid20200106-n0.PROD",
                    getTeeVersion(),
                    Build.VERSION.RELEASE,
                    getDeviceId(),
                    PushManager.getInstance().getToken(),
                    getInstallationId(),
                    Build.MODEL,
                    getTeeFirmwareId(),
                    getTeeSerialNumber(),
                    getInstallStatusText(),
                    getTeeModel()
            ));
        }
    }
}
