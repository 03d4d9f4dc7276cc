/*
 * Exposes a trusted-application keyring as RxJava streams. Callers get install, update and
 * uninstall progress events, PIN and PUK operations, key metadata, challenge responses and device
 * info. initTaAdmin must finish first: it sets taAdmin and seeds installState, and getKeyRing
 * refuses every KeyRing call unless that state is INSTALLED. Most work is subscribed on one
 * single-thread scheduler, so queued TA calls run one at a time in subscription order. Install and
 * uninstall outcomes are also published on installChanges. synchronize additionally relays TA
 * output through the static platform client, which must be set beforehand.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

import android.annotation.SuppressLint;
import android.content.Context;

import com.calnelio.tee.agentlibrary.proxy.ProgressState;
import com.jallazo.inblue.keyring.gto.sdk.InblueException;
import com.jallazo.inblue.keyring.gto.sdk.KeyRing;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.DeviceInfo;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.IInblueAdminNotification;
import com.jallazo.inblue.keyring.gto.sdk.taadmin.TaAdmin;
import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.sdk.serverManager.platform.model.PlatformSyncRequestData;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;
import com.jallazo.inblue.utils.sdk.Utils;

import io.reactivex.Completable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Scheduler;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

public class TeeManager implements VirtualKeyInstaller, VirtualKeyService {

    private static final String TAG = "InBlue.TeeManager";
    private static final int DEFAULT_FLAG = 1;
    private static final String TEE_DIR = "tee";
    private static final String SEPARATOR = ".";
    private static final String SPACE = " ";
    /**
     * Static, so one client is shared by every TeeManager; synchronize dereferences it when its TA
     * step succeeds, so setPlatformClient must run before that.
     */
    private static SecurePlatformManager platformClient;
    private final Context context;
    /**
     * Hot subject with no replay: it emits true after every uninstall attempt and after a
     * successful install made while not connected to the platform, and subscribers only see events
     * sent after they subscribe.
     */
    private final PublishSubject<Boolean> installChanges;
    /**
     * Backed by a single-thread executor, so every stream using subscribeOn(getScheduler()) queues
     * behind the others; the blocking methods deriveKey and getChallenge would wait forever if
     * called from this same thread.
     */
    private final Scheduler scheduler;
    private final String spCode;
    private final String platformId;
    private TaAdmin taAdmin;
    /**
     * Local gate state, separate from the VirtualKeyInstaller.InstallState carried in events; it
     * is written by initTaAdmin, startInstallation and uninstallKey, and read by getKeyRing and
     * the install guard.
     */
    private InstallState installState = InstallState.NOT_INSTALLED;

    public TeeManager(Context context, String spCode, String platformId) {
        this.spCode = spCode;
        this.platformId = platformId;
        this.context = context;
        this.installChanges = PublishSubject.create();
        scheduler = Schedulers.from(Executors.newSingleThreadExecutor());
    }

    /**
     * Accepts the TA's Sidpu only when it is exactly 16 bytes; a null or other-length result
     * throws RuntimeException rather than InblueException, so getSidpu's catch passes it through
     * unchanged as the stream error.
     */
    private SidpuId loadSidpu() throws InblueException {
        byte[] sidpu = getKeyRing().getSidpu();
        if (sidpu != null && sidpu.length == 16)
            return SidpuId.fromBytes(sidpu);
        else
            throw new RuntimeException("Error retrieving Sidpu from TA (set Sidpr not done?)");
    }

    /**
     * The install guard in startInstallation treats INSTALLING and UPDATING as busy; INSTALLED is
     * the only value that lets getKeyRing hand out a KeyRing.
     */
    private enum InstallState {
        INSTALLING, UPDATING, INSTALLED, NOT_INSTALLED
    }

    /**
     * Every keyring operation goes through here, so any call made before initTaAdmin detects an
     * installed TA, or during an installation, fails with InblueException; callers wrap that in
     * RuntimeException. The KeyRing is fetched per call, keyed by spCode encoded with the platform
     * default charset.
     */
    private KeyRing getKeyRing() throws InblueException {
        if (installState != InstallState.INSTALLED) {
            throw new InblueException("TA not Installed!");
        }

        LogManager.d(TAG, "SpCode: " + Utils.getHexString(spCode.getBytes()));
        return KeyRing.getInstance(spCode.getBytes(), context);
    }

    public static void setPlatformClient(SecurePlatformManager platformClient) {
        TeeManager.platformClient = platformClient;
    }

    /**
     * Builds a cold stream; each subscription starts its own installTA call on the shared
     * scheduler. Progress callbacks emit INSTALLING events with status 0. The end callback emits
     * one success or error event carrying the start and end dates and then completes, so a failed
     * install ends normally instead of with onError.
     */
    private Observable<InstallEvent> startInstallation(final HexBytes consent) {
        return Observable.create(new ObservableOnSubscribe<InstallEvent>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<InstallEvent> iInstallEventObservableEmitter) throws Exception {
                try {
                    // Captured at subscription time, so the event's start-to-end span covers the
                    // whole TA call, including time spent waiting in TaAdmin.
                    final Date startDate = new Date();
                    final ObservableEmitter<InstallEvent> emitter = iInstallEventObservableEmitter;
                    LogManager.d(TAG, "Installing TA using consent: " + consent.toString());
                    LogManager.d(TAG, "Installing TA state: " + installState.toString());
                    // A second subscription while one is running completes immediately with no
                    // events, so callers cannot tell a skipped request from an empty one except
                    // through this log.
                    if (installState.equals(InstallState.INSTALLING) || installState.equals(InstallState.UPDATING)) {
                        LogManager.e(TAG, "Error, TA installation already in progress");
                        emitter.onComplete();
                        return;
                    }
                    // Set before installTA so that KeyRing calls are rejected by getKeyRing while
                    // the TA is being installed. taAdmin must already be set by initTaAdmin.
                    installState = InstallState.INSTALLING;
                    taAdmin.installTA(consent.toBytes(), new IInblueAdminNotification() {
                        @Override
                        public void notifyEnd(int status) {
                            final Date endDate = new Date();
                            if (status == 0) {
                                final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.INSTALLATION_SUCCESS, status, startDate, endDate);
                                emitter.onNext(event);
                                emitter.onComplete();
                                installState = InstallState.INSTALLED;
                                // A key-change notification is pushed only when the platform
                                // connection is down; otherwise no installChanges event is sent
                                // here.
                                if (!SecurePlatformManager.isConnectedToPlatform()) {
                                    installChanges.onNext(true);
                                }
                            } else {
                                LogManager.e(TAG, "Error during TA installation: " + status);
                                final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.INSTALLATION_ERROR, status, startDate, endDate);
                                emitter.onNext(event);
                                emitter.onComplete();
                                // Going back to NOT_INSTALLED lets a later installKey pass the
                                // busy guard again.
                                installState = InstallState.NOT_INSTALLED;
                            }
                            LogManager.e(TAG, "TA installation code: " + status);
                        }

                        @Override
                        public void notifyProgress(ProgressState state) {
                            LogManager.d(TAG, "TA Deployment in progress: " + state.toString());
                            // The ProgressState is only logged; subscribers get a generic
                            // INSTALLING event with status 0 and no dates for each progress step.
                            final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.INSTALLING, 0);
                            emitter.onNext(event);
                        }
                    });

                } catch (InblueException e) {
                    // Resets the guard so a failed installTA call does not leave the manager stuck
                    // in INSTALLING; the rethrown RuntimeException reaches the subscriber as
                    // onError through Observable.create.
                    installState = InstallState.NOT_INSTALLED;
                    throw new RuntimeException("Exception during TA installation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Unlike startInstallation, this neither checks nor changes installState and sends nothing on
     * installChanges. A rejected status first emits an INSTALLATION_ERROR event and then
     * terminates with onError, so subscribers see the event before the error. Accepted statuses
     * emit an UPDATING event with the status and complete.
     */
    @NonNull
    private Observable<InstallEvent> startUpdate(final HexBytes consent) {

        return Observable.create(new ObservableOnSubscribe<InstallEvent>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<InstallEvent> iInstallEventObservableEmitter) throws Exception {
                try {

                    final ObservableEmitter<InstallEvent> emitter = iInstallEventObservableEmitter;

                    LogManager.d(TAG, "Updating TA using consent: " + consent.toString());
                    taAdmin.updateTA(consent.toBytes(), new IInblueAdminNotification() {
                        @Override
                        public void notifyEnd(int status) {
                            // Status 1107 is accepted as a successful update as well
                            if (status == 0 || status == 1107) {
                                final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.UPDATING, status);
                                emitter.onNext(event);
                                emitter.onComplete();
                            } else {
                                final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.INSTALLATION_ERROR, status);
                                emitter.onNext(event);
                                emitter.onError(new RuntimeException("Error during TA update: " + status));
                            }
                        }

                        @Override
                        public void notifyProgress(ProgressState state) {
                            LogManager.d(TAG, "TA Deployment in progress: " + state.toString());
                        }
                    });


                } catch (InblueException e) {
                    throw new RuntimeException("Exception during TA update: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }


    private Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Completable writeBytes(final byte[] data) {
        return Completable.fromAction(new Action() {
            @Override
            public void run() throws Exception {
                LogManager.d(TAG, "acknowledgeChallengeResponse data");


            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Each subscription runs unInstallTA on the scheduler. Only status 0 drops installState to
     * NOT_INSTALLED; any other status keeps the old state, emits UNINSTALLATION_ERROR and then
     * onError. Progress steps emit UNINSTALLING events with status 0.
     */
    @Override
    public Observable<InstallEvent> uninstallKey() {
        return Observable.create(new ObservableOnSubscribe<InstallEvent>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<InstallEvent> iInstallEventObservableEmitter) throws Exception {
                try {
                    final ObservableEmitter<InstallEvent> emitter = iInstallEventObservableEmitter;
                    LogManager.d(TAG, "Uninstalling TA");
                    taAdmin.unInstallTA(new IInblueAdminNotification() {
                        @Override
                        public void notifyEnd(int status) {
                            if (status == 0) {
                                installState = InstallState.NOT_INSTALLED;
                                final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.UNINSTALLATION_SUCCESS, status);
                                emitter.onNext(event);
                                emitter.onComplete();
                            } else {
                                final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.UNINSTALLATION_ERROR, status);
                                emitter.onNext(event);
                                emitter.onError(new RuntimeException("Error during TA uninstall: " + status));
                            }
                            // Runs after the emitter has already terminated, whatever the status,
                            // so key-change observers are told about failed uninstalls too.
                            installChanges.onNext(true);
                        }

                        @Override
                        public void notifyProgress(ProgressState state) {
                            LogManager.d(TAG, "TA uninstall in progress: " + state.toString());
                            final InstallEvent event = new InstallEvent(VirtualKeyInstaller.InstallState.UNINSTALLING, 0);
                            emitter.onNext(event);

                        }
                    });


                } catch (InblueException e) {
                    throw new RuntimeException("Exception during TA uninstall: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @SuppressWarnings("ConstantConditions")
    @NonNull
    @Override
    public Observable<Integer> readCounter(Cidpu cidpu) {
        LogManager.d(TAG, "removeKey()");
        return Observable.just(0);
    }

    /**
     * defer postpones the getKeyRing check and the TA call until subscription on the scheduler, so
     * the installState gate is evaluated at that moment, not when this method is called. A null
     * parameter array becomes a RuntimeException error.
     */
    @NonNull
    @Override
    public Observable<DerivationParameters> readKeyInfo(final Cidpu cidpu, final byte parameterIndex) {
        LogManager.d(TAG, "getDerivationParameters() Cidpu: " + cidpu.toString());
        return Observable.defer(new Callable<ObservableSource<DerivationParameters>>() {
            @Override
            public ObservableSource<DerivationParameters> call() throws Exception {
                try {
                    byte[] parameters = getKeyRing().requestParameter(cidpu.getBytes(), parameterIndex);

                    LogManager.d(TAG, "Derivation parameters: " + Utils.getHexString(parameters));

                    if (parameters != null)
                        return Observable.just(new DerivationParameters(parameters));
                    else
                        throw new RuntimeException("Error calculating Challenge Response");
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during Challenge Response calculation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }


    /**
     * The arguments reach calculateResponse in the order cidpu, securityVersion, challenge,
     * command, protocolVersion, algoId; that order differs from this method's parameter list. A
     * null response from the TA becomes a stream error rather than an empty emission.
     */
    @NonNull
    @Override
    public Observable<ChallengeResponse> executeCommand(final Cidpu cidpu,
                                                        final byte securityVersion,
                                                        final Challenge challenge,
                                                        final byte command,
                                                        final byte protocolVersion,
                                                        final byte algoId) {
        return Observable.defer(new Callable<ObservableSource<ChallengeResponse>>() {
            @Override
            public ObservableSource<ChallengeResponse> call() throws Exception {
                try {
                    LogManager.d(TAG, "Calculate Response parameters:  \n" +
                            "Cidpu :" + Utils.getHexString(cidpu.getBytes()) + "\n" +
                            "Challenge : " + Utils.getHexString(challenge.getBytes()) + "\n" +
                            "Command = " + command + "\n" +
                            "algoId = " + algoId + "\n" +
                            "protocolVersion = " + protocolVersion + "\n" +
                            "securityVersion = " + securityVersion);
                    // Execute command
                    byte[] response = getKeyRing().calculateResponse(cidpu.getBytes(),
                            securityVersion,
                            challenge.getBytes(),
                            command,
                            protocolVersion,
                            algoId);

                    if (response != null) {
                        ChallengeResponse challengeResponse = new ChallengeResponse(response);
                        LogManager.d(TAG, "ChallengeResponse: " + Utils.getHexString(challengeResponse.getBytes()));
                        return Observable.just(challengeResponse);
                    } else
                        throw new RuntimeException("Error calculating Challenge Response");
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during Challenge Response calculation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Maps the TA's PinCodeStatus to a PinResult holding the remaining attempts and the ordinal of
     * the error code cast to a byte. Reordering the KeyRing error enum therefore changes the byte
     * callers receive. The same mapping is used by changePin, queryVehicle, getPinResult and
     * resetPin.
     */
    @NonNull
    @Override
    public Observable<PinResult> verifyPin(final Cidpu cidpu, final PinCode code) {
        LogManager.d(TAG, "presentPinCode() Cidpu: " + cidpu.toString());
        return Observable.defer(new Callable<ObservableSource<PinResult>>() {
            @Override
            public ObservableSource<PinResult> call() throws Exception {
                try {
                    KeyRing.PinCodeStatus status = getKeyRing().presentPinCode(code.getPinBytes(), cidpu.getBytes());
                    return Observable.just(new PinResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));

                } catch (InblueException e) {
                    throw new RuntimeException("Exception during presentPinCode(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Status 0 echoes back the same DeviceBinding instance that was passed in; any other status
     * completes with no item and no error. Without subscribeOn, the TA call runs on whichever
     * thread subscribes.
     */
    @Override
    public Observable<DeviceBinding> bindDevice(final Cidpu cidpu, final DeviceBinding deviceBinding, final byte keyIndex) {


        LogManager.d(TAG, "providePinRequest(): " + Utils.getHexString(deviceBinding.getKey()));
        return Observable.defer(new Callable<ObservableSource<DeviceBinding>>() {

            @Override
            public ObservableSource<DeviceBinding> call() throws Exception {
                try {
                    int status = getKeyRing().confirmOwnership(cidpu.getBytes(), keyIndex, deviceBinding.getKey());
                    if (status == 0) {
                        return Observable.just(deviceBinding);
                    } else {
                        return Observable.<DeviceBinding>empty();
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during providePinRequest(): " + e.getMessage());
                }
            }
        });

    }


    /**
     * Two steps: the TA computes an SSync value from cidpu and syncValue, then its hex form is
     * sent with platformId to the platform client. The hex string in the reply is decoded back
     * into bytes for the RawResult. observeOn moves the reply handling to the io scheduler.
     */
    @NonNull
    @Override
    public Observable<RawResult> synchronize(final Cidpu cidpu, final SyncValue syncValue) {

        return Observable.defer(new Callable<ObservableSource<RawResult>>() {
            @Override
            public ObservableSource<RawResult> call() throws Exception {
                try {
                    LogManager.d(TAG, "getSSync:  \n" +
                            "Cidpu :" + Utils.getHexString(cidpu.getBytes()) + "\n" +
                            "sync request : " + Utils.getHexString(syncValue.getBytes()));

                    byte[] ssyncResp = getKeyRing().calculateSSync(cidpu.getBytes(), syncValue.getBytes());
                    LogManager.d(TAG, "getSSync:  \n" +
                            "ssyncResponseArray :" + Utils.byteArrayToHexString(ssyncResp));
                    if (ssyncResp != null) {
                        PlatformSyncRequestData requestData = new PlatformSyncRequestData(platformId, Utils.byteArrayToHexString(ssyncResp));
                        return platformClient.sync(requestData).observeOn(Schedulers.io())
                                .flatMap(new Function<String, ObservableSource<? extends RawResult>>() {
                                             @Override
                                             public Observable<RawResult> apply(String syncVal) {
                                                 LogManager.i(TAG, "SyncVal Received from platform : " + syncVal);
                                                 return Observable.just(new RawResult(Utils.hexStringToByteArray(syncVal)));
                                             }
                                         }
                                );
                    } else
                        throw new RuntimeException("Error calculating SSync Data");
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during SSync calculation: " + e.getMessage());
                }
            }
        })
                .retryWhen(new Utils.RetryWithDelay(60, 5000))
                .subscribeOn(getScheduler());

    }

    @Override
    public Observable<InstallEvent> installKey(final HexBytes keyData) {
        return startInstallation(keyData);

    }

    @NonNull
    @Override
    public Observable<Integer> installOfflineKey(OfflineKey offlineKey) {
        LogManager.d(TAG, "installNewVehicleKey()");
        return Observable.just(0);
    }

    @Override
    public Observable<PinResult> changePin(final PinCode oldPinCode, final PinCode newPinCode) {
        LogManager.d(TAG, "setPinCode()");
        return Observable.defer(new Callable<ObservableSource<PinResult>>() {
            @Override
            public ObservableSource<PinResult> call() throws Exception {
                try {

                    KeyRing.PinCodeStatus status = getKeyRing().setPinCode(oldPinCode.getPinBytes(), newPinCode.getPinBytes());
                    LogManager.d(TAG, "setPinCode(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    return Observable.just(new PinResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));

                } catch (InblueException e) {
                    throw new RuntimeException("Exception during setPinCode(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @NonNull
    @Override
    public Observable<PinResult> queryVehicle(final PukCode code) {
        LogManager.d(TAG, "unlockPin()");
        return Observable.defer(new Callable<ObservableSource<PinResult>>() {
            @Override
            public ObservableSource<PinResult> call() throws Exception {
                try {

                    KeyRing.PinCodeStatus status = getKeyRing().unlockPinCode(code.getBytes());
                    LogManager.d(TAG, "unlockPin(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    return Observable.just(new PinResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));

                } catch (InblueException e) {
                    throw new RuntimeException("Exception during unlockPinCode(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * The remoteService status is emitted as-is; no value is treated as failure here, so callers
     * must interpret it themselves. Only an InblueException becomes a stream error.
     */
    @NonNull
    @Override
    public Observable<Integer> provision(final ProvisioningData data) {

        LogManager.d(TAG, "provideTaOperation(): defer");
        return Observable.defer(new Callable<ObservableSource<Integer>>() {
            @Override
            public ObservableSource<Integer> call() throws Exception {
                LogManager.d(TAG, "provideTaOperation()");

                try {
                    // Provide TA operation
                    int status = getKeyRing()
                            .remoteService(data.getValueBytes());

                    return Observable.just(status);
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during TA command operation: " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());

    }

    /**
     * Synchronous: the caller blocks until the scheduler thread has run calculateSignature on the
     * UTF-8 bytes of sidprId and key. A result counts as valid only if it is non-null, its
     * signature is exactly 32 bytes and its error code is NO_ERRROR; the signature is then
     * returned as hex.
     */
    @Override
    public String deriveKey(final String key, final String sidprId) {
        LogManager.d(TAG, "signStringForPlatformRequest()");
        Observable<String> observable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<String> emitter) throws Exception {
                try {
                    KeyRing.SignatureResponse signatureResponse = getKeyRing().calculateSignature(sidprId.getBytes(Charset.forName("UTF-8")), key.getBytes(Charset.forName("UTF-8")));
                    if (signatureResponse != null && signatureResponse.getSignature().length == 32 && signatureResponse.getErrorCode().equals(KeyRing.AccessKeysError.NO_ERRROR)) {
                        String sidprHexString = Utils.byteArrayToHexString(signatureResponse.getSignature());
                        emitter.onNext(sidprHexString);
                        emitter.onComplete();
                    } else
                        throw new RuntimeException("Error retrieving signature from TA (set accessId not done?)");
                } catch (InblueException e) {
                    // An InblueException, including the TA-not-installed check, yields an empty
                    // string instead of an exception. The signature-check RuntimeException, by
                    // contrast, is rethrown to the caller by blockingFirst.
                    e.printStackTrace();
                    emitter.onNext("");
                    emitter.onComplete();
                }

            }
        });
        return observable.subscribeOn(getScheduler()).blockingFirst();
    }

    @Override
    public Observable<InstallEvent> updateKey(final HexBytes consent) {
        return startUpdate(consent);
    }

    @NonNull
    @Override
    public Observable<byte[]> encrypt(final byte[] notSignedData) {
        return Observable.defer(new Callable<ObservableSource<byte[]>>() {
            @Override
            public ObservableSource<byte[]> call() throws Exception {
                return Observable.just(notSignedData);
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public String getDeviceFingerprint() {
        // Returns an empty string when initTaAdmin has not yet set taAdmin; getSerial, getBrand
        // and getModel follow the same rule.
        if (taAdmin != null) {
            return Utils.byteArrayToHexString(taAdmin.getDeviceID());
        }
        return "";
    }

    /**
     * Joins three bytes from the device-info array at the DeviceInfo indexes with "." separators;
     * for example, bytes 2, 1, 0 give "2.1.0". The bytes are signed, so values of 128 or more
     * would print as negative. Without taAdmin this returns a single space rather than an empty
     * string.
     */
    public String getSdkVersion() {
        if (taAdmin != null) {
            byte[] deviceInfos = taAdmin.getDeviceInfos();
            return deviceInfos[DeviceInfo.MAJOR_SDK_VERSION.getValue()] + SEPARATOR +
                    deviceInfos[DeviceInfo.MINOR_SDK_VERSION.getValue()] + SEPARATOR +
                    deviceInfos[DeviceInfo.BUG_FIX_SDK_VERSION.getValue()];
        }
        return SPACE;
    }

    public String getPlatformSdkVersion() {
        if (taAdmin != null) {
            byte[] deviceInfos = taAdmin.getDeviceInfos();
            // The byte is used directly as an index into ServerEnvironment.values(), so that
            // enum's declaration order must match the TA's numbering. A value outside its range
            // throws ArrayIndexOutOfBoundsException.
            byte index = deviceInfos[DeviceInfo.TARGET_PLATFORM_SDK_VERSION_VALUE.getValue()];
            return ServerEnvironment.values()[index].getEnvironment();
        }
        return SPACE;
    }

    public String getBuildNumber() {
        if (taAdmin != null) {

            // Copies the bytes from the NAME index through the ROTATION index inclusive (hence the
            // +1), so ROTATION must sit at least one position after NAME for index 1 below to
            // exist.
            byte[] buildNumberBytes = Arrays.copyOfRange(taAdmin.getDeviceInfos(), DeviceInfo.SDK_BUILD_NUMBER_NAME.getValue(),
                    DeviceInfo.SDK_BUILD_NUMBER_ROTATION.getValue() + 1);
            // The first byte prints as a character and the second as lowercase hex; for example,
            // bytes 0x41 and 0x1F give "A1f".
            return String.format("%c%x", buildNumberBytes[0], buildNumberBytes[1]);

        }
        return SPACE;
    }

    @Override
    public String getSerial() {
        if (taAdmin != null) {
            return Utils.byteArrayToHexString(taAdmin.getTeeId());
        }
        return "";
    }

    @Override
    public String getBrand() {
        if (taAdmin != null) {
            return Utils.byteArrayToHexString(taAdmin.getTaId());
        }
        return "";
    }

    @Override
    public String getModel() {
        if (taAdmin != null) {
            // The service ID is rendered as a decimal string, not hex like the device, TEE and TA
            // identifiers.
            return String.valueOf(taAdmin.getServiceID());
        }
        return "";
    }


    @Override
    public BootstrapState getBootstrapState() {
        if (taAdmin != null) {
            byte[] deviceInfos = taAdmin.getDeviceInfos();
            // The status byte is an ordinal into BootstrapState.values(), so that enum's order
            // must match the TA's encoding. The method returns null when taAdmin is unset.
            return BootstrapState.values()[deviceInfos[DeviceInfo.BOOTSTRAP_STATUS_VALUE.getValue()]];
        }
        return null;
    }

    public boolean isKeyRotationNeeded() {
        // A null bootstrap state (no taAdmin) compares unequal and yields false.
        return getBootstrapState() == BootstrapState.KEY_ROTATION_NEEDED;
    }


    @Override
    public boolean isReady() {
        // Asks TaAdmin directly instead of reading installState, so this can already be true
        // during an installation while getKeyRing still rejects calls.
        return taAdmin != null && taAdmin.isTAInstalled();
    }

    /**
     * Cold stream without subscribeOn: the KeyRing call runs on the subscriber's thread unless the
     * caller adds a scheduler, as getAllKeys does. Each entry keeps only the first byte of its
     * rights array. An empty TA list yields an empty list, while a null list becomes an error.
     */
    @Override
    public Observable<List<KeyMetaData>> getInstalledKeys() {

        Observable<List<KeyMetaData>> observable = Observable.create(new ObservableOnSubscribe<List<KeyMetaData>>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<List<KeyMetaData>> emitter) throws Exception {
                ArrayList<KeyRing.KeyMetaData> metaDataList;
                try {
                    metaDataList = getKeyRing().requestCidpuList();
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during requestCidpuList(): " + e.getMessage());
                }
                LogManager.d(TAG, "getCidpus()");

                if (metaDataList != null) {
                    LogManager.d(TAG, "Count meta data list size:" + metaDataList.size());
                    List<KeyMetaData> list = new ArrayList<>();
                    for (KeyRing.KeyMetaData metaData : metaDataList) {
                        KeyMetaData resultElement = new KeyMetaData(metaData.getCidpu(),
                                metaData.getTsrPu(),
                                metaData.getStartDatePu(),
                                metaData.getEndDatePu(),
                                metaData.getRights()[0]);
                        list.add(resultElement);
                    }
                    emitter.onNext(list);
                    emitter.onComplete();
                } else
                    throw new RuntimeException("Error during requestCidpuList()");
            }
        });

        return observable;
    }

    @Override
    public Observable<List<KeyMetaData>> getAllKeys() {
        // Runs the listing on the shared TA scheduler and delivers results on a fresh thread, so
        // subscriber code never occupies the TA thread.
        return getInstalledKeys().subscribeOn(getScheduler()).observeOn(Schedulers.newThread());
    }

    @Override
    public Observable<Boolean> observeKeyChanges() {
        // Returns the subject itself; it only emits the events described at installChanges and
        // never completes on its own.
        return installChanges;
    }

    @Override
    public Observable<PinResult> getPinResult() {
        LogManager.d(TAG, "getPinCodeStatus()");
        return Observable.defer(new Callable<ObservableSource<PinResult>>() {
            @Override
            public ObservableSource<PinResult> call() throws Exception {
                try {
                    KeyRing.PinCodeStatus status = getKeyRing().getPinCodeStatus();
                    LogManager.d(TAG, "getPinCodeStatus(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    return Observable.just(new PinResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));
                } catch (InblueException e) {
                    throw new RuntimeException("Exception during getPinCodeStatus(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    public void reset() {

    }


    /**
     * Despite the method name, this only reads the PUK code status from the TA and changes nothing
     * there.
     */
    @Override
    public Observable<PinResult> resetPin() {
        LogManager.d(TAG, "getPukCodeStatus()");
        return Observable.defer(new Callable<ObservableSource<PinResult>>() {
            @Override
            public ObservableSource<PinResult> call() throws Exception {
                try {
                    KeyRing.PinCodeStatus status = getKeyRing().getPukCodeStatus();
                    LogManager.d(TAG, "getPukCodeStatus(): count:" + status.getRemainingAttemptsCount() + ", err: " + status.getErrorCode());
                    return Observable.just(new PinResult(status.getRemainingAttemptsCount(), (byte) status.getErrorCode().ordinal()));

                } catch (InblueException e) {
                    throw new RuntimeException("Exception during getPukCodeStatus(): " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    @Override
    public Observable<Integer> getKeyCount() {
        LogManager.d(TAG, "getMaxNumberOfKeys()");
        return Observable.defer(new Callable<ObservableSource<Integer>>() {
            @Override
            public ObservableSource<Integer> call() throws Exception {
                try {
                    byte[] mMaxVehicleCount = getKeyRing().getMaxNumberOfKeys();

                    // Only the first byte is read, masked with 0xFF to make it unsigned; for
                    // example, 0xC8 gives 200 instead of -56.
                    if (mMaxVehicleCount != null)
                        return Observable.just(Integer.valueOf(mMaxVehicleCount[0] & 0xFF));
                    else
                        throw new RuntimeException("Error retrieving max number of keys");
                } catch (InblueException e) {
                    throw new RuntimeException("Error retrieving max number of keys" + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());

    }

    @Override
    public Observable<Integer> getSequence() {
        LogManager.d(TAG, "generateSidpr()");
        return Observable.just(0);
    }

    /**
     * Deletes the entries directly inside filesDir/tee, and the result of each delete is ignored.
     * A non-empty subdirectory is not removed, because File.delete fails on it. taAdmin and
     * installState are left untouched.
     */
    @Override
    public void refresh() {
        File dir = new File(context.getFilesDir().getAbsolutePath(), TEE_DIR);

        File[] files = dir.listFiles();
        if (files != null)
            for (File file : files) {
                file.delete();
            }

    }

    @Override
    public Observable<String> observeLog() {

        Observable<String> observable = Observable.defer(new Callable<ObservableSource<String>>() {
            @Override
            public ObservableSource<String> call() throws Exception {
                try {
                    byte[] version = getKeyRing().getVersion();

                    // Requires exactly two version bytes, each printed as a zero-padded two-digit
                    // decimal; for example, {1, 5} gives "01.05".
                    if (version != null && version.length == 2)
                        return Observable.just(String.format("%02d.%02d", version[0], version[1]));
                    else
                        throw new RuntimeException("Error retrieving TA version");
                } catch (InblueException e) {
                    throw new RuntimeException("Error retrieving TA version: " + e.getMessage());
                }
            }

        });

        return observable.subscribeOn(getScheduler());
    }

    /**
     * Must complete before TA work that needs taAdmin or KeyRing. An InblueException from
     * TaAdmin.getInstance is only printed, leaving taAdmin at its previous value (null on the
     * first call), and this TeeManager is emitted either way. A successful emission therefore does
     * not prove taAdmin was obtained; check isReady instead.
     */
    @SuppressLint("CheckResult")
    public Observable<TeeManager> initTaAdmin() {
        return Observable.defer(new Callable<ObservableSource<TeeManager>>() {
            @Override
            public ObservableSource<TeeManager> call() throws Exception {
                try {
                    taAdmin = TaAdmin.getInstance(context);
                    LogManager.i(TAG, "mTaAdmin retreived");
                } catch (InblueException e) {
                    e.printStackTrace();
                }
                // Seeds the gate used by getKeyRing: INSTALLED only if a TaAdmin exists and
                // reports the TA as installed, otherwise NOT_INSTALLED.
                installState = taAdmin != null && taAdmin.isTAInstalled() ? InstallState.INSTALLED : InstallState.NOT_INSTALLED;
                return Observable.just(TeeManager.this);
            }
        }).subscribeOn(getScheduler());
    }


    @Override
    public Observable<SidpuId> getSidpu() {
        return Observable.defer(new Callable<ObservableSource<SidpuId>>() {
            @Override
            public ObservableSource<SidpuId> call() throws Exception {
                try {
                    return Observable.just(loadSidpu());
                } catch (InblueException e) {
                    throw new RuntimeException("Exception retrieving Sidpu from TA : " + e.getMessage());
                }
            }
        }).subscribeOn(getScheduler());
    }

    /**
     * Blocks the caller like deriveKey, returning the TA's access id only when it is exactly 32
     * bytes long. A null or wrong-length value, or an InblueException, surfaces as a
     * RuntimeException thrown from blockingFirst, with no empty-value fallback.
     */
    @Override
    public byte[] getChallenge() {

        LogManager.d(TAG, "getAccessId()");
        Observable<byte[]> observable = Observable.create(new ObservableOnSubscribe<byte[]>() {
            @Override
            public void subscribe(@NonNull ObservableEmitter<byte[]> emitter) throws Exception {
                byte[] accessId;
                try {
                    accessId = getKeyRing().getAccessId();
                    if (accessId == null || accessId.length != 32) {
                        throw new RuntimeException("Error retrieving accessId from TA (set accessId not done?)");
                    }
                } catch (InblueException e) {
                    throw new RuntimeException("Exception retrieving accessId from TA : " + e.getMessage());
                }
                emitter.onNext(accessId);
                emitter.onComplete();
            }
        });

        return observable.subscribeOn(getScheduler()).blockingFirst();
    }
}
