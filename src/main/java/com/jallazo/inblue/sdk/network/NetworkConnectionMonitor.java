/*
 * Watches connectivity broadcasts and tells a listener whether a mobile or Wi-Fi network is
 * connected. It also offers one-shot checks for that and for Bluetooth. The constructor registers
 * the receiver at once. unregister stops it and drops the listener. On every broadcast the
 * listener hears a result, even when the outcome is the same as the previous one.
 */
package com.jallazo.inblue.sdk.network;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

public class NetworkConnectionMonitor {

    private static final String logTag = "InBlue.NetworkConnect";

    private ConnectivityListener listener;
    private Context context;
    private boolean receiverRegistered = false;
    /**
     * The receiver ignores the intent's extras and rescans all networks through
     * isInternetConnected. It calls onDisconnected when none of them is a connected mobile or
     * Wi-Fi network.
     */
    private BroadcastReceiver connectivityReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isInternetConnected()) {
                        LogManager.i(logTag, "Network is connected");
                        if (listener != null)
                            listener.onConnected();
                    } else {
                        LogManager.i(logTag, "Network is disconnected");
                        if (listener != null)
                            listener.onDisconnected();
                    }

                }
            };

    /**
     * Registration happens here, so a monitor listens from the moment it exists. The context is
     * held until unregister.
     */
    public NetworkConnectionMonitor(Context context, ConnectivityListener listener) {
        this.context = context;
        this.listener = listener;

        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        context.registerReceiver(connectivityReceiver, intentFilter);
        receiverRegistered = true;
    }

    /**
     * Stops listening for connectivity changes and drops the listener. Call this when the owner of
     * the context goes away.
     */
    public void unregister() {
        // The flag makes a second unregister call harmless; unregisterReceiver would throw
        // IllegalArgumentException for a receiver that is no longer registered.
        if (receiverRegistered) {
            context.unregisterReceiver(connectivityReceiver);
            receiverRegistered = false;
        }
        listener = null;
    }


    public boolean isBluetoothEnabled() {
        boolean isBluetoothEnabled = false;
        // A device without Bluetooth has a null default adapter and gives false.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            isBluetoothEnabled = true;
        }
        LogManager.i(logTag, "isBluetoothEnabled: " + Boolean.toString(isBluetoothEnabled));

        return isBluetoothEnabled;
    }

    /**
     * Only connected TYPE_MOBILE or TYPE_WIFI networks count, so Ethernet alone, for example,
     * gives false. The loop stops at the first match. A null context also gives false.
     */
    public boolean isInternetConnected() {
        boolean isNetworkAvailable = false;

        if (context != null) {

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            Network[] networks = connectivityManager.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network mNetwork : networks) {
                networkInfo = connectivityManager.getNetworkInfo(mNetwork);
                // getNetworkInfo can return null for a network that disappeared after
                // getAllNetworks; such entries are skipped.
                if (networkInfo == null) continue;
                if ((networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) && (networkInfo.isConnected())) {
                    isNetworkAvailable = true;
                    break;
                } else if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI) && (networkInfo.isConnected())) {
                    isNetworkAvailable = true;
                    break;
                }
            }
        } else {
            LogManager.i(logTag, "isInternetConnectivityEnabled: context is null");
        }
        LogManager.i(logTag, "isInternetConnectivityEnabled: " + Boolean.toString(isNetworkAvailable));
        return isNetworkAvailable;
    }


    /**
     * Callbacks run from the receiver's onReceive for every connectivity broadcast while
     * registered.
     */
    public interface ConnectivityListener {
        void onConnected();

        void onDisconnected();
    }
}
