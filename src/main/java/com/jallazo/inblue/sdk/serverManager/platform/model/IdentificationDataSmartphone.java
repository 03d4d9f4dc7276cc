package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Identification data of this installation, serialized to JSON for the app (which reads
 * appInstallationId from it and adds the platform token).
 */
public class IdentificationDataSmartphone {

    private final String appLabel;
    private final String appVersion;
    private final String sdkVersion;
    private final String taVersion;
    private final String osVersion;
    private final String deviceId;
    private final String pushToken;
    private final String appInstallationId;
    private final String model;
    private final String teeFirmwareId;
    private final String teeSerial;
    private final String installStatus;
    private final String teeModel;

    public IdentificationDataSmartphone(String appLabel, String appVersion, String sdkVersion, String taVersion,
                                        String osVersion, String deviceId, String pushToken, String appInstallationId,
                                        String model, String teeFirmwareId, String teeSerial, String installStatus,
                                        String teeModel) {
        this.appLabel = appLabel;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.taVersion = taVersion;
        this.osVersion = osVersion;
        this.deviceId = deviceId;
        this.pushToken = pushToken;
        this.appInstallationId = appInstallationId;
        this.model = model;
        this.teeFirmwareId = teeFirmwareId;
        this.teeSerial = teeSerial;
        this.installStatus = installStatus;
        this.teeModel = teeModel;
    }
}
