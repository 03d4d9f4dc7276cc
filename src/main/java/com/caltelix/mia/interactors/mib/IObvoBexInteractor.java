/*
 * Declares the wrapper around the Obvobex MIB SDK. initMibLib sets up the library for a user and
 * registers a listener for vehicle-table changes, command status, network problems and restart
 * needs. The interface also covers toggling BLE scanning, listing vehicles, sending a CommandModel
 * to a vehicle, and teardown, repair and restart calls.
 */
package com.caltelix.mia.interactors.mib;

import android.content.Context;

import com.obvobex.sdk.MIBCommand;
import com.obvobex.sdk.MIBException;
import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;
import com.caltelix.mia.model.CommandModel;

public interface IObvoBexInteractor {

    interface MIBInteractorListener {

        void onTAInstallationFailed();

        void onVehicleAdded(MIBVehicle mibVehicle, MIBVehicleTable oldTable);

        void onVehicleRemoved(MIBVehicle mibVehicle, MIBVehicleTable oldTable);

        void onVehicleUpdated(MIBVehicle mibVehicle, MIBVehicleTable oldTable);

        void onCommandProcessed(MIBCommand.CommandStatus commandStatus);

        void onNetworkIssueOccured(Runnable runnable);

        void onAppRestartNeeded();

        void onReadyToSendCommand();

        void onCommandSent(MIBVehicle mibVehicle);
    }

    void initMibLib(String username, Context context, MIBInteractorListener obvobexListener);

    void destroy(Runnable onComplete);

    boolean isRepairNeeded();

    void repairInitialization();

    void restartApp(Context context, Class<?> activityClass);

    void reinitializeTA(Class<?> activityClass);

    /**
     * This is declared to throw the SDK's MIBException, so callers must handle a failed scan
     * toggle.
     */
    void toggleBleScan(boolean status) throws MIBException;

    MIBVehicleTable getAllVehicles();

    void interact(MIBVehicle mibVehicle, CommandModel commandModel);
}
