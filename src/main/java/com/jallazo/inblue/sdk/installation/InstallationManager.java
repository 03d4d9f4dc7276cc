/*
 * Coordinates installing, updating, provisioning and uninstalling the TA key held by a TeeManager.
 * It reacts to PushManager notifications and exchanges requests with SecurePlatformManager.
 * initialize() subscribes to three push streams: deployment requests register the device with the
 * platform, consent and token pairs start an install, and operation or key availability pulls the
 * next TA operation. Install events become InBlueState values, InBlueLibError values and snapshots
 * of one shared InstallationData, all sent through PublishSubjects. currentState, which callers
 * set through setState, gates which step may start, together with the requestInProgress,
 * deploymentInProgress and uninstalled flags.
 */
package com.jallazo.inblue.sdk.installation;

import android.util.Pair;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromPlatform;
import com.jallazo.inblue.sdk.serverManager.platform.model.ConsentFromSmartphone;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformRegistrationData;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformToken;
import com.jallazo.inblue.sdk.serverManager.platform.model.TaOperationFromPlatform;
import com.jallazo.inblue.sdk.serverManager.pushmanager.KeyAvailableData;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushData;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushRegistration;
import com.jallazo.inblue.sdk.virtualkeymanager.HexBytes;
import com.jallazo.inblue.sdk.virtualkeymanager.ProvisioningData;
import com.jallazo.inblue.sdk.virtualkeymanager.TeeManager;
import com.jallazo.inblue.sdk.virtualkeymanager.VirtualKeyInstaller;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.subjects.PublishSubject;

import java.util.Date;
import java.util.concurrent.Callable;

public class InstallationManager {
   
    /**
     * Package-private, so classes in the same package can log under this tag too.
     */
    static final String LOG_TAG = "InBlue.InstallationManager";

    private final PushManager pushManager;
    /**
     * The TEE side: it reports readiness, device identity and versions, and runs the key install,
     * update, provisioning and uninstall streams used below.
     */
    private final TeeManager taStatusProvider;
    /**
     * Platform requests go through this service, and each path that reaches it first checks
     * SecurePlatformManager.isConnectedToPlatform().
     */
    private final SecurePlatformManager platformService;

    /**
     * PublishSubjects keep no history, so a subscriber that attaches after an emission never
     * receives it; attach to the get...Stream() observables before calling initialize() to see
     * early events.
     */
    private final PublishSubject<InBlueState> stateSubject;
    private final PublishSubject<InBlueLibError> errorSubject;
    /**
     * Always emits the same InstallationData instance, mutated in place, so a subscriber that
     * keeps the reference sees later changes as well.
     */
    private final PublishSubject<InstallationData> dataSubject;
    private final PublishSubject<Boolean> finishedSubject;
    private final PublishSubject<InBlueLib.KeyStatus> keyStatusSubject;
    private final PublishSubject<Boolean> uninstallSubject;
    
    /**
     * Changed only by setState and by the install observer in provideConsentToTa; emitting a state
     * on stateSubject elsewhere leaves it unchanged. Several methods call equals or switch on it,
     * so it must be set before initialize() or any push handling runs.
     */
    private InBlueState currentState;
    /**
     * String form of a consent handed to the TA but not yet recorded in installationData; it is
     * copied there, with the current TEE SDK version, once the platform acknowledges a deployment
     * or update while the TA reports ready.
     */
    private String pendingTaConsent;
    private InstallationData installationData;

    /**
     * Keeps requestTaOperation from starting a second getNextTaOperation chain while one is
     * pending; the chain clears it on its first reply or on error.
     */
    private boolean requestInProgress = false;
    /**
     * Set when an install starts and cleared on its outcome; the acknowledgement error handlers
     * report only while it is set, and handleDeploymentAuthorization uses it to avoid restarting
     * an install already running in TA_INSTALLING or TA_FINALIZING.
     */
    private boolean deploymentInProgress = false;
    /**
     * Set only after a successful uninstall and cleared only when the uninstall stream errors;
     * while set, an authorization arriving in TA_INSTALLING or TA_FINALIZING no longer starts an
     * install, but TA_READY_FOR_INSTALLATION still does.
     */
    private boolean uninstalled = false;

    
    public InstallationManager(
            PushManager pushManager,
            TeeManager taStatusProvider,
            SecurePlatformManager platformService,
            InstallationData installationData) {
        this.pushManager = pushManager;
        this.taStatusProvider = taStatusProvider;
        this.platformService = platformService;
        this.stateSubject = PublishSubject.create();
        this.errorSubject = PublishSubject.create();
        this.finishedSubject = PublishSubject.create();
        this.keyStatusSubject = PublishSubject.create();
        this.uninstallSubject = PublishSubject.create();
        this.dataSubject = PublishSubject.create();
        
        // Without saved data, a fresh record starts with operationId -1 and no consent; with saved
        // data, its consent becomes pending again so a later acknowledgement records it with the
        // TEE version.
        if(installationData == null)
            this.installationData = new InstallationData();
        else {
            this.installationData = installationData;
            this.pendingTaConsent = installationData.getTaConsent();
        }
    }

