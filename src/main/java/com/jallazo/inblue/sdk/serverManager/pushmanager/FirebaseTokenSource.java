/*
 * Wraps the asynchronous Firebase instance-ID lookup in an RxJava Observable, so push setup can
 * chain on the registration token.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

final class FirebaseTokenSource {

    private static final String TAG = FirebaseTokenSource.class.getSimpleName();

    private FirebaseTokenSource() {
    }

    /**
     * Each subscription starts a fresh getInstanceId request. The token is emitted through onNext
     * from the Play Services success callback, which runs on the main thread. The emitter is never
     * completed, so operators that wait for completion will not finish.
     */
    static Observable<String> fetchToken() {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                LogManager.d(TAG, "FireBase cloud messaging token : " + instanceIdResult.getToken());
                                emitter.onNext(instanceIdResult.getToken());
                            }
                        });
            }
        });
    }
}
