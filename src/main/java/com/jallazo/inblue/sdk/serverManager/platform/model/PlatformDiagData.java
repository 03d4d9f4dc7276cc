package com.jallazo.inblue.sdk.serverManager.platform.model;

import java.util.ArrayList;
import java.util.Date;

/**
 * Request body for PlatformApi.sendRemoteDiag: the smartphone and SDK information, the TRX
 * diagnostic and the installed keys.
 */
public class PlatformDiagData {

    private final SmartphoneInfos smartphone_infos;
    private final Trx_infos trx_infos;
    private final ArrayList<Key_infos> key_infos;

    public PlatformDiagData(SmartphoneInfos smartphoneInfos, Trx_infos trxInfos, ArrayList<Key_infos> keyInfos) {
        this.smartphone_infos = smartphoneInfos;
        this.trx_infos = trxInfos;
        this.key_infos = keyInfos;
    }

    public static class SmartphoneInfos {
        private final String sdkVersion;
        private final String taVersion;
        private final String platform;
        private final String spCode;
        private final String osVersion;
        private final String deviceModel;
        private final String deviceName;
        private final String tokenNotification;
        private final boolean bluetoothStatus;
        private final boolean connectivityStatus;
        private final String error;
        private final int googleServicesVersion;

        public SmartphoneInfos(String sdkVersion, String taVersion, String platform, String spCode,
                               String osVersion, String deviceModel, String deviceName, String tokenNotification,
                               boolean bluetoothStatus, boolean connectivityStatus, String error,
                               int googleServicesVersion) {
            this.sdkVersion = sdkVersion;
            this.taVersion = taVersion;
            this.platform = platform;
            this.spCode = spCode;
            this.osVersion = osVersion;
            this.deviceModel = deviceModel;
            this.deviceName = deviceName;
            this.tokenNotification = tokenNotification;
            this.bluetoothStatus = bluetoothStatus;
            this.connectivityStatus = connectivityStatus;
            this.error = error;
            this.googleServicesVersion = googleServicesVersion;
        }
    }

    /**
     * The diagnostic of one TRX: its key, the origin (the TRX version) and the diagnostic text.
     */
    public static class Trx_infos {
        private final String cidpu;
        private final String origin;
        private final String diag;

        public Trx_infos(String cidpu, String origin, String diag) {
            this.cidpu = cidpu;
            this.origin = origin;
            this.diag = diag;
        }
    }

    public static class Key_infos {
        private final String cidpu;
        private final String calibrationStatus;
        private final String communicationStatus;
        private final boolean onStartPosition;
        private final Date startDate;
        private final Date endDate;
        private final Date tsr;
        private final String rights;

        public Key_infos(String cidpu, String calibrationStatus, String communicationStatus, boolean onStartPosition,
                         Date startDate, Date endDate, Date tsr, String rights) {
            this.cidpu = cidpu;
            this.calibrationStatus = calibrationStatus;
            this.communicationStatus = communicationStatus;
            this.onStartPosition = onStartPosition;
            this.startDate = startDate;
            this.endDate = endDate;
            this.tsr = tsr;
            this.rights = rights;
        }
    }
}
