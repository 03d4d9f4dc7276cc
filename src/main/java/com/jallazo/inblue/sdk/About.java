package com.jallazo.inblue.sdk;

import android.os.Build;
import android.text.TextUtils;

import com.jallazo.inblue.sdk.vehiclemanager.VehicleView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * What the SDK knows about itself, the smartphone, the application and the keys. The service keeps
 * one instance and refreshes its parts before handing it out or sending a diagnostic.
 */
public class About {

    private static final String VERSION = "6.8.9-sid20200106-n0.PROD";

    private final String taVersion;
    private final Environment environment;
    private SmartphoneInfos smartphoneInfos;
    private ApplicationInfos applicationInfos;
    private List<VKey> keyList = new ArrayList<>();

    public About(String taVersion, String platformId, String spCode, String installationId, String deviceId) {
        this.taVersion = taVersion;
        this.environment = new Environment(platformId, spCode, installationId, deviceId);
    }

    /**
     * Replaces the key list with one entry per vehicle, in list order.
     */
    public void updateKey(List<VehicleView> vehicles) {
        List<VKey> keys = new ArrayList<>();
        for (VehicleView vehicle : vehicles) {
            keys.add(new VKey(vehicle));
        }
        keyList = keys;
    }

    public void updateSmartphoneInfos(boolean bluetoothStatus, boolean connectivityStatus, int googleServicesVersion) {
        smartphoneInfos = new SmartphoneInfos(bluetoothStatus, connectivityStatus, googleServicesVersion);
    }

    public void updateApplicationInfos(String tokenNotification, String state) {
        applicationInfos = new ApplicationInfos(tokenNotification, state);
    }

    public void updatePlatformInfos(String apiVersion) {
        environment.apiVersion = apiVersion;
    }

    public String getVersion() {
        return VERSION;
    }

    public String getTaVersion() {
        return taVersion;
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Null until updateSmartphoneInfos has run.
     */
    public SmartphoneInfos getSmartphoneInfos() {
        return smartphoneInfos;
    }

    /**
     * Null until updateApplicationInfos has run.
     */
    public ApplicationInfos getApplicationInfos() {
        return applicationInfos;
    }

    public List<VKey> getKeyList() {
        return keyList;
    }

    /**
     * Platform and identity of this SDK installation.
     */
    public static class Environment {
        private final String platform;
        private final String spCode;
        private final String installationId;
        private final String deviceId;
        private String apiVersion;

        Environment(String platform, String spCode, String installationId, String deviceId) {
            this.platform = platform;
            this.spCode = spCode;
            this.installationId = installationId;
            this.deviceId = deviceId;
        }

        public String getPlatform() {
            return platform;
        }

        public String getSpCode() {
            return spCode;
        }
    }

    public static class SmartphoneInfos {
        private final String osVersion = Build.VERSION.RELEASE;
        private final String deviceModel = Build.MODEL;
        private final String deviceName = Build.DEVICE;
        private final boolean bluetoothStatus;
        private final boolean connectivityStatus;
        private final int googleServicesVersion;

        SmartphoneInfos(boolean bluetoothStatus, boolean connectivityStatus, int googleServicesVersion) {
            this.bluetoothStatus = bluetoothStatus;
            this.connectivityStatus = connectivityStatus;
            this.googleServicesVersion = googleServicesVersion;
        }

        public String getOsVersion() {
            return osVersion;
        }

        public String getDeviceModel() {
            return deviceModel;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public boolean getBluetoothStatus() {
            return bluetoothStatus;
        }

        public boolean getConnectivityStatus() {
            return connectivityStatus;
        }

        public int getGoogleServicesVersion() {
            return googleServicesVersion;
        }
    }

    public static class ApplicationInfos {
        private final String tokenNotification;
        private final String state;

        ApplicationInfos(String tokenNotification, String state) {
            this.tokenNotification = tokenNotification;
            this.state = state;
        }

        public String getTokenNotification() {
            return tokenNotification;
        }
    }

    /**
     * A key as seen in its vehicle. Rights lists the granted rights, comma separated.
     */
    public static class VKey {
        private final String cidpu;
        private final String calibrationStatus;
        private final String communicationStatus;
        private final boolean onStartPosition;
        private final Date startDate;
        private final Date endDate;
        private final Date tsr;
        private final String rights;

        VKey(VehicleView vehicle) {
            VirtualKey key = vehicle.getVirtualKey();
            cidpu = key.getCidpu();
            calibrationStatus = String.valueOf(vehicle.getCalibrationStatus());
            communicationStatus = String.valueOf(vehicle.getCommunicationStatus());
            onStartPosition = vehicle.isOnStartPosition();
            startDate = key.getStartDate();
            endDate = key.getEndDate();
            tsr = key.getTsr();
            List<String> granted = new ArrayList<>();
            if (key.isAuthorizedToStart()) granted.add("start");
            if (key.isAuthorizedToUnlockTrunk()) granted.add("trunk");
            if (key.isAuthorizedToUnlockDriverDoor()) granted.add("driverDoor");
            if (key.isAuthorizedToUnlockOtherDoors()) granted.add("otherDoors");
            if (key.isAuthorizedForRemoteDiagnostic()) granted.add("remoteDiagnostic");
            rights = TextUtils.join(",", granted);
        }

        public String getCidpu() {
            return cidpu;
        }

        public String getCalibrationStatus() {
            return calibrationStatus;
        }

        public String getCommunicationStatus() {
            return communicationStatus;
        }

        public boolean isOnStartPosition() {
            return onStartPosition;
        }

        public Date getStartDate() {
            return startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public Date getTsr() {
            return tsr;
        }

        public String getRights() {
            return rights;
        }
    }
}
