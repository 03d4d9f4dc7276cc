/*
 * Turns push payloads delivered by local broadcast into typed RxJava streams. A receiver
 * registered for "incomingMessage" reads the "pushBundle" extra, checks its action_type and pushes
 * a model onto one of four PublishSubjects. Events flow only after startReceiving has been
 * subscribed to, and stopReceiving unregisters the receiver. Because the subjects are hot, a
 * subscriber sees only pushes that arrive after it subscribes.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.concurrent.Callable;

class PushEventSource {

    private static final String logTag = "InBlue.PushManager";

    private final static String actionTypeKey = "action_type";
    private final static String deploymentAuthorizationAction = "ta_deployment_authorization";
    private final static String deploymentRequestAction = "ta_deployment_request";
    private final static String operationAvailableAction = "ta_operation_available";
    private final static String keyAvailableAction = "key_available";
    private final static String taDataAction = "ta_data";

    private final static String consentAction = "ta_consent";
    private static final String platformTokenKey = "platform_token";

    /**
     * True while receiver is registered with LocalBroadcastManager; startReceiving sets it so
     * repeated starts do not register twice, and stopReceiving clears it.
     */
    private boolean receiverRegistered = false;

    private PublishSubject<PushData> deploymentRequests;
    private PublishSubject<PushRegistration> consents;
    private PublishSubject<Boolean> operationAvailable;

    private PublishSubject<KeyAvailableData> keyAvailable;

    /**
     * LocalBroadcastManager delivers to this receiver on the main thread, so dispatch and each
     * subject's onNext run there.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getBundleExtra("pushBundle");
            if (bundle != null) {
                LogManager.d(logTag, "Push content: " + bundleToString(bundle));
                dispatch(bundle);
            } else {
                LogManager.e(logTag, "No data in pushBundle intent!");
            }
        }
    };

    /**
     * Example: a bundle with action_type ta_deployment_authorization, platform_token and
     * ta_consent becomes a PushRegistration on consents. A bundle with no action_type is logged
     * and dropped.
     */
    private void dispatch(Bundle pushData) {
        String actionType = pushData.getString(actionTypeKey);
        if (actionType == null) {
            LogManager.w(logTag, "No action_type field in Push Message, ignoring it!");
            return;
        }
        switch (actionType) {
            case deploymentAuthorizationAction:
                emitConsent(pushData);
                break;
            case deploymentRequestAction:
                emitDeploymentRequest(pushData);
                break;
            case operationAvailableAction:
                emitOperationAvailable(pushData);
                break;
            case keyAvailableAction:
                emitKeyAvailable(pushData);
                break;
            default:
                LogManager.w(logTag, "Unknown Action Type: " + actionType);
        }
    }

    /**
     * Payloads missing platform_token are logged and dropped, so subscribers only receive requests
     * that carry a token.
     */
    private void emitDeploymentRequest(Bundle pushData) {
        String token = pushData.getString(platformTokenKey);
        if (token == null) {
            LogManager.e(logTag, "No token in Push Message");
            return;
        }
        PushData pushDataModel = new PushData(token);
        deploymentRequests.onNext(pushDataModel);
    }

    /**
     * Both platform_token and the value under the ta_consent key are required; if either is
     * absent, nothing is emitted.
     */
    private void emitConsent(Bundle pushData) {
        String token = pushData.getString(platformTokenKey);
        if (token == null) {
            LogManager.e(logTag, "No token in Push Message");
            return;
        }
        String consent = pushData.getString(consentAction);
        if (consent == null) {
            LogManager.e(logTag, "No Consent in Push Message");
            return;
        }
        PushRegistration pushRegistrationModel = new PushRegistration(consent, token);
        consents.onNext(pushRegistrationModel);
    }

    private void emitKeyAvailable(Bundle pushData) {
        String token = pushData.getString(platformTokenKey);
        if (token == null) {
            LogManager.e(logTag, "No token in Push Message");
            return;
        }
        KeyAvailableData keyAvailableModel = new KeyAvailableData(token);
        keyAvailable.onNext(keyAvailableModel);
    }

    /**
     * Carries no payload: any ta_operation_available push emits true, whatever else the bundle
     * holds.
     */
    private void emitOperationAvailable(Bundle pushData) {
        operationAvailable.onNext(true);
    }

    /**
     * Builds a one-line log form. Keys action_type=key_available and platform_token=x give
     * "Bundle{ action_type => key_available; platform_token => x; }Bundle", with keys in keySet
     * order.
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            string += " " + key + " => " + bundle.get(key) + ";";
        }
        string += " }Bundle";
        return string;
    }


    Observable<PushData> observeDeploymentRequests() {
        return deploymentRequests;
    }

    /**
     * The subjects are created once and reused, so subscribers keep the same streams when the
     * receiver is stopped and restarted.
     */
    PushEventSource() {
        deploymentRequests = PublishSubject.create();
        consents = PublishSubject.create();
        operationAvailable = PublishSubject.create();
        keyAvailable = PublishSubject.create();
    }

    /**
     * Registration is deferred until subscription, so calling this without subscribing registers
     * nothing. Each subscription emits this instance once and completes.
     */
    Observable<PushEventSource> startReceiving(final Context context) {
        return Observable.defer(new Callable<Observable<PushEventSource>>() {
            @Override
            public Observable<PushEventSource> call() throws Exception {
                if (!receiverRegistered) {
                    receiverRegistered = true;
                    LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                            new IntentFilter("incomingMessage")
                    );
                }
                return Observable.just(PushEventSource.this);
            }
        });

    }

    Observable<KeyAvailableData> observeKeyAvailable() {
        return keyAvailable;
    }

    Observable<PushRegistration> observeConsents() {
        return consents;
    }

    Observable<Boolean> observeOperationAvailable() {
        return operationAvailable;
    }

    /**
     * Clearing the flag lets a later startReceiving register again. The subjects are not
     * completed, so existing subscribers just stop getting events.
     */
    void stopReceiving(Context context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        receiverRegistered = false;
    }


}
