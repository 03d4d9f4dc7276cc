/*
 * Single process-wide entry point for push handling; it wraps one PushEventSource and holds the
 * latest push token. When SecurePlatformManager reports a platform connection, initialize starts
 * the receiver and fetches the Firebase token; otherwise it only emits itself. The observe methods
 * expose the live event streams, or, when not connected, one placeholder value per subscriber.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Context;

import com.jallazo.inblue.sdk.serverManager.platform.SecurePlatformManager;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

public final class PushManager {
    static final String TAG = "InBlue.PushManager";

    private static PushManager instance;
    private String platformToken;
    private PushEventSource pushEventSource;

    private PushManager() {
        pushEventSource = new PushEventSource();
    }

    /**
     * The instance is created on the first call. The messaging service's onNewToken also comes
     * through here and can be that first call.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * The connection check runs when this method is called, not at subscription. When connected,
     * subscribing registers the receiver, waits for the Firebase token, stores it and emits this
     * manager. Because the token stream never completes, neither does this Observable.
     * subscribeOn(io) moves the subscription work off the caller's thread.
     */
    public Observable<PushManager> initialize(final Context context) {
        LogManager.i(TAG, "Initializing Push Manager");
        Observable<PushManager> listenForPush;
        if (SecurePlatformManager.isConnectedToPlatform()) {
            listenForPush = pushEventSource.startReceiving(context)
                    .flatMap(new Function<PushEventSource, Observable<String>>() {
                        @Override
                        public Observable<String> apply(PushEventSource pushEventSource) {
                            return FirebaseTokenSource.fetchToken();
                        }
                    }).flatMap(new Function<String, Observable<PushManager>>() {
                        @Override
                        public Observable<PushManager> apply(String token) {
                            platformToken = token;
                            return Observable.just(PushManager.this);
                        }
                    });
        } else {
            listenForPush = Observable.just(PushManager.this);
        }
        return listenForPush.subscribeOn(Schedulers.io());
    }

    /**
     * Called by the messaging service when Firebase issues a new token; it overwrites any token
     * stored by initialize.
     */
    public void setToken(String token) {
        platformToken = token;
    }

    public String getToken() {
        return platformToken;
    }

    /**
     * Only unregisters the receiver. The stored token and the streams stay, so initialize can be
     * subscribed to again later.
     */
    public void stop(Context context) {
        pushEventSource.stopReceiving(context);
    }

    /**
     * The connection check runs at call time. When not connected, each subscriber gets one
     * PushData with an empty token and then completion, instead of waiting for pushes.
     */
    public Observable<PushData> observeDeploymentRequests() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return pushEventSource.observeDeploymentRequests();
        } else {
            return Observable.defer(new Callable<Observable<PushData>>() {
                @Override
                public Observable<PushData> call() throws Exception {
                    return Observable.just(new PushData(""));
                }
            });
        }
    }

    public Observable<KeyAvailableData> observeKeyAvailable() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return pushEventSource.observeKeyAvailable();
        } else {
            return Observable.defer(new Callable<Observable<KeyAvailableData>>() {
                @Override
                public Observable<KeyAvailableData> call() throws Exception {
                    return Observable.just(new KeyAvailableData(""));
                }
            });
        }
    }


    /**
     * The offline placeholder passes "00" as consent and an empty token, in the (consent, token)
     * order used by PushEventSource.emitConsent.
     */
    public Observable<PushRegistration> observeConsents() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return pushEventSource.observeConsents();
        } else {
            return Observable.defer(new Callable<Observable<PushRegistration>>() {
                @Override
                public Observable<PushRegistration> call() throws Exception {
                    return Observable.just(new PushRegistration("00", ""));
                }
            });
        }
    }

    /**
     * When not connected, this emits true once, the same signal an operation-available push would
     * produce.
     */
    public Observable<Boolean> observeOperationAvailable() {
        if (SecurePlatformManager.isConnectedToPlatform()) {
            return pushEventSource.observeOperationAvailable();
        } else {
            return Observable.defer(new Callable<Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call() throws Exception {
                    return Observable.just(true);
                }
            });
        }
    }
}
