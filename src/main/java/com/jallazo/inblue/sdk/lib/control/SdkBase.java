package com.jallazo.inblue.sdk.lib.control;

import android.content.Context;

import com.jallazo.inblue.sdk.Vehicle;
import com.jallazo.inblue.sdk.lib.pairing.PairingManager;
import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;
import com.jallazo.inblue.utils.sdk.LogManager.LogManager;

/**
 * Base class allowing SDK Control and its initialization.
 */
public abstract class SdkBase extends PairingManager {

    /**
     * Only GCM is used, as the provider label in getInBlueNotificationInfos.
     */
    private enum PushProvider {
        GCM("GCM"),
        ADM("ADM"),
        BAIDU("BAIDU");

        private final String label;

        private PushProvider(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return this.label;
        }
    }

    /**
     * Initializes the SDK by binding its service.
     *
     * @param context        The Android context.
     * @param environment the SDK environment to be used.
     */
    protected void init(Context context, String companyToken, final InBlueLibEnvironment environment) {
        // Only binding is started here. Every other method throws the not-initialized exception
        // while mService is null.
        LogManager.i(TAG, "initialize the SDK ");

        //bind service
        bindService(context, companyToken, environment);
    }

    /**
     * Initializes the logging and then the SDK.
     *
     * @param context        The Android context.
     * @param environment the SDK environment to be used.
     * @param isLogEnabled   Enable or not log of SDK.
     */
    protected void init(Context context, String companyToken, final InBlueLibEnvironment environment, final boolean isLogEnabled) {
        // Logging is set up before init so that the log call in init already follows isLogEnabled.
        LogManager.init(context, isLogEnabled);
        init(context, companyToken, environment);
    }

    /**
     * Forces a synchronization of the vehicles.
     */
    public void forceVehicleSynchronization(){
        LogManager.i(TAG, "forceVehicleSynchronization()");

        if (mService != null) {
            try {
                mService.forceVehicleSynchronization();
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }



    /**
     * get the application installation id recorded in the SDK
     *
     * @return The application installation id, or an empty string on error
     * @deprecated This API is deprecated
     */
    @Deprecated
    public String getAppInstallationId() {
        LogManager.i(TAG, "getAppInstallationId()");
        // Stays empty if the service call throws. A missing service throws instead of returning
        // empty.
        String result = "";
        if (mService != null) {
            try {
                result = mService.getAppInstallationId();
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
        return result;
    }

    /**
     * get the identification data recorded in the SDK
     *
     * @return The identification data, or an empty string on error
     */
    public String getIdentificationData() {
        LogManager.i(TAG, "getIdentificationData()");
        // Empty on a service error, so an empty result cannot be told apart from empty stored
        // data.
        String result = "";
        if (mService != null) {
            try {
                result = mService.getIdentificationData();
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
        return result;
    }

    /**
     * @deprecated This API is deprecated
     * Should not be used
     */
    @Deprecated
    protected NotificationInfo getInBlueNotificationInfos(){
        LogManager.i(TAG, "getInBlueNotificationInfos()");
        NotificationInfo notificationInfo = null;
        if (mService != null) {
            try {
                String token = mService.getNotificationToken();
                // The provider is always reported as GCM. If getNotificationToken throws, null is
                // returned.
                notificationInfo = new NotificationInfo(
                        PushProvider.GCM.toString(),
                        token);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
        return notificationInfo;
    }

    /**
     * Get the number of pin code remaining
     *
     * @return The number of the remaining pin code
     */

    public int getPinCodeRemainingNumber() {
        LogManager.i(TAG, "getPinCodeRemainingNumber()");
        // Zero is also what a service error returns, so callers cannot tell it apart from a real
        // count of zero.
        int result = 0;
        if (mService != null) {
            try {
                result = mService.getPinCodeRemainingNumber();
                LogManager.i(TAG, "getPinCodeRemainingNumber() = " + Integer.toString(result));
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
        return result;
    }

    /**
     * Get the number of puk code remaining
     *
     * @return The number of the remaining puk code
     */
    public int getPukCodeRemainingNumber() {
        LogManager.i(TAG, "getPukCodeRemainingNumber()");
        // As with the PIN count, zero is returned on a service error.
        int result = 0;
        if (mService != null) {
            try {
                result = mService.getPukCodeRemainingNumber();
                LogManager.i(TAG, "getPukCodeRemainingNumber() = " + Integer.toString(result));
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
        return result;
    }

    /**
     * Present the pin code to the selected vehicle
     *
     * @param vehicle {@link com.jallazo.inblue.sdk.Vehicle}
     */

    public void presentPinCode(Vehicle vehicle, String pinCode) {
        LogManager.i(TAG, "presentPinCode()");
        if (mService != null) {
            try {
                // The vehicle must be a VehicleView. Otherwise the cast fails and the error is
                // only logged.
                mService.presentPinCode((VehicleView) vehicle, pinCode);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }


    /**
     * set the identification data recorded in the SDK
     */
    public void setIdentificationData(String identificationData) {
        LogManager.i(TAG, "setIdentificationData()");
        if (mService != null) {
            try {
                mService.setIdentificationData(identificationData);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }


    /**
     * Set PinCode
     *
     * @param oldPin : current Pin.
     * @param newPin : aimed new pin.
     */
    public void setPinCode(String oldPin, String newPin) {
        LogManager.i(TAG, "setPinCode()");
        if (mService != null) {
            try {
                // Only the method name is logged. The PIN values are passed on without being
                // written to the log.
                mService.setPinCode(oldPin, newPin);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }

    /**
     * Unblock pin code
     * @param puk the puk code
     */
    public void unblockPinCode(String puk) {
        LogManager.i(TAG, "presentPinCode()");
        if (mService != null) {
            try {
                mService.unblockPinCode(puk);
            } catch (Exception ex) {
                LogManager.e(TAG, ex.getMessage(), ex);
            }
        } else {
            throw getNotInitializeException();
        }
    }

    /**
     * Uninstall TA
     *
     */
    public void uninstallTa() {
        if (mService != null) {
            try {
                mService.uninstallTa();
            } catch (Exception e) {
                // Errors here go to printStackTrace rather than LogManager, so isLogEnabled does
                // not silence them.
                e.printStackTrace();
            }
        } else {
            throw getNotInitializeException();
        }

    }
}
