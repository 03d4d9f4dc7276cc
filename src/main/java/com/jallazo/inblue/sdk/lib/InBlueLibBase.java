/*
 * Client-side base of the SDK: it binds to InBlueService, keeps the LocalBinder it gets on
 * connection, and forwards app calls to it. Binding is asynchronous, so after init the field
 * mService stays null until onServiceConnected runs. Until then most public methods throw
 * "InBlueLib not initialized!", while pause and resume only log. Subclasses supply the
 * ServiceListener registered on connection and map internal errors and states to the public
 * InBlueLib types. Exceptions from forwarded calls are caught and logged, and the method returns a
 * default value (null, "", 0, false or an empty list).
 */
package com.jallazo.inblue.sdk.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jallazo.inblue.sdk.About;
import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.control.InBlueLibEnvironment;
import com.jallazo.inblue.sdk.service.InBlueService;
import com.jallazo.inblue.sdk.service.InBlueService.LocalBinder;
import com.jallazo.inblue.sdk.service.ServiceListener;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.splocalization.sdk.LocSettings;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

import java.util.ArrayList;
import java.util.List;

public abstract class InBlueLibBase {

    /**
     * The tag is "InBlue." plus the simple name of the runtime subclass, so every subclass logs
     * under its own tag.
     */
    protected final String TAG = "InBlue." + this.getClass().getSimpleName();

    /**
     * Null before connection, after onServiceDisconnected and after finish. Each public guard
     * checks this field.
     */
    protected LocalBinder mService;

    /**
     * Starts as NOT_INITIALIZED and changes only through updateInBlueState. getVehicles reads this
     * cached value and does not ask the service.
     */
    private InBlueState state = InBlueState.NOT_INITIALIZED;
    /**
     * This initializer calls an abstract method while the superclass is still being built, before
     * the subclass's own field initializers have run. createInBlueServiceListener must therefore
     * not rely on subclass fields.
     */
    private ServiceListener serviceListener = createInBlueServiceListener();

