package com.obvobex.sdk;

import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.jallazo.inblue.sdk.serverManager.pushmanager.PushManager;

import java.util.Map;

/**
 * Receives every FCM push for the app and forwards only inblue data pushes to the inblue lib
 * through a local broadcast.
 */
public class MIBFirebaseService extends FirebaseMessagingService {
	private static String logTag = "MIBFirebaseService";
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		MIBLog.logEnter(logTag);

		MIBLog.logInfo(logTag, "Push received");

    // Only intercept message if it contains data
    Map<String, String> push = remoteMessage.getData();
    MIBLog.logDebug(logTag, remoteMessage.toString());
    // An empty data map is not caught here; it serializes to "{}" and is then dropped by the
    // action_type check.
    if (push == null) {
      MIBLog.logDebug(logTag, "No data contained in push => ignore");
      return;
    }
    // Inform main app there is a push that can be consumed by inblue
    MIBManager manager = MIBManager.getInstance();
    MIBListener listener = manager.getListener();
    // Runs for every data push, before the checks that drop non-inblue pushes.
    manager.markReady();
    if (listener != null) {
      // The app listener sees every data push, including ones not broadcast to the inblue lib
      // below.
      listener.onPushReceived(remoteMessage);
      MIBListener.logOnPushReceived(remoteMessage);
    }

    // Serialize the push data to inspect its content
    Gson gson = new Gson();
    // The checks below are substring tests on this JSON text, so a matching key or a matching
    // value both count.
    String data = gson.toJson(push);
		MIBLog.logInfo(logTag, "data = " + data);

    // Ignore push if it doesn't come from inblue
    if (!data.contains("action_type")) {
			MIBLog.logInfo(logTag, "not an inblue push, do not broadcast it to inblue");
      return;
    } else if (data.contains("ta_deployment_authorization") &&
        MIBTa.getInstance().isRetryFinished()) {
      MIBLog.logWarn(
          logTag,
          "TA installation retrying is finished, ignore ta_deployment_authorization push to avoid retry loop"
      );
      return;
    }

    Bundle bundle = new Bundle();
    for (Map.Entry<String, String> pair : push.entrySet()) {
    	bundle.putString(pair.getKey(), pair.getValue());
    }

    // Hand the push over to the inblue lib through a local broadcast
		MIBLog.logInfo(logTag, "Broadcast intent push to the inblue lib");
    // The action and extra names must match the inblue lib receiver; the broadcast stays inside
    // this app process.
    Intent intent = new Intent("incomingMessage");
    intent.putExtra("pushBundle", bundle);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * This service takes the app's pushes in place of the InBlue one, so a new token is handed on
	 * to InBlue's PushManager as that service does.
	 */
	@Override
	public void onNewToken(String token) {
		MIBLog.logInfo(logTag, "New push token");
		PushManager.getInstance().setToken(token);
	}
}
