/*
 * Keeps a single process-wide binding to an Android provisioning service and reads device details
 * through it. A caller sets the context, then calls bindToRootPa, which starts an asynchronous
 * bind and blocks for up to one second. When the platform delivers the binder, onServiceConnected
 * stores the typed interface through onBinderReady, marks the connection bound and wakes the
 * blocked thread. getDeviceInfo polls the bound flag briefly, then combines local system data with
 * the suid and version bundle read over IPC. The service field and bound flag are shared between
 * the binder callbacks and the callers.
 */
package com.calnelio.trustonictee.agentlibrary.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.c.b.e.c.ParcelBlock;
import com.rootpa.service.ipc.model.RootPaService;
import com.c.b.e.c.SuidHolder;
import com.calnelio.tee.agentlibrary.CmpException;
import com.calnelio.tee.agentlibrary.LogConfig;
import com.calnelio.tee.agentlibrary.util.SystemInfo;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.DeviceInfo2;
import com.calnelio.trustonictee.agentlibrary.proxy.protocol.TrustonicVersion;

class RootPaConnection implements ServiceConnection, ConnectionListener {

	private static final String TAG = "AbstractConnection";

    /**
     * Must be set through setContext before bindToRootPa, unbind or the logging path of
     * onBinderReady use it, or those calls fail with a NullPointerException.
     */
    private transient Context context;
    private transient RootPaService service;

    /**
     * Set to true only in onBinderReady and cleared in onServiceDisconnected; getDeviceInfo
     * refuses to read while it is false.
     */
    private transient boolean bound = false;

    private static RootPaConnection INSTANCE;

    /**
     * Lazily creates the shared instance; synchronizing on the class lets concurrent first callers
     * receive the same object.
     */
    public static synchronized RootPaConnection getInstance() {

        if (INSTANCE == null) {
            INSTANCE = new RootPaConnection();

        }

        return INSTANCE;
    }

    void setContext(Context context) {
        this.context = context;
    }

    RootPaService getService() {
        return service;
    }

    boolean isBound() {
        return bound;
    }

    /**
     * The SE identifier is sent as the string's bytes in the platform default charset. After
     * bindService returns, the thread waits on this object's monitor for at most 1000 ms.
     * onServiceConnected ends the wait early through wakeWaiter, while a timeout or interrupt
     * simply returns, so bound may still be false when this method ends.
     */
    void bindToRootPa(String seId) {
        Intent i = new Intent("com.gd.mobicore.pa.service.PROVISIONING_SERVICE");
        i.setClassName("com.gd.mobicore.pa", "com.gd.mobicore.pa.service.ProvisioningService");

        i.putExtra("SE", seId.getBytes());
        if (LogConfig.logEnabled) {
            i.putExtra("LOG", Log.DEBUG);
            Log.w(TAG, "Binding to Root PA");
        }
        context.bindService(i, RootPaConnection.this, Context.BIND_AUTO_CREATE);

        synchronized (RootPaConnection.this) {
            try {
                Log.d(TAG, "Wait for 1s to bind rootPa ");
                RootPaConnection.this.wait(1000);
            } catch (InterruptedException e) {
                if (LogConfig.logEnabled) {
                    Log.w(TAG, "Wait interrupted", e);
                }
            }
        }
    }

    /**
     * The platform throws IllegalArgumentException when this connection is not registered; that
     * case is logged and swallowed.
     */
    void unbind() {
        try {
            context.unbindService(this);
        } catch (IllegalArgumentException e) {
            if (LogConfig.logEnabled) {
                Log.w(TAG, "Failed to unbind from RootPA service");
            }
        }
    }

    /**
     * notify needs the monitor held; it releases one thread waiting in bindToRootPa.
     */
    void wakeWaiter() {
        synchronized (this) {
            RootPaConnection.this.notify();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        if (LogConfig.logEnabled) {
            Log.e(TAG, "Service connection connected!");
        }
        // onBinderReady runs before wakeWaiter, so the thread woken in bindToRootPa already sees
        // service set and bound true.
        onBinderReady(RootPaService.Stub.asInterface(iBinder));
        wakeWaiter();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        if (LogConfig.logEnabled) {
            Log.e(TAG, "Service connection disconnected!");
        }
        // Only the flag is cleared; the old service reference stays in place until the next
        // connection replaces it.
        bound = false;
    }

    /**
     * If the service is not bound yet, this polls four times at 500 ms, waiting about two seconds
     * at most before failing with code 5201; an interrupted sleep is logged and still counts as
     * one attempt. A failed suid read throws 5204, and any RemoteException also becomes 5204. A
     * failed parcel read leaves the version unset but still returns the info.
     */
    public DeviceInfo2 getDeviceInfo(Context context) throws CmpException {
        try {
            int attempt = 0;
            if (!bound) {
                // wait up to four times 500 ms for the service binding
                while (!bound && attempt < 4) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        if (LogConfig.logEnabled) {
                            Log.i(TAG,"exception"+ ie.getMessage());
                        }
                    }
                    attempt++;
                }
            }

            if (!bound) {
                throw new CmpException("Connection to the Root PA service has not been established", 5201);
            }

            DeviceInfo2 deviceInfo = new DeviceInfo2();
            deviceInfo.setImei(SystemInfo.getDeviceId(context));
            deviceInfo.setAvailableSpace(SystemInfo.getAvailableStorage());
            SuidHolder suidHolder = new SuidHolder();
            if (service.readSuid(suidHolder).isSuccess()) {
                deviceInfo.setSuid(suidHolder.getSuid());
            } else {
                throw new CmpException("Failed to retrieve version from Root PA", 5204);
            }

            ParcelBlock block = new ParcelBlock();

            if (service.readParcel(block).isSuccess()) {
                TrustonicVersion version = new TrustonicVersion();
                Bundle bundle = block.getBundle();
                // Bundle.getInt returns 0 for any key missing from the bundle.
                version.setCmp(bundle.getInt("CMP"));
                version.setCont(bundle.getInt("CONT"));
                version.setDrapi(bundle.getInt("DRAPI"));
                version.setMcconf(bundle.getInt("MCCONF"));
                version.setMci(bundle.getInt("MCI"));
                version.setMclf(bundle.getInt("MCLF"));
                version.setSo(bundle.getInt("SO"));
                version.setTag(bundle.getInt("TAG"));
                version.setTag1all(bundle.getInt("TAG1ALL"));
                version.setTlapi(bundle.getInt("TLAPI"));
                deviceInfo.setTrustonicVersion(version);
            }
            return deviceInfo;
        } catch (RemoteException e) {
            throw new CmpException("Failed to retrieve version from Root PA", 5204, e);
        }
    }

    @Override
    public void onBinderReady(RootPaService service) {
        this.service = service;
        bound = true;

        if (LogConfig.logEnabled) {
            Log.d(TAG, "Connected to Root PA service");
            try {
                DeviceInfo2 deviceInfo = getDeviceInfo(context);
                Log.i(TAG, "DeviceInfo:");
                Log.d(TAG, deviceInfo.toString());
            } catch (CmpException e) {
                Log.w(TAG, "Failed to get version in Root PA", e);
            }
        }
    }
}
