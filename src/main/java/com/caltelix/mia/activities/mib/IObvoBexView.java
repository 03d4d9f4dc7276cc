package com.caltelix.mia.activities.mib;

import com.obvobex.sdk.MIBVehicle;
import com.obvobex.sdk.MIBVehicleTable;

/**
 * Callbacks for the ObvoBex screen. The three vehicle callbacks also pass the current table of
 * nearby vehicles.
 */
public interface IObvoBexView {

    void mibReadyToSendCommand();

    void showNetworkIssueDialog(Runnable action);

    void showFeedbackIcon(boolean status);

    void enableBle();

    void onVehicleAdded(MIBVehicle vehicle, MIBVehicleTable vehiclesAroundTable);

    void onVehicleUpdated(MIBVehicle vehicle, MIBVehicleTable vehiclesAroundTable);

    void onVehicleRemoved(MIBVehicle vehicle, MIBVehicleTable vehiclesAroundTable);

    void mibDisableSendCommand(MIBVehicle vehicle);

    void showMibProgress(int mProgressStatus);

    void hideProgressDialog();

    void showRestartAppDialog();

    void showReinitializeTADialog();
}