    private PlatformToken toPushToken(PushData data) {
        String token = data.getToken();
        LogManager.d(LOG_TAG, "platformPushData: " + token);
        return new PlatformToken(token);
    }
    
    /**
     * The consent in a push registration arrives as hex text and is parsed into bytes for the TEE.
     */
    private HexBytes toHexBytes(PushRegistration reg) {
        return HexBytes.fromHex(reg.getConsent());
    }
    
    /**
     * Carries the platform operation's id, DGI message and etag into the form TeeManager.provision
     * accepts.
     */
    private ProvisioningData toTaOperation(TaOperationFromPlatform gtoOperation) {
        return ProvisioningData.of(
                gtoOperation.getId(),
                gtoOperation.getDgiMessage(),
                gtoOperation.getEtag());
    }

    /**
     * Reports a finished deployment to the platform with the dates and flags in installationData,
     * and on the reply moves to TA_PERSONALIZING if the TA is ready or back to
     * TA_READY_FOR_INSTALLATION if not. Nothing happens offline.
     */
    private void acknowledgeTaDeployment(PlatformToken token) {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            // ensureDeploymentDate fills a missing deployment date with the current time before it
            // is sent. share() multicasts the request, so the provisioning chain and the observer
            // below subscribe to one upstream.
            Observable<TaOperationFromPlatform> request = platformService.finalizeDeployment(token,
                    installationData.getOperationId(),
                    installationData.getCreatedDate(),
                    installationData.getPushDate(),
                    installationData.getUpdateDate(),
                    ensureDeploymentDate(),
                    installationData.isFinished(),
                    installationData.isPending())
                    .share();

            // The provisioning chain is attached first: it runs each returned operation in the TEE
            // and reports the result, while the observer below only updates state and data.
            subscribeToTaOperations(request);

            request.subscribe(new Observer<TaOperationFromPlatform>() {
                @Override
                public void onSubscribe(Disposable d) {
                    LogManager.i(LOG_TAG, "acknowledgeTaDeployment: onSubscribe()");
                }

                @Override
                public void onNext(TaOperationFromPlatform operation) {
                    LogManager.d(LOG_TAG, "acknowledgeTaDeployment: onNext()");
                    
                    // -1 is InstallationData.NONE: no install is underway, so a later
                    // handleTokenUpdate registers the device again instead of acknowledging once
                    // more.
                    installationData.setOperationId(-1);
                    dataSubject.onNext(installationData);

                    if(taStatusProvider.isReady()) {
                        if(pendingTaConsent != null) {
                            // a new consent was installed: record it with the current TEE version
                            installationData.setTaConsent(pendingTaConsent);
                            installationData.setTeeVersion(taStatusProvider.getSdkVersion());
                            dataSubject.onNext(installationData);
                        }
                        
                        // A ready TA moves on to personalization; when the operation chain later
                        // finds no next operation while currentState is TA_PERSONALIZING, it emits
                        // PIN_CODE_NOT_SET.
                        stateSubject.onNext(InBlueState.TA_PERSONALIZING);
                    }
                    else {
                        // The platform answered, but the TEE reports the TA is not ready, so
                        // installation is offered again.
                        stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                    }
                    deploymentInProgress = false;
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.e(LOG_TAG, "acknowledgeTaDeployment: onError()" + e.getMessage());
                    // Errors are surfaced only for an install started by provideConsentToTa; when
                    // this runs from handleTokenUpdate or the ready branch of
                    // handleDeploymentAuthorization with the flag clear, the error is only logged.
                    if(deploymentInProgress) {
                        stateSubject.onNext(InBlueState.TA_FINALIZING);
                        errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                        deploymentInProgress = false;
                    }
                }

                @Override
                public void onComplete() {
                    LogManager.d(LOG_TAG, "acknowledgeTaDeployment: onComplete()");
                }
            });
        }
    }
    
    /**
     * Runs a key update in the TEE with a new consent; distinct() drops any event equal to one
     * already seen, so repeated identical progress reports do not re-emit state.
     */
    private void updateTa(HexBytes consent) {
        LogManager.d(LOG_TAG, "updateTa()");
        taStatusProvider.updateKey(consent).distinct().subscribe(new Observer<VirtualKeyInstaller.InstallEvent>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "provideConsent: onSubscribe()");
            }

            @Override
            public void onNext(VirtualKeyInstaller.InstallEvent installEvent) {
                VirtualKeyInstaller.InstallState state = installEvent.getState();
                Integer progress = installEvent.getProgress();
                // Progress is stored as operationId, so any value other than -1 tells
                // handleTokenUpdate that an install is underway; for example progress 40 gives
                // operationId 40, and a token update then acknowledges instead of registering.
                installationData.setOperationId(progress.intValue());
                dataSubject.onNext(installationData);
                
                LogManager.d(LOG_TAG, "provideConsent: onNext(): " + state);

                if (state.equals(VirtualKeyInstaller.InstallState.INSTALLING)) {
                    stateSubject.onNext(InBlueState.TA_INSTALLING);
                } else if (state.equals(VirtualKeyInstaller.InstallState.UPDATING)) {
                    stateSubject.onNext(InBlueState.TA_UPDATING);
                    // Entering UPDATING sends the update acknowledgement to the platform at once;
                    // acknowledgeTaUpdate then sets READY or TA_READY_FOR_INSTALLATION from the
                    // platform reply.
                    acknowledgeTaUpdate();
                } else if (state.equals(VirtualKeyInstaller.InstallState.INSTALLATION_ERROR)) {
                    errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                    stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                } else if (state.equals(VirtualKeyInstaller.InstallState.INSTALLATION_SUCCESS)) {
                    stateSubject.onNext(InBlueState.READY);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "provideConsent: onError()" + e.getMessage());
                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                // A stream error offers the install again, while an INSTALLATION_ERROR event above
                // sets TA_NOT_DEPLOYED.
                stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
            }

            @Override
            public void onComplete() {
                LogManager.i(LOG_TAG, "provideConsent: onCompleted()");
            }
        });
    }

    /**
     * The consent is kept as pending until the platform acknowledges it. The TA_INSTALLING state
     * and deploymentInProgress are set only after the readiness check, when an install starts.
     */
    private void provideConsentToTa(final HexBytes consent, final PlatformToken token) {
        LogManager.d(LOG_TAG, "provideConsentToTa()");
        // When the TA is already ready there is nothing to install, and the pending consent, flags
        // and state stay as they were.
        if(taStatusProvider.isReady())
            return;

        // Kept pending until acknowledgeTaDeployment records it; the pending flag set next is sent
        // to the platform in finalizeDeployment.
        pendingTaConsent = consent.toString();

        installationData.setPending(true);
        deploymentInProgress = true;
        stateSubject.onNext(InBlueState.TA_INSTALLING);

        dataSubject.onNext(installationData);
        // Same event handling as updateTa, except that the outcomes here also move currentState
        // and hand over to the platform acknowledgement.
        taStatusProvider.installKey(consent).distinct().subscribe( new Observer<VirtualKeyInstaller.InstallEvent>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "provideConsent: onSubscribe()");
            }

            @Override
            public void onNext(VirtualKeyInstaller.InstallEvent installEvent) {
                VirtualKeyInstaller.InstallState state = installEvent.getState();
                Integer progress = installEvent.getProgress();
                installationData.setOperationId(progress.intValue());
                dataSubject.onNext(installationData);

                LogManager.d(LOG_TAG, "provideConsent: onNext(): "+state);
                if(state.equals(VirtualKeyInstaller.InstallState.INSTALLING)) {
                    currentState = InBlueState.TA_INSTALLING;
                    stateSubject.onNext(InBlueState.TA_INSTALLING);
                }
                else if(state.equals(VirtualKeyInstaller.InstallState.UPDATING)) {
                    currentState = InBlueState.TA_UPDATING;
                    stateSubject.onNext(InBlueState.TA_UPDATING);
                    
                }
                else if(state.equals(VirtualKeyInstaller.InstallState.TA_DOWNLOADED)) {
                    // A downloaded TA records its update date but emits no state and leaves
                    // deploymentInProgress set.
                    currentState = InBlueState.TA_UPDATING;
                    installationData.setUpdateDate(new Date());
                    
                }
                else if(state.equals(VirtualKeyInstaller.InstallState.INSTALLATION_ERROR)) {
                    
                    errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                    // Install failure returns to TA_READY_FOR_INSTALLATION and clears
                    // deploymentInProgress, so the next authorization passes the check in
                    // handleDeploymentAuthorization and retries.
                    stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                    deploymentInProgress = false;
                    
                }
                else if(state.equals(VirtualKeyInstaller.InstallState.INSTALLATION_SUCCESS)) {
                    // Offline, the key is usable at once and no acknowledgement is sent. Online,
                    // the install start and end times become the push and deployment dates sent by
                    // acknowledgeTaDeployment, which clears deploymentInProgress when the platform
                    // replies.
                    if(!SecurePlatformManager.isConnectedToPlatform()) {
                        currentState = InBlueState.READY;
                        stateSubject.onNext(InBlueState.READY);
                    }
                    else {
                        installationData.setPushDate(installEvent.getStartTime());
                        installationData.setDeploymentDate(installEvent.getEndTime());
                        dataSubject.onNext(installationData);
                        
                        stateSubject.onNext(InBlueState.TA_FINALIZING);
                        currentState = InBlueState.TA_FINALIZING;
                        acknowledgeTaDeployment(token);
                        
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "provideConsent: onError()" + e.getMessage());
                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                deploymentInProgress = false;
            }

            @Override
            public void onComplete() {
                LogManager.i(LOG_TAG, "provideConsent: onComplete()");
            }
        });
    }

    /**
     * Processes platform operations one reply at a time: each operation is provisioned in the TEE,
     * the TEE's result is sent back to the platform, and the platform's Boolean reply says whether
     * more operations wait.
     */
    private void subscribeToTaOperations(Observable<TaOperationFromPlatform> request) {
        request
                .map(new Function<TaOperationFromPlatform, ProvisioningData>() {
                    @Override
                    public ProvisioningData apply(TaOperationFromPlatform gtoOperation) throws Exception {
                        return toTaOperation(gtoOperation);
                    }
                })
                .flatMap(new Function<ProvisioningData, ObservableSource<Pair<ProvisioningData, Integer>>>() {
                    @Override
                    public Observable<Pair<ProvisioningData, Integer>> apply(ProvisioningData operation) throws Exception {
                        // Observable.just emits once, so the zip pairs the operation with the
                        // first provisioning result only and completes.
                        Observable<ProvisioningData> operations = Observable.just(operation);
                        Observable<Integer> results = taStatusProvider.provision(operation);
                        return Observable.zip(operations, results, new BiFunction<ProvisioningData, Integer, Pair<ProvisioningData, Integer>>() {
                            @Override
                            public Pair<ProvisioningData, Integer> apply(ProvisioningData operation, Integer result) throws Exception {
                                return new Pair<>(operation, result);
                            }
                        });
                    }
                })
                .flatMap(new Function<Pair<ProvisioningData, Integer>, ObservableSource<Boolean>>() {
                    @Override
                    public Observable<Boolean> apply(Pair<ProvisioningData, Integer> pair) throws Exception {
                        // The combiner returns only the platform's Boolean; zipping with the
                        // single operation limits the step to the first reply.
                        return Observable.zip(
                                platformService.sendTaOperationResult(pair.first.getName(), pair.first.getLabel(), pair.second),
                                Observable.just(pair.first),
                                new BiFunction<Boolean, ProvisioningData, Boolean>() {
                                    @Override
                                    public Boolean apply(Boolean result, ProvisioningData operation) throws Exception {
                                        return result;
                                    }
                                });
                    }
                })
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(LOG_TAG, "subscribeToTaOperationAvailable onSubscribe()");
                    }

                    @Override
                    public void onNext(Boolean hasNext) {
                        // Cleared before asking again, otherwise the requestTaOperation call below
                        // would be skipped.
                        requestInProgress = false;
                        LogManager.d(LOG_TAG, "Has Next :" + hasNext);
                        // True chains straight into the next getNextTaOperation. KeyStatus.LOADING
                        // is emitted only when currentState is PIN_CODE_NOT_SET or READY.
                        if (hasNext) {
                            requestTaOperation();
                            if (isTaReady(currentState)) {
                                keyStatusSubject.onNext(InBlueLib.KeyStatus.LOADING);
                            }
                        }
                        else {
                            LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable : finished");
                            // With no more operations: in TA_PERSONALIZING the state becomes
                            // PIN_CODE_NOT_SET with START_LOADING, in any other state
                            // FINISH_LOADING is sent, and finishedSubject emits true in both
                            // cases.
                            if (currentState.equals(InBlueState.TA_PERSONALIZING)) {
                                LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable : PIN_CODE_NOT_SET");
                                stateSubject.onNext(InBlueState.PIN_CODE_NOT_SET);
                                keyStatusSubject.onNext(InBlueLib.KeyStatus.START_LOADING);
                            }
                            else {
                                keyStatusSubject.onNext(InBlueLib.KeyStatus.FINISH_LOADING);
                            }
                            finishedSubject.onNext(true);
                        }
                        LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable onNext");
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(LOG_TAG, "subscribeToTaOperationAvailable error: " + e.getMessage());
                        // Only chains started by requestTaOperation set the flag, so errors from
                        // the acknowledgement requests are only logged here. Only a message
                        // starting with the platform request prefix becomes TA_PERSONALIZATION.
                        if (requestInProgress) {
                            if (e.getMessage() != null && e.getMessage().startsWith("Error with platform request:")) {
                                errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
                            }
                            requestInProgress = false;
                        }
                    }

                    @Override
                    public void onComplete() {
                        LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable complete");
                    }
                });
    }

    // Progress of the TA installation, published through getDataStream()
    public class InstallationData {
        /**
         * Private to this class but readable by the enclosing manager, which compares operationId
         * against it in handleTokenUpdate.
         */
        private final static int NONE = -1;
        
        private String teeVersion = null;
        private String taConsent = null;
        private Date createdDate = null;
        private Date pushDate = null;
        private Date updateDate = null;
        private Date deploymentDate = null;
        private boolean finished = false;
        private boolean pending = false;
        /**
         * Holds NONE, 0 while an acknowledgement for an already ready TA is pending, or the latest
         * install progress.
         */
        private int operationId = NONE;
        
        public String getTeeVersion() { return teeVersion; }
        public void setOperationId(int operationId) { this.operationId = operationId; }
        public void setTeeVersion(String teeVersion) { this.teeVersion = teeVersion; }
        public void setCreatedDate(Date createdDate) { this.createdDate = createdDate; }
        public void setFinished(boolean finished) { this.finished = finished; }
        public String getTaConsent() { return taConsent; }
        public void setTaConsent(String taConsent) { this.taConsent = taConsent; }
        public void setPushDate(Date pushDate) { this.pushDate = pushDate; }
        public void setPending(boolean pending) { this.pending = pending; }
        
        public Date getCreatedDate() { return createdDate; }
        public void setUpdateDate(Date updateDate) { this.updateDate = updateDate; }
        public Date getPushDate() { return pushDate; }
        public void setDeploymentDate(Date deploymentDate) { this.deploymentDate = deploymentDate; }
        public Date getUpdateDate() { return updateDate; }
        public Date getDeploymentDate() { return deploymentDate; }
        public boolean isFinished() { return finished; }
        public boolean isPending() { return pending; }
        public int getOperationId() { return operationId; }
    }
    
    /**
     * The finished flag is true when registration follows a platform deployment push and false
     * when it follows a token update; it is stored before registering so the later acknowledgement
     * sends it.
     */
    private void registerTaToken(String token, boolean finalize) {
        installationData.setFinished(finalize);
        dataSubject.onNext(installationData);
        provideGtoData(token);
    }
    
    private PlatformToken toPlatformToken(PushRegistration registration) {
        return new PlatformToken(registration.getToken());
    }

    /**
     * Two outcomes: a TA that is ready but whose state is not active only needs the platform
     * acknowledgement, while an install is started in TA_READY_FOR_INSTALLATION, or in
     * TA_INSTALLING or TA_FINALIZING if no deployment is running and the TA was not uninstalled.
     * For example, TA_INSTALLING with deploymentInProgress true does nothing.
     */
    private void handleDeploymentAuthorization(HexBytes consent, PlatformToken token) {

        if (taStatusProvider.isReady() && !isTaActive(currentState)) {
            // 0 differs from NONE, so a token update during this acknowledgement calls
            // acknowledgeTaDeployment again instead of registering.
            installationData.setOperationId(0);
            dataSubject.onNext(installationData);

            stateSubject.onNext(InBlueState.TA_FINALIZING);
            acknowledgeTaDeployment(token);
        }
        else if(currentState.equals(InBlueState.TA_READY_FOR_INSTALLATION) || (
            (currentState.equals(InBlueState.TA_INSTALLING) && !deploymentInProgress) && !uninstalled) || (
            (currentState.equals(InBlueState.TA_FINALIZING) && !deploymentInProgress) && !uninstalled
         ))
            provideConsentToTa(consent, token);
    }

    /**
     * Registers the device with the platform, sending fingerprint, serial as TEE id, brand as TA
     * id and model as service id along with the device token. A reply carrying a consent goes
     * through the same authorization check as a pushed consent; a reply without one changes
     * nothing.
     */
    private void provideGtoData(final String deviceToken) {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            LogManager.d(LOG_TAG, "provideGtoData()");

            installationData.setCreatedDate(new Date());
            dataSubject.onNext(installationData);
      
            PlatformRegistrationData platformRegistrationData = new PlatformRegistrationData.Builder()
                            .setDeviceFingerPrint(taStatusProvider.getDeviceFingerprint())
                            .setTeeId(taStatusProvider.getSerial())
                            .setTaId(taStatusProvider.getBrand())
                            .setToken(deviceToken)
                            .setServiceId(taStatusProvider.getModel())
                            .build();
      
            platformService.register(platformRegistrationData)
                    .subscribe(new Observer<ConsentFromSmartphone>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            LogManager.i(LOG_TAG, "provideGtoData() onSubscribe()");
                            
                        }
                        @Override
                        public void onNext(ConsentFromSmartphone consentFromSmartphone) {
                            LogManager.d(LOG_TAG, "provideGtoData() onNext()");
                            String consentString = consentFromSmartphone.getTaConsent();
                            if (consentString != null) {
                                handleDeploymentAuthorization(
                                        HexBytes.fromHex(consentString),
                                        new PlatformToken(consentFromSmartphone.getToken()));
                            }
                        }
      
                        @Override
                        public void onError(Throwable e) {
                            LogManager.e(LOG_TAG, "provideGtoData() error: " + e.getMessage());
                            // A failed registration leaves the TA undeployed, and only a new
                            // deployment push or token update tries again.
                            errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                            stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                            
                        }
      
                        @Override
                        public void onComplete() {
                            LogManager.d(LOG_TAG, "provideGtoData() completed successfully ");
                        }
                    });
          
        }
    }

    /**
     * TA_FINALIZING, TA_UPDATING and TA_READY_FOR_INSTALLATION are not active, so
     * requestTaOperation fetches nothing in those states.
     */
    public static boolean isTaActive(InBlueState state) {
        return state.equals(InBlueState.TA_INSTALLING) ||
                state.equals(InBlueState.TA_PERSONALIZING) ||
                state.equals(InBlueState.PIN_CODE_NOT_SET) ||
                state.equals(InBlueState.READY);
    }

    /**
     * A subset of the active states: a usable key, with or without a PIN set.
     */
    public static boolean isTaReady(InBlueState state) {
        return state.equals(InBlueState.PIN_CODE_NOT_SET) ||
                state.equals(InBlueState.READY);
    }

    /**
     * Fetches the platform's pending consent and starts a TA update with it. deploymentInProgress
     * is cleared right after the update subscription, and a platform error is reported only while
     * that flag is still set.
     */
    private void acknowledgeNewConsent() {
        platformService.getPendingConsent()
                .subscribe(new Observer<ConsentFromPlatform>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        LogManager.i(LOG_TAG, "acknowledgeAskNewConsent: onSubscribe()");
                    }

                    @Override
                    public void onNext(ConsentFromPlatform consent) {
                        LogManager.d(LOG_TAG, "acknowledgeAskNewConsent: onNext()");
                        pendingTaConsent = consent.getSdkData().getTaConsent();
                        updateTa(HexBytes.fromHex(pendingTaConsent));
                        deploymentInProgress = false;
                    }

                    @Override
                    public void onError(Throwable e) {
                        LogManager.e(LOG_TAG, "finalizeAskNewConsent: onError()" + e.getMessage());
                        if(deploymentInProgress) {
                            stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                            errorSubject.onNext(InBlueLibError.TA_UPDATE_FAILED);
                            deploymentInProgress = false;
                        }
                    }

                    @Override
                    public void onComplete() {
                        LogManager.d(LOG_TAG, "finalizeAskNewConsent: onComplete()");
                    }
                });
    }
    
    /**
     * True only when both a consent and a TEE version were recorded and the TEE's current SDK
     * version differs; for example recorded "1" against current "2" gives true, while a missing
     * record gives false.
     */
    private boolean isTeeVersionChanged() {
        return installationData.getTaConsent() != null
                && installationData.getTeeVersion() != null
                && !installationData.getTeeVersion().equals(taStatusProvider.getSdkVersion());
    }
    
    /**
     * This and observePlatformTokens each subscribe to observeConsents separately, and
     * subscribeToDeploymentAuthorizations zips the two back into pairs.
     */
    private Observable<HexBytes> observeTaConsent() {
        return pushManager.observeConsents().map( new Function<PushRegistration, HexBytes>() {
            @Override
            public HexBytes apply(PushRegistration registrationFromPlatform) throws Exception {
                return toHexBytes(registrationFromPlatform);
            }
        });
    }

    private Observable<PlatformToken> observePlatformTokens() {
        return pushManager.observeConsents().map(new Function<PushRegistration, PlatformToken>() {
            @Override
            public PlatformToken apply(PushRegistration registrationFromPlatform) throws Exception {
                return toPlatformToken(registrationFromPlatform);
            }
        });
    }

    private Observable<PlatformToken> observePushTokens() {
        return pushManager.observeDeploymentRequests().map(new Function<PushData, PlatformToken>() {
            @Override
            public PlatformToken apply(PushData data) throws Exception {
                return toPushToken(data);
            }
        });
    }

    /**
     * Deployment pushes are acted on only in TA_NOT_DEPLOYED; in any other state the token is
     * logged and ignored.
     */
    private void subscribeToTaDeployment() {
        observePushTokens().subscribe(new Observer<PlatformToken>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "TA deployment onSubscribe()");
            }

            @Override
            public void onNext(PlatformToken token) {
                LogManager.d(LOG_TAG, "TA deployment onNext()");
                if (currentState.equals(InBlueState.TA_NOT_DEPLOYED)) {
                    stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                    // true marks this registration as finished, and the flag travels to the
                    // platform in finalizeDeployment.
                    registerTaToken(token.getToken(), true);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "TA deployment request Error: " + e.getMessage());
                errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
            }

            @Override
            public void onComplete() {
                LogManager.d(LOG_TAG, "TA deployment request completed successfully ");
            }
        });
    }
    
    /**
     * zip pairs the nth consent with the nth token, and because both come from the same push, each
     * pair belongs to one registration. The work happens in the combiner, so onNext has nothing
     * left to do; an error ends the zip and later authorizations are not received.
     */
    private void subscribeToDeploymentAuthorizations() {
        Observable.zip(observeTaConsent(), observePlatformTokens(),
            new BiFunction<HexBytes, PlatformToken, PlatformToken>() {
                @Override
                public PlatformToken apply(HexBytes consent, PlatformToken token) throws Exception {
                    LogManager.w(LOG_TAG, "Notification: subscribeToDeploymentAuthorizations");
                    handleDeploymentAuthorization(consent, token);
                    return token;
                }
            }
        ).subscribe(new Observer<PlatformToken>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "deployment Authorizations Observable onSubscribe()");
            }

            @Override
            public void onNext(PlatformToken token) {
                
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "deployment Authorizations Observable Error" + e.getMessage());
                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
                stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
            }

            @Override
            public void onComplete() {
                LogManager.w(LOG_TAG, "deployment Authorizations Observable shouldn't Complete");
            }
        });
    }

    /**
     * Sets the date only once: the first call stores the current time, and later calls return that
     * same date until something overwrites it.
     */
    private Date ensureDeploymentDate() {
        if(installationData.getDeploymentDate() == null)
            installationData.setDeploymentDate(new Date());
        return installationData.getDeploymentDate();
    }

    /**
     * Java evaluates arguments left to right, so ensureDeploymentDate runs before
     * getDeploymentDate and both send the same non-null date. The reply sets READY when the TA is
     * ready, recording any pending consent, or TA_READY_FOR_INSTALLATION otherwise.
     */
    private void acknowledgeTaUpdate() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
              Observable<TaOperationFromPlatform> request =
                      platformService.finalizeUpdate(
                              installationData.getOperationId(),
                              installationData.getCreatedDate(),
                              installationData.getPushDate(),
                              ensureDeploymentDate(),
                              installationData.getDeploymentDate())
                              .share();
              
              subscribeToTaOperations(request);

              request.subscribe(new Observer<TaOperationFromPlatform>() {
                  @Override
                  public void onSubscribe(Disposable d) {
                      LogManager.i(LOG_TAG, "acknowledgeTaUpdate: onSubscribe()");
                  }
  
                  @Override
                  public void onNext(TaOperationFromPlatform gtoOperation) {
                      LogManager.d(LOG_TAG, "acknowledgeTaUpdate: onNext()");

                      if(taStatusProvider.isReady()) {
                          if(pendingTaConsent != null) {
                              // a new consent was installed: record it with the current TEE version
                              installationData.setOperationId(-1);
                              installationData.setTaConsent(pendingTaConsent);
                              installationData.setTeeVersion(taStatusProvider.getSdkVersion());
                              dataSubject.onNext(installationData);
                          }
                            
                          stateSubject.onNext(InBlueState.READY);
                      }
                      else {
                          stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                      }
                          
                      deploymentInProgress = false;
                  }
  
                  @Override
                  public void onError(Throwable e) {
                      LogManager.e(LOG_TAG, "finalizeTaUpdate: onError()" + e.getMessage());
                      if(deploymentInProgress) {
                          stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                          errorSubject.onNext(InBlueLibError.TA_UPDATE_FAILED);
                          deploymentInProgress = false;
                      }
                  }
  
                  @Override
                  public void onComplete() {
                      LogManager.d(LOG_TAG, "finalizeTaUpdate: onComplete()");
                  }
              });
        }
    }

    /**
     * A key available push also means TA operations wait: the new key is installed through them.
     * retry() with no limit resubscribes after every error, so the onError below is not expected
     * to run.
     */
    private void subscribeToTaAvailability() {
        // Key availability is mapped to true so it merges with the operation stream; either kind
        // of push triggers a request.
        LogManager.d(LOG_TAG, "subscribeToTaOperationAvailable()");
        pushManager.observeOperationAvailable()
                .mergeWith(pushManager.observeKeyAvailable().map(new Function<KeyAvailableData, Boolean>() {
                    @Override
                    public Boolean apply(KeyAvailableData keyAvailable) {
                        return true;
                    }
                }))
                .retry()
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean available) {
                        // The Boolean value is ignored; requestTaOperation's own guards decide
                        // whether a request starts.
                        requestTaOperation();
                    }

                    @Override
                    public void onError(Throwable e) {
                        errorSubject.onNext(InBlueLibError.TA_PERSONALIZATION);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Starts a getNextTaOperation chain only when online, when no chain is pending and when
     * currentState is active; in all other cases the call does nothing.
     */
    private void requestTaOperation() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            LogManager.d(LOG_TAG, "requestTaOperation()");
            if (!requestInProgress) {
                if (isTaActive(currentState)) {
                    requestInProgress = true;
                    subscribeToTaOperations(platformService.getNextTaOperation());
                }
            }
        }
    }

    /**
     * The only way for the outside to set currentState; the emitted states are not fed back here
     * automatically.
     */
    public void setState(InBlueState state) {
        this.currentState = state;
    }

    /**
     * Deferred, so nothing runs until subscription, and each subscription adds another full set of
     * push subscriptions. With a recorded consent and currentState READY or TA_PERSONALIZING, it
     * also fetches any waiting operation.
     */
    public Observable<InstallationManager> initialize() {
        return Observable.defer(new Callable<ObservableSource<? extends InstallationManager>>() {
            @Override
            public Observable<InstallationManager> call() throws Exception {
                subscribeToTaDeployment();
                subscribeToDeploymentAuthorizations();
                subscribeToTaAvailability();

                if (installationData.getTaConsent() != null) {
                    if (currentState.equals(InBlueState.READY) ||
                            currentState.equals(InBlueState.TA_PERSONALIZING)) {
                        requestTaOperation();
                    }
                }
                
                LogManager.i(LOG_TAG, "Credentials Controller Initialized");
                return Observable.just(InstallationManager.this);
            }
        });
    }

    /**
     * Token updates matter only before the key is usable: with operationId NONE the device
     * registers again with finished false, otherwise the running deployment is acknowledged with
     * the new token. States such as READY, PIN_CODE_NOT_SET or TA_UPDATING ignore the update.
     */
    public void handleTokenUpdate(String token) {
        switch (currentState) {
            case TA_NOT_DEPLOYED:
            case TA_READY_FOR_INSTALLATION:
            case TA_INSTALLING:
            case TA_FINALIZING:
            case TA_PERSONALIZING:
            {
                if(installationData.getOperationId() == InstallationData.NONE) {
                    stateSubject.onNext(InBlueState.TA_READY_FOR_INSTALLATION);
                    registerTaToken(token, false);
                }
                else {
                    stateSubject.onNext(InBlueState.TA_FINALIZING);
                    acknowledgeTaDeployment(new PlatformToken(token));
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Online only; when the TEE reports that key rotation is needed or the TEE version differs
     * from the recorded one, a new consent is fetched and the TA is updated.
     */
    public void checkForUpdates() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            LogManager.i(LOG_TAG, "Is Ta Deployed : " + taStatusProvider.isReady());
            LogManager.i(LOG_TAG, "Is Ta need update : " + taStatusProvider.isKeyRotationNeeded());
            LogManager.i(LOG_TAG, "Is Tee Version update : " + isTeeVersionChanged());

            if(taStatusProvider.isKeyRotationNeeded() || isTeeVersionChanged() )
                acknowledgeNewConsent();
        }
    }

    public boolean isUninstalled() {
        return uninstalled;
    }
    
    /**
     * Deferred like initialize(); on subscription it attempts one request, still subject to
     * requestTaOperation's guards, and emits this manager.
     */
    public Observable<InstallationManager> requestTaFifoOperation() {
        return Observable.defer(new Callable<ObservableSource<? extends InstallationManager>>() {
            @Override
            public Observable<InstallationManager> call() throws Exception {
                requestTaOperation();
                LogManager.i(InstallationManager.LOG_TAG, "requestTaFifoOperation");
                return Observable.just(InstallationManager.this);
            }
        });
    }

    public Observable<InBlueState> getStateStream() { return stateSubject; }
    public Observable<InBlueLibError> getErrorStream() { return errorSubject; }
    public Observable<InstallationData> getDataStream() { return dataSubject; }
    public Observable<Boolean> getFinishedStream() { return finishedSubject; }
    public Observable<InBlueLib.KeyStatus> getKeyStatusStream() { return keyStatusSubject; }
    public Observable<Boolean> getUninstallStream() { return uninstallSubject;}

    /**
     * Success sets uninstalled, emits TA_NOT_DEPLOYED and signals uninstallSubject. An
     * UNINSTALLATION_ERROR event reports TA_UNINSTALLATION_FAILED, while a stream error clears
     * uninstalled and reports TA_DEPLOYMENT.
     */
    public void uninstallTa() {
        LogManager.d(LOG_TAG, "uninstallTa()");
        taStatusProvider.uninstallKey().distinct().subscribe(new Observer<VirtualKeyInstaller.InstallEvent>() {
            @Override
            public void onSubscribe(Disposable d) {
                LogManager.i(LOG_TAG, "provideConsent: onSubscribe()");
            }

            @Override
            public void onNext(VirtualKeyInstaller.InstallEvent installEvent) {
                VirtualKeyInstaller.InstallState state = installEvent.getState();
                LogManager.d(LOG_TAG, "TaManagement.TaInstallationResult:" + state);

                if (state.equals(VirtualKeyInstaller.InstallState.UNINSTALLING)) {
                    stateSubject.onNext(InBlueState.TA_UNINSTALLING);
                } else if (state.equals(VirtualKeyInstaller.InstallState.UNINSTALLATION_ERROR)) {
                    errorSubject.onNext(InBlueLibError.TA_UNINSTALLATION_FAILED);
                } else if (state.equals(VirtualKeyInstaller.InstallState.UNINSTALLATION_SUCCESS)) {
                    uninstalled = true;
                    stateSubject.onNext(InBlueState.TA_NOT_DEPLOYED);
                    uninstallSubject.onNext(true);
                }
            }

            @Override
            public void onError(Throwable e) {
                LogManager.e(LOG_TAG, "provideConsent: onError()" + e.getMessage());
                uninstalled = false;
                errorSubject.onNext(InBlueLibError.TA_DEPLOYMENT);
            }

            @Override
            public void onComplete() {
                LogManager.i(LOG_TAG, "provideConsent: onCompleted()");
            }
        });
    }
}