    /**
     * The same instance is passed to bindService and to unbindService in finish. Unbinding needs
     * that identity.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogManager.i(TAG, "onServiceConnected()");
            // The cast assumes the service runs in this process and returns its LocalBinder. It
            // sits outside the try, so a ClassCastException here is not caught.
            mService = (LocalBinder) service;
            try {
                // If registration fails, the error is only logged. mService stays set, so
                // isInitialized still returns true.
                mService.registerListener(serviceListener);

            } catch (Exception e) {
                LogManager.e(TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogManager.i(TAG, "onServiceDisconnected()");
            // Once cleared, guarded methods throw again until the system reconnects the service.
            mService = null;
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running. The service provider code travels
     * in the "ServiceProviderCode" extra.
     */
    protected void bindService(Context context, String spCode, InBlueLibEnvironment environment) {

        Intent serviceIntent = new Intent(context, InBlueService.class);
        serviceIntent.putExtra("ServiceProviderCode", spCode);
        // The environment argument is ignored: the PROD platform is always used.
        serviceIntent.putExtra("JallazoPlatformId", InBlueLibEnvironment.PROD.toString());
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    protected abstract ServiceListener createInBlueServiceListener();

    /**
     * Unregisters the listener before unbinding, so the service stops calling back into this
     * instance. Without a connected service (not connected yet, or disconnected) the binding is
     * released all the same. unbindService throws IllegalArgumentException, a RuntimeException,
     * when the connection is not bound, as on a second call, and the first catch reports it.
     */
    public void finish(Context context) {
        LogManager.i(TAG, "finish() with Context: " + context.toString());

        try {
            if (mService != null) {
                mService.unregisterListener(serviceListener);
                context.unbindService(serviceConnection);
                mService = null;
            } else {
                LogManager.d(TAG, "finish(): service is null");
                context.unbindService(serviceConnection);
            }
        } catch (RuntimeException ex) {
            LogManager.e(TAG, "Error during finish() - Has finish() been called twice by InBlueLib Client?"
                    + ex.getMessage());
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Throws when not connected. Returns null when the service call fails.
     */
    public About getAbout() {
        LogManager.i(TAG, "getAbout()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            return mService.getAboutInfo();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    protected InBlueState getCurrentInBlueState() {
        LogManager.i(TAG, "getCurrentState(): " + state);
        return state;
    }

    /**
     * The cached state is translated by the subclass's getState.
     */
    public InBlueLib.State getCurrentState() {
        return getState(getCurrentInBlueState());
    }

    public String getDeviceId() {
        LogManager.i(TAG, "getDeviceId()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            return mService.getDeviceId();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    protected abstract InBlueLib.Error getError(InBlueLibError inBlueLibError);

    public LocSettings getLocSettings(String locSettingsId) {
        LogManager.i(TAG, "getLocSettings()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            return mService.getLocSettings(locSettingsId);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * The result is whatever the service's getTeeVersionCode returns, or 0 if that call throws.
     */
    public Integer getMaxNumberOfKeys() {
        Integer maxKeys = 0;
        if (mService == null)
            throw getNotInitializeException();
        try {
            maxKeys = mService.getTeeVersionCode();
            LogManager.i(TAG, "Maximum number of keys: " + maxKeys);

        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return maxKeys;
    }

    /**
     * Returns the exception instead of throwing it, so each guard can write "throw
     * getNotInitializeException()".
     */
    protected RuntimeException getNotInitializeException() {
        return new RuntimeException("InBlueLib not initialized!");
    }

    protected abstract InBlueLib.State getState(InBlueState inBlueLibState);

    public String getTaVersion() {
        String taVersion = "";
        if (mService == null)
            throw getNotInitializeException();
        try {
            taVersion = mService.getTeeVersion();
            LogManager.i(TAG, "TA Version: " + taVersion);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return taVersion;
    }

    /**
     * The service is queried only when the cached state is READY. In any other state, or on
     * failure, a fresh empty list is returned.
     */
    public List<VehicleView> getVehicles() {
        LogManager.i(TAG, "getVehicles()");
        if (mService == null)
            throw getNotInitializeException();
        List<VehicleView> allVehicles = new ArrayList<>();
        try {
            if (getCurrentInBlueState() == InBlueState.READY) {
                allVehicles = mService.getVehicles();
            } else {
                LogManager.d(TAG, "getVehicles(): TA isn't ready");
            }
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return allVehicles;
    }

    public String getVersion() {
        String sdkVersion = "";
        if (mService == null)
            throw getNotInitializeException();
        try {
            sdkVersion = mService.getSdkVersion();
            LogManager.i(TAG, "Version: " + sdkVersion);

        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return sdkVersion;
    }

    /**
     * Always binds with the PROD environment. The call returns before the connection exists, so
     * isInitialized is false until onServiceConnected runs.
     */
    public void init(Context context, String spCode) {
        LogManager.i(TAG, "initialize the SDK ");
        InBlueLibEnvironment inBlueLibEnvironment = InBlueLibEnvironment.PROD;
        bindService(context, spCode, inBlueLibEnvironment);

    }

    /**
     * LogManager is set up before binding, so the logs from init and the connection callbacks use
     * the new settings.
     */
    public void init(Context context, String spCode, boolean writeLogsToFile) {
        LogManager.init(context, writeLogsToFile);
        init(context, spCode);
    }

    public boolean isDeploymentCompleted() {
        LogManager.i(TAG, "isDeploymentCompleted()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            return mService.isTeeReady();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * This reflects only whether a binder is held. It says nothing about the state field; the SDK
     * can be initialized while the state is not READY.
     */
    public boolean isInitialized() {
        LogManager.i(TAG, "isInitialized()");
        return mService != null;
    }

    public boolean isScanning() {
        LogManager.i(TAG, "isScanning()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            return mService.isScanning();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * The Vehicle is cast to VehicleView inside the try. A caller passing another Vehicle type
     * gets a logged ClassCastException, not a thrown one. The other vehicle commands below work
     * the same way.
     */
    public void lock(Vehicle vehicle) {
        LogManager.i(TAG, "lock()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.lock((VehicleView) vehicle);

        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void lockAndPowerWindowUp(Vehicle vehicle) {
        LogManager.i(TAG, "lockAndPowerWindowUp()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.lockAndPowerWindowUp((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void lockUnlockTrunk(Vehicle vehicle) {
        LogManager.i(TAG, "lockUnlockTrunk()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.lockUnlockTrunk((VehicleView) vehicle);

        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void openCloseTrunk(Vehicle vehicle) {
        LogManager.i(TAG, "openCloseTrunk()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.openCloseTrunk((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Unlike the other service calls, this does not throw when not connected. The app's lifecycle
     * callbacks may arrive before the service binds.
     */
    public void pause() {
        LogManager.i(TAG, "pause()");
        try {
            if (mService != null) {
                mService.onAppBackground();

            } else {
                LogManager.d(TAG, "pause(): service is null");
            }
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void powerWindowDown(Vehicle vehicle) {
        LogManager.i(TAG, "powerWindowDown()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.powerWindowDown((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void powerWindowUp(Vehicle vehicle) {
        LogManager.i(TAG, "powerWindowUp()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.powerWindowUp((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void refreshVirtualKeys() {
        LogManager.i(TAG, "refreshVirtualKeys()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.refreshInstallation();
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void resume() {
        LogManager.i(TAG, "resume()");
        try {
            if (mService != null) {
                mService.onAppForeground();

            } else {
                LogManager.d(TAG, "resume(): service is null");
            }
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void sendPanic(Vehicle vehicle) {
        LogManager.i(TAG, "sendPanic()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.sendPanic((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void sendRfCommand(Vehicle vehicle) {
        LogManager.i(TAG, "sendRfCommand()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.sendRfCommand((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void setLocSettings(String locSettingsId, LocSettings locSettings) {
        LogManager.i(TAG, "setLocSettings()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.setLocSettings(locSettingsId, locSettings);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void setLogConfiguration(boolean logInfo, boolean logDebug, boolean logWarning, boolean logError, boolean writeFileLogs) {
        LogManager.setConfiguation(logInfo, logDebug, logWarning, logError, writeFileLogs);
    }

    /**
     * Unlike the command methods, this passes the Vehicle to the service without casting it to
     * VehicleView.
     */
    public void setVehicleModel(Vehicle vehicle, Vehicle.InBlueLibVehicleModel vehicleModel) {
        LogManager.i(TAG, "setVehicleModel()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.addVehicle(vehicle, vehicleModel);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void startScan() {
        LogManager.i(TAG, "startScan()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.startScanning();

        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void startVehicleCalibration(Vehicle vehicle) {
        LogManager.i(TAG, "startVehicleCalibration()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.startVehicleCalibration((VehicleView) vehicle);
        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void stopScan() {
        LogManager.i(TAG, "stopScan()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.stopScanning();

        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    public void unlock(Vehicle vehicle) {
        LogManager.i(TAG, "unlock()");
        if (mService == null)
            throw getNotInitializeException();
        try {
            mService.unlock((VehicleView) vehicle);

        } catch (Exception e) {
            LogManager.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The only writer of state. getCurrentState and getVehicles read what is stored here.
     */
    protected void updateInBlueState(InBlueState state) {
        this.state = state;
    }
}
