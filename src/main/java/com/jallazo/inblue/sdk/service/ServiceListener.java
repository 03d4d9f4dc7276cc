package com.jallazo.inblue.sdk.service;

import com.jallazo.inblue.sdk.InBlueLib;
import com.jallazo.inblue.sdk.lib.InBlueLibError;
import com.jallazo.inblue.sdk.lib.InBlueState;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.sdk.vehiclemanager.event.PairingResult;

import java.util.List;

/**
 * Service Listener
 *
 */
public interface ServiceListener
{
    /**
     * Called when the InBlue initialisation succeeded.
     */
    void onInitSuccess();

    /**
     * Called when the key loading status is reported.
     */
    void onKeyStatus(InBlueLib.KeyStatus keyStatus);

    /**
     * Called when an error occurs.
     */
    void onError(InBlueLibError error);

    /**
     * Called when InBlue state has changed.
     */
    void onStateChanged(InBlueState state);

    /**
     * Called when a pin code is requested.
     */
    void onPinCodeRequested(VehicleView vehicleView);

    /**
     * Called on a pairing event.
     *
     * @param pairingResult the object containing the information related to the pairing process.
     */
    void onPairingEvent(PairingResult pairingResult);

    /**
     * The status of the vehicles has been refreshed.
     */
    void onUpdate(List<VehicleView> vehicleViewList);
}
