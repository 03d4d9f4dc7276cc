/*
 * Passes the vehicle screen's requests to an ObvoBexInteractor it creates itself, and receives
 * that interactor's callbacks as the listener handed over in init. Each callback is forwarded to
 * the view only while a view is attached. onDestroy clears the view, so later callbacks do nothing
 * visible. For logging commands, interact builds a LoggingModel and keeps it in mCommandProcessed.
 * onCommandProcessed fills in the outcome, writes it to the database and clears the field, so only
 * one logging entry can be pending at a time.
 */
package com.caltelix.mia.presenters.mib;

import android.content.Context;

import com.obvobex.sdk.MIBCommand;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.activities.mib.IObvoBexView;
import com.caltelix.mia.db.DataBaseManager;
import com.caltelix.mia.interactors.mib.IObvoBexInteractor;
import com.caltelix.mia.interactors.mib.ObvoBexInteractor;
import com.caltelix.mia.mia.R;
import com.caltelix.mia.model.Channel;
import com.caltelix.mia.model.CommandData;
import com.caltelix.mia.model.LoggingModel;
import com.caltelix.mia.utils.CrashUtil;

import java.util.Date;

public class ObvoBexPresenter implements IObvoBexPresenter, IObvoBexInteractor.MIBInteractorListener {

    private final static String TAG = ObvoBexPresenter.class.getSimpleName();
    /**
     * Created once in the constructor and used for the presenter's whole life, including after the
     * view is dropped.
     */
    private IObvoBexInteractor mInteractor;
    private IObvoBexView mView;
    /**
     * The single pending log entry. A second interact call made before the first result arrives
     * replaces it, and the first entry is never written.
     */
    private LoggingModel mCommandProcessed = null;

    public ObvoBexPresenter(IObvoBexView view) {
        mView = view;
        mInteractor = new ObvoBexInteractor();
    }

    @Override
    public void init(Context context, String username) {
        // Passing this as the listener is what routes the interactor's vehicle and command
        // callbacks into the on* methods below.
        mInteractor.initMibLib(username, context, this);
        if (mView != null) {
            mView.enableBle();
        }
    }

    @Override
    public void interact(MIBVehicle vehicle, Channel channel, String tenantId, String resourceId) {
        if(mView != null){
            mView.showMibProgress(R.string.status_fetch_cards);
        }

        // if it is a command for logging we need the extra info
        if(channel.getCommand().isLogging()) {
            // The entry is built before sending so the tenant, the resource and the send-time
            // timestamp are captured now; success is added only once the command result comes
            // back.
            mCommandProcessed = new LoggingModel();
            mCommandProcessed.setTenantId(tenantId);
            mCommandProcessed.setResourceId(resourceId);

            CommandData commandData = new CommandData("logging");
            commandData.setValue(channel.getCommand().getValue());
            commandData.setTimestamp(new Date());
            mCommandProcessed.setCommandData(commandData);
        } else {
            // Without this reset, the result of a non-logging command would write a leftover entry
            // from an earlier logging command.
            mCommandProcessed = null;
        }

        mInteractor.interact(vehicle, channel.getCommand());
    }

    @Override
    public void onDestroy(Runnable mibDestroyedListener) {
        // Every callback checks mView for null, so after this point results are ignored for
        // display, while the interactor's own teardown reports through the given Runnable.
        mView = null;
        mInteractor.destroy(mibDestroyedListener);
    }

    @Override
    public void toggleBleScan(boolean isNeeded) {
        try {
            mInteractor.toggleBleScan(isNeeded);
        } catch (MIBException | RuntimeException e) {
            CrashUtil.logException(e);
        }
    }

    @Override
    public MIBVehicleTable getAllVehicles() {
        return mInteractor.getAllVehicles();
    }

    @Override
    public void reinitializeTA(Class<?> splashActivityClass) {
        mInteractor.reinitializeTA(splashActivityClass);
    }

    @Override
    public void restartApp(Context context, Class<?> splashActivityClass) {
        mInteractor.restartApp(context, splashActivityClass);
    }

    @Override
    public void onVehicleUpdated(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
        if (mView != null) {
            mView.onVehicleUpdated(vehicle, vehicleTable);
        }
    }

    @Override
    public void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
        if (mView != null) {
            mView.onVehicleAdded(vehicle, vehicleTable);
        }
    }

    @Override
    public void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehicleTable) {
        if (mView != null) {
            mView.onVehicleRemoved(vehicle, vehicleTable);
        }
    }

    @Override
    public void onTAInstallationFailed() {
        if (mView != null) {
            mView.showReinitializeTADialog();
        }
    }

    @Override
    public void onAppRestartNeeded() {
        if(mView != null){
            mView.showRestartAppDialog();
        }
    }

    @Override
    public void onNetworkIssueOccured(Runnable networkIssueOccuredAction) {
        if(mView != null){
            mView.showNetworkIssueDialog(networkIssueOccuredAction);
        }
    }

    @Override
    public void onCommandSent(MIBVehicle vehicleToSendCommand) {
        if(mView != null) {
            mView.mibDisableSendCommand(vehicleToSendCommand);
        }
    }

    @Override
    public void onCommandProcessed(MIBCommand.CommandStatus commandStatus) {
        // Only OK counts as sent; any other status gives false, which sets both the feedback icon
        // and the stored log entry to failure.
        boolean commandSent = commandStatus == MIBCommand.CommandStatus.OK;
        if (mView != null) {
            mView.hideProgressDialog();
            mView.showFeedbackIcon(commandSent);
        }

        // if it is a logging command we have to provide more info
        if(mCommandProcessed != null) {
            mCommandProcessed.getCommandData().setSuccessful(commandSent);
            DataBaseManager.getInstance().insertLogEntry(mCommandProcessed);
            // Clearing the field keeps a repeated or unrelated later result from inserting the
            // same entry twice.
            mCommandProcessed = null;
        }
    }

    @Override
    public void onReadyToSendCommand() {
        if(mView != null){
            mView.mibReadyToSendCommand();
        }
    }

    @Override
    public boolean isRepairNeeded() {
        return mInteractor.isRepairNeeded();
    }

    @Override
    public void repairInitialization() {
        mInteractor.repairInitialization();
    }


}
