/*
 * Receives Firebase Cloud Messaging pushes and forwards their data payload inside the app as a
 * local broadcast, which PushEventSource picks up and dispatches by action type. It also hands
 * refreshed registration tokens to the PushManager singleton.
 */
package com.jallazo.inblue.sdk.serverManager.pushmanager;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.Map;

public final class PlatformFireBaseCloudMessagingListenerService extends FirebaseMessagingService {

    private static final String logTag = PlatformFireBaseCloudMessagingListenerService.class.getSimpleName();

    /**
     * Callback when Firebase receives a message from the platform
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Cloud Messaging.
     */
    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        LogManager.d(logTag, "FireBase cloud messaging received from " + remoteMessage.getFrom());
        Map<String, String> messageData = remoteMessage.getData();
        if (messageData != null) {
            // The key-value payload is copied into a Bundle because the local broadcast carries it
            // under the "pushBundle" extra. The JSON built next is used only for logging.
            Bundle remoteMessageBundle = new Bundle();
            for (Map.Entry<String, String> entry : messageData.entrySet()) {
                remoteMessageBundle.putString(entry.getKey(), entry.getValue());
            }
            String bundleJson = new Gson().toJson(messageData);
            LogManager.d(logTag, "FireBase cloud messaging remote message received " + (bundleJson == null ? "Empty message" : bundleJson));
            // The action "incomingMessage" and the extra key "pushBundle" must match what
            // PushEventSource registers for and reads.
            Intent pushIntent = new Intent("incomingMessage");
            pushIntent.putExtra("pushBundle", remoteMessageBundle);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushIntent);
        }
    }

    @Override
    public void onNewToken(String token) {
        PushManager.getInstance().setToken(token);
    }
}
