package com.caltelix.mia.interactors.mib;

import android.content.Context;

import com.obvobex.sdk.MIBCommand;
import com.obvobex.sdk.MIBEnv;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBHelpers;
import com.obvobex.sdk.MIBListener;
import com.obvobex.sdk.MIBLog;
import com.obvobex.sdk.MIBManager;
import com.obvobex.sdk.MIBTa;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehiclePropertyTable;
import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.CommandModel;
import com.caltelix.mia.utils.CrashUtil;

/**
 * The app's side of the MIB SDK: starts it, sets up the card's key user once it is started, scans
 * for vehicles and sends them their commands, and hands the SDK's events on to the presenter.
 */
public class ObvoBexInteractor extends MIBListener implements IObvoBexInteractor {

    private MIBInteractorListener mListener;
    private String mUsername;
    /**
     * The SDK has ended its start-up without error.
     */
    private boolean mLibReady;
    /**
     * The start-up or the user's set-up failed; a repair retries it.
     */
    private boolean mRepairNeeded;

    @Override
    public void initMibLib(String username, Context context, MIBInteractorListener obvobexListener) {
        mListener = obvobexListener;
        mUsername = username;
        if (mLibReady) {
            MIBManager.getInstance().initializeUser(username, true);
            return;
        }
        try {
            MIBManager.getInstance().init(this, context, context.getString(R.string.mib_sdk_token),
                    MIBEnv.MIBEnvironment.PROD, MIBLog.Level.INFO, false);
        } catch (MIBException e) {
            failed(e);
        }
    }

    @Override
    public void onInitLibEnded(MIBException error) {
        if (error != null) {
            failed(error);
            return;
        }
        mLibReady = true;
        mRepairNeeded = false;
        MIBManager.getInstance().initializeUser(mUsername, true);
        try {
            MIBManager.getInstance().startBleScan();
        } catch (MIBException e) {
            // Bluetooth is off: the scan starts when it is turned on
            CrashUtil.logException(e);
        }
    }

    @Override
    public void onInitializeUserEnded(String keyUserId, MIBException error) {
        if (error != null) {
            failed(error);
        } else {
            mRepairNeeded = false;
        }
    }

    /**
     * A network failure is offered a retry, a vehicle SDK that did not start an app restart; any
     * failure leaves the repair to the user.
     */
    private void failed(MIBException error) {
        CrashUtil.logException(error);
        mRepairNeeded = true;
        if (mListener == null) {
            return;
        }
        switch (error.getName()) {
            case MIB_API_CONNECTION_ERROR:
            case MIB_API_TIMEOUT_ERROR:
            case MIB_API_NETWORK_ERROR:
            case INBLUE_NETWORK_CNX_ERROR:
                mListener.onNetworkIssueOccured(this::repairInitialization);
                break;
            case INBLUE_INIT_ERROR:
            case INBLUE_INIT_TIMEOUT:
                mListener.onAppRestartNeeded();
                break;
            default:
                break;
        }
    }

    @Override
    public void onTAInstallationEnded(MIBTa.InstallationStatus progression, MIBException error) {
        if (progression == MIBTa.InstallationStatus.FAILED && mListener != null) {
            mListener.onTAInstallationFailed();
        }
    }

    @Override
    public void onVehicleAdded(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
        if (mListener != null) {
            mListener.onVehicleAdded(mibVehicle, mibVehicles);
        }
    }

    @Override
    public void onVehicleRemoved(MIBVehicle mibVehicle, MIBVehicleTable mibVehicles) {
        if (mListener != null) {
            mListener.onVehicleRemoved(mibVehicle, mibVehicles);
        }
    }

    @Override
    public void onVehicleUpdated(MIBVehicle mibVehicle, MIBVehiclePropertyTable updatedPropertyList, MIBVehicleTable mibVehicles) {
        if (mListener != null) {
            mListener.onVehicleUpdated(mibVehicle, mibVehicles);
        }
    }

    @Override
    public void onCommandSent(MIBVehicle mibVehicle, MIBCommand.ActionType actionType) {
        if (mListener != null) {
            mListener.onCommandSent(mibVehicle);
        }
    }

    @Override
    public void onCommandProcessed(MIBVehicle mibVehicle, MIBCommand.ActionType actionType, MIBCommand.CommandStatus cmdStatus, MIBException error) {
        if (mListener != null) {
            mListener.onCommandProcessed(cmdStatus);
        }
    }

    @Override
    public void onReadyToSendCommand() {
        if (mListener != null) {
            mListener.onReadyToSendCommand();
        }
    }

    @Override
    public void destroy(Runnable onComplete) {
        mLibReady = false;
        MIBManager.destroyService(onComplete);
    }

    @Override
    public boolean isRepairNeeded() {
        return mRepairNeeded;
    }

    @Override
    public void repairInitialization() {
        try {
            if (mLibReady) {
                MIBManager.getInstance().retryInitializeUser();
            } else {
                MIBManager.getInstance().retryInit();
            }
        } catch (MIBException e) {
            CrashUtil.logException(e);
        }
    }

    @Override
    public void restartApp(Context context, Class<?> activityClass) {
        MIBHelpers.relaunchApp(context, activityClass);
    }

    @Override
    public void reinitializeTA(Class<?> activityClass) {
        MIBManager.getInstance().reinitializeTA(activityClass);
    }

    @Override
    public void toggleBleScan(boolean status) throws MIBException {
        if (status) {
            MIBManager.getInstance().startBleScan();
        } else {
            MIBManager.getInstance().stopBleScan();
        }
    }

    @Override
    public MIBVehicleTable getAllVehicles() {
        return MIBManager.getInstance().getAllVehicles();
    }

    /**
     * "open" unlocks the vehicle, "close" locks it.
     */
    @Override
    public void interact(MIBVehicle mibVehicle, CommandModel commandModel) {
        if (CommandModel.CommandValue.OPEN.name().equalsIgnoreCase(commandModel.getValue())) {
            mibVehicle.unlock();
        } else if (CommandModel.CommandValue.CLOSE.name().equalsIgnoreCase(commandModel.getValue())) {
            mibVehicle.lock();
        }
    }
}
