/*
 * Plain stand-in for Firebase Cloud Messaging's side of the phone (its servers can't be had here). start() sets up
 * the default FirebaseApp as the google-services resources would. token() does what FCM does once its server has
 * issued a registration token: the token goes where the Firebase library on the phone keeps it, and the app's
 * messaging service (the one the manifest declares for MESSAGING_EVENT) gets onNewToken. push() hands that service a
 * data message as Android delivers it.
 */
package com.obvobex.hosts;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

public final class FirebaseStandIn {

    static final String SENDER_ID = "100000000001";

    private FirebaseStandIn() {
    }

    public static void start(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:" + SENDER_ID + ":android:0000000000000001")
                    .setProjectId("mia-standin")
                    .setApiKey("AIzaSyStandIn-0000000000000000000000000")
                    .setGcmSenderId(SENDER_ID)
                    .build());
        }
    }

    /** A new registration token, as FCM hands it to the phone. */
    public static void token(Context context, String token) throws PackageManager.NameNotFoundException {
        start(context);
        Context firebaseContext = FirebaseApp.getInstance().getApplicationContext();
        String appVersion = String.valueOf(firebaseContext.getPackageManager()
                .getPackageInfo(firebaseContext.getPackageName(), 0).versionCode);
        firebaseContext.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + SENDER_ID + "|*", "{\"token\":\"" + token + "\",\"appVersion\":\"" + appVersion
                        + "\",\"timestamp\":" + System.currentTimeMillis() + "}")
                .commit();
        messagingService(context).onNewToken(token);
    }

    /** A data message from the given sender, as Android delivers it to the app's messaging service. */
    public static void push(Context context, String from, Map<String, String> data) throws Exception {
        Bundle extras = new Bundle();
        extras.putString("from", from);
        for (Map.Entry<String, String> e : data.entrySet()) {
            extras.putString(e.getKey(), e.getValue());
        }
        messagingService(context).onMessageReceived(new RemoteMessage(extras));
    }

    @SuppressWarnings("unchecked")
    private static FirebaseMessagingService messagingService(Context context) {
        List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName()), 0);
        if (found.size() != 1) {
            throw new IllegalStateException(found.size() + " services take MESSAGING_EVENT");
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(found.get(0).serviceInfo.name);
            return (FirebaseMessagingService) Robolectric.buildService(type).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
