package com.jallazo.inblue.sdk.lib.pairing;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.InBlueLibBase;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Primary access point to perform pairing action
 *
 */
public abstract class PairingManager extends InBlueLibBase {

    /**
     * Start pairing
     *
     * Throws the not-initialized exception if the SDK is not initialized.
     */
    public void startPairing() {
        LogManager.i(TAG, "startPairing");

        // A null service means the SDK is not initialized, so the call throws. Errors from the
        // service call itself are only logged and never reach the caller.
        if (mService != null) {
            try {
                mService.startPairing();
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }

    /**
     * Unpair a specific vehicle
     *
     * @param vehicle to unpair
     * Throws the not-initialized exception if the SDK is not initialized.
     */
    public void unpair(Vehicle vehicle) {
        LogManager.i(TAG, "unpair()");
        if (mService != null) {
            try {
                // The vehicle must be a VehicleView. Any other Vehicle makes the cast throw
                // ClassCastException, which the catch logs and swallows like a service error.
                mService.unpair((VehicleView) vehicle);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }

    /**
     * Start pairing with Security Data
     *
     * @param securityData security data used for the pairing
     * Throws the not-initialized exception if the SDK is not initialized.
     */
    public void startPairingWithSecurityData(String securityData) {
        LogManager.i(TAG, "startPairing with SecurityData");
        if (mService != null) {
            try {
                mService.startPairingWithSecurityData(securityData);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }

    /**
     * Refreshes the paired list of the given vehicle.
     *
     * Throws the not-initialized exception if the SDK is not initialized.
     */
    public void refreshPairedList(Vehicle vehicle) {
        LogManager.i(TAG, "refreshSpPairedList()");
        if (mService != null) {
            try {
                // The same cast rule as unpair applies: a vehicle that is not a VehicleView is
                // logged and nothing is refreshed.
                mService.refreshPairedList((VehicleView) vehicle);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }
}
